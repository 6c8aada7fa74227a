package app.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.ui.UiRenderer;
import game.data.GameDataTables;
import main.CombatUnit;
import main.GameCanvas;
import main.GameEngine;
import main.Hero;
import music.MusicManager;
import support.MidletRunner;
import task.Task;

/**
 * NPC talks, the New game opening and the tasks, through the world loop and the script entries of
 * /Script/script.txt. The dialogs, choices and the task window run their own frame loops: a feeder thread
 * plays the keys into them, one key each time such a loop has drawn a frame since the last key.
 */
@RunWith(MidletRunner.class)
public class NpcScriptTest {

	// MSG: FIRE once a message box has typed its text out
	private static final int FIRE = Canvas.KEY_NUM5, RIGHT = Canvas.KEY_NUM6, DOWN = Canvas.KEY_NUM8, BACK = -7, MSG = 1000;

	private final GameCanvas canvas = GameCanvas.getInstance();
	private WorldScreen world;
	private Hero hero;
	private Feeder feeder;

	@BeforeClass
	public static void load() throws Exception {
		GameDataTables.getInstance().loadTables();
		UiRenderer.loadResources();
		MusicManager.loadTracks();
		Field f = GameEngine.class.getDeclaredField("screenGraphics");
		f.setAccessible(true);
		f.set(null, Image.createImage(320, 240).getGraphics());
		// the modal loops time their frames with the engine; it is made without starting the game's own thread
		if (GameEngine.instance == null) {
			Field u = ClassLoader.getSystemClassLoader().loadClass("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			u.setAccessible(true);
			Object unsafe = u.get(null);
			GameEngine.instance = (GameEngine) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, GameEngine.class);
		}
	}

	/** Taps its keys into the modal loops: a key only after such a loop has drawn a frame since the last one. */
	private static final class Feeder extends Thread {
		private final int[] keys;
		private volatile boolean stop;
		// keys pressed so far
		private volatile int used;

		Feeder(int[] keys) {
			this.keys = keys;
			setDaemon(true);
		}

		private static long lastFrame() throws Exception {
			Field f = GameEngine.class.getDeclaredField("lastFrameTime");
			f.setAccessible(true);
			return f.getLong(GameEngine.instance);
		}

