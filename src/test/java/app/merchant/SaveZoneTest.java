package app.merchant;

import static app.merchant.Worlds.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.entity.Item;
import app.entity.Sprite;
import game.data.GameDataTables;
import item.EquipInfo;
import lib.script.engine.core.runtime.ScriptExecutor;
import main.Hero;
import main.SaveManager;
import main.SaveManager2;
import support.MidletRunner;
import task.Task;

/**
 * The save (SaveManager2, record store "HD") read back by Continue and by the menu's load, the save point, and the
 * trigger zones (main.SaveManager) the map loader puts on the maps.
 */
@RunWith(MidletRunner.class)
public class SaveZoneTest {

	private WorldScreen world;
	private Hero hero;

	@BeforeClass
	public static void load() throws Exception {
		// leaving a world resets the engine's timers
		Worlds.loadGame(true);
	}

	// a world entered as New game (without the opening) or as Continue
	private void enter(boolean fromSave) {
		world = Worlds.enter(fromSave);
		hero = world.getPlayer();
	}

	/**
	 * Exact class match: subclasses of the type are not counted.
	 */
	private int count(Class type) {
		int n = 0;
		Sprite[] all = world.getMap().getSpriteLayer().getSprites();
		for (int i = 0; i < all.length; i++) {
			if (all[i].getClass() == type) n++;
		}
		return n;
	}

	@Test
	public void continueAndTheMenuLoadBringBackTheSavedGame() {
		// The flags are static in SaveManager and outlive a test, so each test clears them before
		// entering.
		SaveManager.resetFlags();
		enter(false);
		world.jumpMap((byte) 1, (byte) 1, (byte) 3, (short) 700, (short) 180);
		hero.setFacing((byte) 14);
		// Sets the money to exactly 1234 whatever the start: with 500, it adds 734.
		hero.addMoney(1234 - hero.getMoney());
		hero.getInventory().add(GameDataTables.getInstance().getItem((short) 3));
		EquipInfo sword = GameDataTables.getInstance().getEquip((short) 2);
		hero.getInventory().add(sword);
		sword.use(hero);
		hero.addSkillPoints(3);
		hero.getItem(0).levelUp();
		hero.equipSkill(0, 2);
		world.acceptTask((short) 0);
		world.acceptTask((short) 1);
		SaveManager.setFlag(42, true);
		// Read after every change and just before the save, so the checks after loading compare
		// saved values.
		int points = hero.getSkillPoints();
		long health = hero.getHealth();
		SaveManager2.saveGame(0);
		assertFalse(SaveManager2.isSaveEmpty());

		// quit to the title, then Continue
		world.onExit();
		enter(true);
		assertEquals(1, GameDataTables.getInstance().getTask((short) 1).getState());
		assertEquals(1, world.getMapType());
		assertEquals(1, world.getMapVariant());
		assertEquals(700, hero.getX());
		assertEquals(180, hero.getY());
		// The loaded hero must be the sprite the map holds. indexOf returns -1 when it is absent,
		// and the index then throws.
		assertSame(hero, world.getMap().getSpriteLayer().getSprites()[indexOf(hero)]);
		assertEquals(14, hero.facing);
		assertEquals(1234, hero.getMoney());
		assertEquals(health, hero.getHealth());
		assertEquals(points, hero.getSkillPoints());
		assertEquals(1, hero.getInventory().getTotalCount(GameDataTables.getInstance().getItem((short) 3)));
		assertNotNull("the sword is worn", hero.getEquipment());
		assertEquals(2, hero.getEquipment().getId());
		assertEquals(1, hero.getItem(0).getLevel());
		assertNotNull("the skill is on *", hero.getSkillSlot(2));
		assertSame(GameDataTables.getInstance().getTask((short) 0), hero.getMainTask());
		assertTrue(hero.hasOpenTask((short) 1));
		assertTrue(SaveManager.isFlagSet((short) 42));
		step(world, 3);

		// the game goes on, then the menu's 读取游戏 loads the save again
		world.jumpMap((byte) 0, (byte) 1, (byte) 4, (short) 300, (short) 180);
		hero.spendMoney(1000);
		SaveManager.setFlag(42, false);
		hero.equipSkill(0, 3);
		GameDataTables.getInstance().getEquip((short) 3).use(hero);
		SaveManager2.loadGame(0);
		// The world is rebuilt after loadGame, so it takes up the loaded map and position.
		world.resetWorld();
		assertEquals(1, world.getMapType());
		assertEquals(700, hero.getX());
		assertEquals(1234, hero.getMoney());
		assertTrue(SaveManager.isFlagSet((short) 42));
		// Slot 3 was empty when saved, so the load also clears a skill bound after the save.
		assertNull("# was empty in the save", hero.getSkillSlot(3));
		assertEquals(2, hero.getEquipment().getId());
		step(world, 3);
		assertTrue(world.running);
	}

	@Test
	public void aNewGameAfterAGameWithATaskTakenStartsEveryTaskAfresh() {
		SaveManager.resetFlags();
		enter(false);
		// 接受任务 and the task's own message, each typed out and closed
		Worlds.Feeder messages = new Worlds.Feeder(Worlds.MSG, Worlds.MSG);
		messages.start();
		world.acceptTask((short) 2);
		Worlds.runScripts(world, messages);
		// Forty frames, so the timer text has moved off its starting value.
		step(world, 40);
		assertEquals(1, GameDataTables.getInstance().getTask((short) 2).getState());
		assertFalse("its timer runs", "时间 10:0".equals(GameDataTables.getInstance().getTask((short) 2).getTimeText()));

		// the game ends (game over, or the menu's 返回主菜单), then New game as the title starts it
		world.onExit();
		// Cleared as the title clears them; the check below is that task 2 comes back to state 0
		// with a full timer.
		SaveManager.resetFlags();
		enter(false);
		Task task = GameDataTables.getInstance().getTask((short) 2);
		assertEquals(0, task.getState());
		assertEquals("时间 10:0", task.getTimeText());
		assertFalse(hero.hasTask(task));
	}

	private int indexOf(Sprite s) {
		Sprite[] all = world.getMap().getSpriteLayer().getSprites();
		for (int i = 0; i < all.length; i++) {
			if (all[i] == s) return i;
		}
		return -1;
	}

	@Test
	public void theBossStageHasASavePointAndTheScriptCommandSaves() throws Exception {
		// The label is private to Target, so it is read by reflection.
		Field label = app.entity.Target.class.getDeclaredField("label");
		label.setAccessible(true);
		enter(false);
		world.jumpMap((byte) 1, (byte) 2, (byte) 4, (short) 100, (short) 180);
		int points = 0;
		Sprite[] all = world.getMap().getSpriteLayer().getSprites();
		for (int i = 0; i < all.length; i++) {
			// The save point is a plain Item labelled 存档点; the exact class test leaves out
			// subclasses.
			if (all[i].getClass() == Item.class && "存档点".equals(label.get(all[i]))) points++;
		}
		assertEquals(1, points);
		// saveRecord, as a script runs it
		hero.addMoney(777 - hero.getMoney());
		// A one-entry script, entry "save", whose only command is saveRecord.
		ScriptExecutor script = new ScriptExecutor("[save]\nsaveRecord\n");
		new ScriptInterpreter(script, world);
		script.start("save");
		// It must end within five updates of 50 ms.
		for (int i = 0; i < 5 && script.isRunning(); i++) script.update(50);
		assertFalse(script.isRunning());
		// Continue reads back what saveRecord wrote: the money and the stage variant 2.
		enter(true);
		assertEquals(777, hero.getMoney());
		assertEquals(2, world.getMapVariant());
	}

	@Test
	public void aZoneFiresOnlyWhenItsConditionsHold() {
		SaveManager.resetFlags();
		enter(false);
		assertEquals("the town has zone 11", 1, count(SaveManager.class));
		// 老张's zone wants a wolf fang in the bag: without one nothing happens
		hero.setPosition((short) 860, (short) 180, hero.getZ());
		step(world, 3);
		assertFalse(SaveManager.isFlagSet((short) 11));
		assertFalse(world.isScriptRunning());
		// with one, stepping in again sets its flag and runs its event zone11
		hero.getInventory().add(GameDataTables.getInstance().getItem((short) 3));
		// the map's sprites step (the zone with them); the event's dialog would wait for a key
		world.getMap().updateLayers(50);
		assertTrue(SaveManager.isFlagSet((short) 11));
		assertTrue("zone11 runs", world.isScriptRunning());
		// the forest's zone 10, before the way to the boss, wants the main task 6 (the boss) held
		world.jumpMap((byte) 1, (byte) 1, (byte) 4, (short) 1000, (short) 180);
		hero.setPosition((short) 1200, (short) 180, hero.getZ());
		world.getMap().updateLayers(50);
		assertFalse(SaveManager.isFlagSet((short) 10));
		world.acceptTask((short) 6);
		world.getMap().updateLayers(50);
		assertTrue(SaveManager.isFlagSet((short) 10));
		assertEquals("zone 10 clears the stage's enemies", 0, count(main.CombatUnit.class));
	}

	@Test
	public void aZoneThatForbidsASkillStaysShutOnceTheHeroHasLearnedIt() throws Exception {
		SaveManager.resetFlags();
		enter(false);
		// Learns skill row 0, so a zone forbidding row 0 stays shut.
		hero.getItem(0).levelUp();
		// zones 13 and 14 where the hero stands, as the map loader builds "zone id x y 40 40 0 0 name Skill- 1 row"
		for (int id = 13; id <= 14; id++) {
			// A 40 by 40 zone at the hero's position, so it fires on the next update.
			SaveManager zone = new SaveManager((byte) 0, hero.getX(), hero.getY(), (short) 0, (short) 40, (short) 40, (short) 0);
			zone.setup((short) id, (byte) 0, false, "");
			zone.kind = 1;
			ByteArrayOutputStream row = new ByteArrayOutputStream();
			// The field's single short is the skill row: 0 for zone 13, 1 for zone 14.
			new DataOutputStream(row).writeShort(id - 13);
			zone.readField("Skill-", (short) 1, new DataInputStream(new ByteArrayInputStream(row.toByteArray())));
			world.getMap().addSprite(zone);
		}
		world.getMap().updateLayers(50);
		assertFalse("row 0 is learned", SaveManager.isFlagSet((short) 13));
		assertTrue("row 1 is not", SaveManager.isFlagSet((short) 14));
	}
}