		public void run() {
			try {
				long released = lastFrame();
				for (int i = 0; i < keys.length && !stop; i++) {
					while (!stop && lastFrame() <= released) Thread.sleep(10);
					int key = keys[i] == MSG ? FIRE : keys[i];
					Thread.sleep(keys[i] == MSG ? 1800 : 120);
					GameCanvas.getInstance().onKeyPressed(key);
					used++;
					Thread.sleep(120);
					GameCanvas.getInstance().onKeyReleased(key);
					released = System.currentTimeMillis();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@After
	public void stopFeeder() {
		if (feeder != null) feeder.stop = true;
	}

	private void keys(int... k) {
		if (feeder != null) feeder.stop = true;
		feeder = new Feeder(k);
		feeder.start();
	}

	private void step(int frames) {
		for (int i = 0; i < frames; i++) {
			world.frame(50);
		}
	}

	// steps the world until no script entry runs
	private void runScripts() {
		if (feeder == null) keys();
		for (int i = 0; i < 400 && world.isScriptRunning(); i++) {
			world.frame(50);
		}
		assertFalse("the scripts ended", world.isScriptRunning());
		feeder.stop = true;
	}

	// New game, with the opening played through (two dialog pages)
	private void newGame() {
		// fresh tasks
		GameDataTables.getInstance().loadTables();
		world = new WorldScreen(canvas);
		canvas.context = world;
		world.setStage((byte) 0);
		world.setMode((byte) 1);
		world.loadFromSave = false;
		world.onEnter();
		GameCanvas.flushInput();
		hero = world.getPlayer();
		// as the world loop (update) starts a New game
		world.logEvent("opening");
		keys(FIRE, FIRE);
		runScripts();
	}

	// the hero walks up to the NPC at x and presses attack
	private void talkTo(int x) {
		hero.setPosition((short) x, (short) 180, hero.getZ());
		step(2);
		canvas.onKeyPressed(FIRE);
		step(1);
		canvas.onKeyReleased(FIRE);
		runScripts();
	}

	private Task task(int id) {
		return GameDataTables.getInstance().getTask((short) id);
	}

	private boolean holds(int id) {
		return hero.hasTask(task(id));
	}

	@Test
	public void theOpeningPlaysAndGivesControlBackWithTheFirstTask() {
		newGame();
		assertTrue("the world thinks again", world.active);
		assertSame("初入江湖 is the main task", task(0), hero.getWeapon());
		assertEquals(1, task(0).getState());
		for (int id = 1; id <= 5; id++) {
			assertTrue("side task " + id + " is open", task(id).isOpened());
		}
		// the hero walks again
		int x = hero.getX();
		canvas.onKeyPressed(RIGHT);
		step(5);
		canvas.onKeyReleased(RIGHT);
		assertTrue(hero.getX() > x);
	}

	@Test
	public void aTaskGiverOffersTasksAndAChoiceCanBeCancelled() {
		newGame();
		// 老张: greeting, cancel the choice: no task window
		keys(FIRE, BACK);
		talkTo(560);
		assertFalse(holds(1));
		assertTrue(world.active);
		// again: greeting, 领取任务, side tab, the task, accept it, confirm; then task1_0's message
		keys(FIRE, FIRE, RIGHT, FIRE, FIRE, FIRE, MSG);
		talkTo(560);
		assertTrue("猎户之托 accepted", holds(1));
		assertEquals(1, task(1).getState());
		assertTrue(world.active);
	}

	@Test
	public void theTaskBarRefusesAFourthSideTask() {
		newGame();
		keys(MSG, MSG);
		world.acceptTask((short) 2);
		world.acceptTask((short) 3);
		world.acceptTask((short) 5);
		runScripts();
		// 老张 offers task 1: greeting, 领取任务, side tab, the task, accept, confirm: "任务栏已满！"; close it, back
		// from the prompt, from the detail, and leave
		keys(FIRE, FIRE, RIGHT, FIRE, FIRE, FIRE, MSG, BACK, BACK, BACK);
		talkTo(560);
		assertFalse(holds(1));
		assertEquals(0, task(1).getState());
	}

	@Test
	public void aCollectTaskCountsItemsAndIsHandedInForItsRewards() {
		newGame();
		keys(MSG);
		world.acceptTask((short) 1);
		runScripts();
		hero.addEntityCount(GameDataTables.getInstance().getItem((short) 3), 4);
		assertEquals(1, task(1).getState());
		keys(MSG);
		hero.addEntityCount(GameDataTables.getInstance().getItem((short) 3), 2);
		runScripts();
		assertEquals("goal reached once", 2, task(1).getState());
		long money = hero.getMoney();
		long reputation = hero.getReputation();
		int potions = hero.getInventory().getTotalCount(GameDataTables.getInstance().getItem((short) 2));
		// 老张: greeting, 提交任务, side tab, the task, submit, confirm
		keys(FIRE, DOWN, FIRE, RIGHT, FIRE, FIRE, FIRE);
		talkTo(560);
		assertEquals("handed in", 3, task(1).getState());
		assertFalse(holds(1));
		assertEquals("five fangs handed in, one kept", 1, hero.getInventory().getTotalCount(GameDataTables.getInstance().getItem((short) 3)));
		assertEquals(money + 80, hero.getMoney());
		assertEquals(reputation + 20, hero.getReputation());
		assertEquals(potions + 1, hero.getInventory().getTotalCount(GameDataTables.getInstance().getItem((short) 2)));
	}

	@Test
	public void aTimedTaskFailsWhenTimeRunsOutAndAKillTaskCountsKills() {
		newGame();
		keys(MSG);
		world.acceptTask((short) 2);
		runScripts();
		// half the ten minutes: the timer ticks once a frame, not twice
		world.frame(300000);
		assertTrue(holds(2));
		assertEquals(1, task(2).getState());
		world.frame(300000);
		assertFalse("failed and dropped", holds(2));
		assertEquals(0, task(2).getState());
		// taken again, eight bandits
		keys(MSG);
		world.acceptTask((short) 2);
		runScripts();
		CombatUnit bandit = (CombatUnit) GameDataTables.getInstance().getCharacter((short) 2);
		for (int i = 0; i < 7; i++) hero.notifyTasks(bandit);
		assertEquals(1, task(2).getState());
		keys(MSG);
		hero.notifyTasks(bandit);
		runScripts();
		assertEquals(2, task(2).getState());
		world.submitTask((short) 2);
		runScripts();
		assertEquals(3, task(2).getState());
		assertFalse(holds(2));
		assertTrue("the equipment reward", hero.getInventory().hasEquip(GameDataTables.getInstance().getEquip((short) 1)));
	}

	@Test
	public void talkingToTheTurnInNpcCompletesTheMainTaskWhichIsHandedInForTheNext() {
		newGame();
		long money = hero.getMoney();
		// 柳姑娘: task0_2 speaks and opens her task window on the main tab: the task, submit, confirm;
		// task0_1: her next line; then her own talk: greeting, 离开
		keys(FIRE, FIRE, FIRE, FIRE, FIRE, MSG, FIRE, DOWN, FIRE);
		talkTo(420);
		assertEquals(3, task(0).getState());
		assertEquals(money + 100, hero.getMoney());
		assertSame("黑风寨 is the next main task", task(6), hero.getWeapon());
		assertEquals(1, task(6).getState());
	}

	@Test
	public void aScriptTaskAdvancesByCommandAndATalkTaskRewardsAtOnce() {
		newGame();
		keys(MSG, MSG);
		world.acceptTask((short) 3);
		world.acceptTask((short) 4);
		runScripts();
		// 孙掌柜: "fence mended?" yes, his thanks, greeting, 离开
		keys(FIRE, FIRE, FIRE, DOWN, DOWN, DOWN, FIRE);
		talkTo(700);
		assertEquals(2, task(3).getState());
		long money = hero.getMoney();
		// 老张 hears the message (task 4 has no turn-in NPC): rewarded at once; then his greeting, cancel
		keys(FIRE, BACK);
		talkTo(560);
		assertFalse(holds(4));
		assertEquals(3, task(4).getState());
		assertEquals(money + 30, hero.getMoney());
	}

	@Test
	public void theShopKeeperAndTheSmithOpenTheShopsAndTheInlay() {
		newGame();
		// 孙掌柜: greeting, 买卖: the shop, left with the back key
		keys(FIRE, FIRE, BACK);
		talkTo(700);
		assertEquals("the shop took the back key", 3, feeder.used);
		// 李铁匠: greeting, 镶嵌宝石: the inlay, left with the back key
		keys(FIRE, DOWN, FIRE, BACK);
		talkTo(820);
		assertEquals("the inlay took the back key", 4, feeder.used);
		assertTrue(world.active);
	}
}
