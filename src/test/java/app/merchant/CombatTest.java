package app.merchant;

import static app.merchant.Worlds.step;
import static app.merchant.Worlds.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.entity.Sprite;
import game.data.GameDataTables;
import item.Entity;
import item.EquipInfo;
import main.BossEnemy;
import main.CombatUnit;
import main.Enemy;
import main.EnemyUnit;
import main.GameCanvas;
import main.Hero;
import main.Missile;
import main.ShadowSprite;
import main.SpecialCharacter;
import support.MidletRunner;

/**
 * Fights on the field stages 绿之深林1 (野狼, 山贼, 弓手山贼, two traps) and 绿之深林2 (山贼头目, 黑风寨主), stepped
 * as the world steps them every 50 ms frame, with the hero's keys pressed as a player presses them.
 */
@RunWith(MidletRunner.class)
public class CombatTest {

	private final GameCanvas canvas = GameCanvas.getInstance();
	private WorldScreen world;
	private Hero hero;

	@BeforeClass
	public static void load() throws Exception {
		Worlds.loadGame(false);
	}

	// the AI's rolls, the damage spread and the criticals come from the game's random: the same every run
	@Before
	public void seed() throws Exception {
		// Reseeded before each test, so a test's rolls do not depend on which tests ran before it.
		Worlds.seed(7);
	}

	private void enterAt(int type, int variant, int x) {
		world = Worlds.enterAt(type, variant, x);
		hero = world.getPlayer();
	}

	private Sprite[] sprites() {
		return world.getMap().getSpriteLayer().getSprites();
	}

	private CombatUnit enemy(String name) {
		Sprite[] all = sprites();
		for (int i = 0; i < all.length; i++) {
			// The trailing space keeps "山贼" from matching 山贼头目.
			if (all[i] instanceof CombatUnit && ((CombatUnit) all[i]).toString().startsWith(name + " ")) {
				return (CombatUnit) all[i];
			}
		}
		return null;
	}

	private int count(Class type) {
		int n = 0;
		Sprite[] all = sprites();
		for (int i = 0; i < all.length; i++) {
			// Counts the exact class only, not subclasses, and skips sprites that are done.
			if (all[i].getClass() == type && !all[i].isDone()) n++;
		}
		return n;
	}

	// a hero that outlasts a long fight
	private void toughen() {
		hero.setMaxHealth(100000);
		hero.setHealth(100000);
	}

	@Test
	public void theComboKnocksTheWolfAboutAndItsDeathPaysOut() {
		enterAt(1, 1, 440);
		CombatUnit wolf = enemy("野狼");
		assertNotNull(wolf);
		long full = wolf.getMaxHealth();
		// the wolf walks up to the hero
		for (int i = 0; i < 100 && wolf.getX() - hero.getX() > 40; i++) step(world, 1);
		assertTrue("the wolf came up", wolf.getX() - hero.getX() <= 40);
		long money = hero.getMoney();
		long exp = hero.getExperience();
		boolean staggered = false, launched = false, sparks = false;
		int combo = 0;
		// a blow a tap: each tap while the last blow plays on is the next of the five
		for (int i = 0; i < 300 && wolf.getState() != 11; i++) {
			// Taps on even frames with a plain step between, so each tap is a separate press and
			// release.
			if (i % 2 == 0) tap(world, Canvas.KEY_NUM5); else step(world, 1);
			staggered |= wolf.getState() == 5;
			launched |= wolf.getState() == 6 || wolf.getState() == 7;
			sparks |= count(ShadowSprite.class) > 0;
			combo = Math.max(combo, hero.hitCombo);
			// Once the wolf is hurt the hero is kept at full health, so only the wolf's death ends
			// the loop.
			if (wolf.getHealth() < full) hero.setHealth(hero.getMaxHealth());
		}
		assertTrue("hit", wolf.getHealth() < full);
		assertTrue("staggered by the first blows", staggered);
		assertTrue("thrown up by the later ones", launched);
		assertTrue("hit sparks", sparks);
		assertTrue("the combo counter ran", combo >= 2);
		assertEquals("dead, after blinking", 11, wolf.getState());
		assertEquals("its money", money + 5, hero.getMoney());
		// 600 is twice the wolf's experience, so the wolf itself is worth 300.
		assertEquals("twice its experience", exp + 600, hero.getExperience());
		// the dead block no one: the hero walks through where the wolf lay
		int x = wolf.getX();
		canvas.onKeyPressed(Canvas.KEY_NUM6);
		for (int i = 0; i < 40 && hero.getX() <= x + 30; i++) step(world, 1);
		canvas.onKeyReleased(Canvas.KEY_NUM6);
		assertTrue(hero.getX() > x + 30);
	}

	@Test
	public void aDropIsPickedUpAndExperienceLevelsUp() {
		enterAt(1, 1, 440);
		world.clearEnemies();
		Entity fang = GameDataTables.getInstance().getItem((short) 3);
		int had = hero.getInventory().getTotalCount(fang);
		world.dropItemAt((short) 3, hero.getX() + 60, hero.getY(), true, true);
		canvas.onKeyPressed(Canvas.KEY_NUM6);
		step(world, 6);
		canvas.onKeyReleased(Canvas.KEY_NUM6);
		assertEquals("狼牙 picked up", had + 1, hero.getInventory().getTotalCount(fang));

		int level = hero.facing;
		int points = hero.getSkillPoints();
		long maxHealth = hero.getMaxHealth();
		// Exactly the amount needed, so facing must rise by one and no further.
		hero.gainExp(hero.getExpNeeded());
		assertEquals("one level up", level + 1, hero.facing);
		assertEquals("one skill point", points + 1, hero.getSkillPoints());
		assertTrue("more health", hero.getMaxHealth() > maxHealth);
		assertEquals("refilled", hero.getMaxHealth(), hero.getHealth());
	}

	@Test
	public void aSkillOnStarCostsManaHitsAndCoolsDown() {
		enterAt(1, 1, 440);
		CombatUnit wolf = enemy("野狼");
		for (int i = 0; i < 100 && wolf.getX() - hero.getX() > 40; i++) step(world, 1);
		hero.getSkill(2).activate();
		hero.equipSkill(2, 2);
		int mana = hero.getMana();
		tap(world, Canvas.KEY_STAR);
		assertEquals("旋风斩 starts", 21, hero.getState());
		assertEquals("costs its mana", mana - 30, hero.getMana());
		assertTrue("cooling down", hero.getSkill(2).getCooldownRemaining() > 0);
		long health = wolf.getHealth();
		for (int i = 0; i < 60 && hero.getState() != 0; i++) step(world, 1);
		assertEquals("the whirl ends", 0, hero.getState());
		assertTrue("the whirl hit", wolf.getHealth() < health);
		tap(world, Canvas.KEY_STAR);
		assertTrue("not again while it cools down", hero.getState() < 20);
		long left = hero.getSkill(2).getCooldownRemaining();
		step(world, 20);
		// 20 frames of 50 ms are 1000 ms off the cooldown.
		assertEquals("a second of cooling", left - 1000, hero.getSkill(2).getCooldownRemaining());
	}

	@Test
	public void trapsFireOnTheirTimersAndStatusEffectsWearOff() {
		enterAt(1, 1, 620);
		world.clearEnemies();
		toughen();
		long health = hero.getHealth();
		// 地刺: first after 1 + 3 s, then every 3 s; 8 % of max health and a 2 s slow
		for (int i = 0; i < 100 && hero.getLongEffectState() != 4; i++) step(world, 1);
		assertEquals("slowed", 4, hero.getLongEffectState());
		// 8 % of the toughened 100000 max health is 8000.
		assertEquals("8 % of max health", health - 8000, hero.getHealth());
		// 45 frames are 2.25 s, past the 2 s slow.
		step(world, 45);
		assertEquals("the slow wore off", -1, hero.getLongEffectState());

		// 毒雾: 3 s of poison, 2 % of max health a second
		world.jumpMap((byte) 1, (byte) 1, (byte) 4, (short) 880, (short) 180);
		world.clearEnemies();
		for (int i = 0; i < 100 && hero.getLongEffectState() != 3; i++) step(world, 1);
		assertEquals("poisoned", 3, hero.getLongEffectState());
		health = hero.getHealth();
		step(world, 30);
		assertTrue("the poison ate health", hero.getHealth() < health);

		// reversed keys (山贼's touch): right walks left until it wears off
		world.jumpMap((byte) 1, (byte) 1, (byte) 4, (short) 440, (short) 180);
		world.clearEnemies();
		step(world, 2);
		// Type 7 for 1000 ms; the 3 and 20 frames after it, 1150 ms in all, outlast it.
		hero.addEffectOfType((byte) 7, 1000, 0, 0);
		int x = hero.getX();
		canvas.onKeyPressed(Canvas.KEY_NUM6);
		step(world, 3);
		canvas.onKeyReleased(Canvas.KEY_NUM6);
		assertTrue("walked left", hero.getX() < x);
		step(world, 20);
		assertEquals(-1, hero.getLongEffectState());
		x = hero.getX();
		canvas.onKeyPressed(Canvas.KEY_NUM6);
		step(world, 3);
		canvas.onKeyReleased(Canvas.KEY_NUM6);
		assertTrue("right again", hero.getX() > x);
	}

	@Test
	public void theArcherShootsArrows() {
		// right of the archer, which stands alone
		enterAt(1, 1, 1100);
		// With the wolf and the bandit gone, only the archer's arrows can hurt the hero.
		world.getMap().getSpriteLayer().removeSprite(enemy("野狼"));
		world.getMap().getSpriteLayer().removeSprite(enemy("山贼"));
		toughen();
		long health = hero.getHealth();
		int i = 0;
		for (; i < 600 && count(Missile.class) == 0; i++) step(world, 1);
		assertTrue("an arrow flew", count(Missile.class) > 0);
		// An arrow in flight before any loss shows that the damage comes from the arrow.
		assertEquals("before it hit", health, hero.getHealth());
		for (; i < 600 && hero.getHealth() == health; i++) step(world, 1);
		assertTrue("and hit", hero.getHealth() < health);
	}

	@Test
	public void theSquadLeaderCallsItsTwoFighters() {
		enterAt(1, 2, 300);
		toughen();
		// 1200 frames cap the wait at 60 s.
		for (int i = 0; i < 1200 && count(Enemy.class) < 2; i++) step(world, 1);
		assertEquals("two 喽啰", 2, count(Enemy.class));
		EnemyUnit leader = (EnemyUnit) enemy("山贼头目");
		assertNotNull(leader);
		step(world, 10);
		assertTrue("they fight", count(Enemy.class) == 2);
	}

	@Test
	public void theBossStrikesCallsItsBladesAndTeleportsWhenFloored() {
		enterAt(1, 2, 720);
		toughen();
		BossEnemy boss = (BossEnemy) enemy("黑风寨主");
		assertNotNull(boss);
		boolean strike = false, summon = false, teleport = false;
		for (int i = 0; i < 2000 && !(strike && summon && teleport); i++) {
			// up to the boss, then blows
			int gap = Math.abs(boss.getX() - hero.getX());
			// Odd frames only step; even frames walk towards the boss while more than 36 px away,
			// else strike.
			if (i % 2 == 1) step(world, 1);
			else if (gap > 36) tap(world, boss.getX() > hero.getX() ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
			else tap(world, Canvas.KEY_NUM5);
			strike |= boss.getState() == 14;
			summon |= count(SpecialCharacter.class) == 2;
			teleport |= boss.getState() == 16;
			// Refilled every frame, so the loop runs until all three behaviours have been seen.
			hero.setHealth(hero.getMaxHealth());
		}
		assertTrue("the falling blade", strike);
		assertTrue("two 寨主刀影", summon);
		assertTrue("floored, it teleports", teleport);
	}

	@Test
	public void theHeroCanDie() {
		enterAt(1, 1, 440);
		hero.setHealth(1);
		for (int i = 0; i < 300 && hero.getState() != 10; i++) step(world, 1);
		assertEquals(0, hero.getHealth());
		// (a moment later the world opens the game-over screen, which needs the phone's display)
		assertEquals("fallen, blinking out", 10, hero.getState());
		assertFalse(hero.canMove());
	}

	// a kill as the world pays it, that many times
	private void kill(CombatUnit unit, int times) {
		// Each onDeath call is paid as one kill of this unit, so the task counters rise by times.
		unit.setHealth(0);
		for (int i = 0; i < times; i++) unit.onDeath();
	}

	@Test
	public void theFirstFieldsFightsAndSideTasksBringTheFirstLevelUp() {
		enterAt(1, 1, 100);
		// the units take the hero as their target
		step(world, 1);
		world.acceptTask((short) 1);
		world.acceptTask((short) 2);
		// the fewest fights the side tasks ask for: five wolves (five fangs at best), eight 山贼, and the archer
		kill(enemy("野狼"), 5);
		kill(enemy("山贼"), 8);
		kill(enemy("弓手山贼"), 1);
		assertEquals("清剿山贼 done", 2, GameDataTables.getInstance().getTask((short) 2).getState());
		// Still 10 before the tasks are handed in: the kills alone do not level up.
		assertEquals("not yet", 10, hero.facing);
		// The fangs are added directly, since the wolves' drops depend on the rolls.
		hero.addEntityCount(GameDataTables.getInstance().getItem((short) 3), 5);
		world.submitTask((short) 1);
		world.submitTask((short) 2);
		assertEquals("the first level-up", 11, hero.facing);
	}

	// the nearest fighter still up
	private CombatUnit nearestFoe() {
		CombatUnit best = null;
		Sprite[] all = sprites();
		for (int i = 0; i < all.length; i++) {
			if (!(all[i] instanceof CombatUnit)) continue;
			CombatUnit c = (CombatUnit) all[i];
			// States 10 and 11 are a fallen or dead unit, which is no longer a foe.
			if (c.getState() == 10 || c.getState() == 11) continue;
			if (best == null || Math.abs(c.getX() - hero.getX()) < Math.abs(best.getX() - hero.getX())) best = c;
		}
		return best;
	}

	@Test
	public void aHeroFromTheFirstFieldBeatsTheBossStage() throws Exception {
		// Seed 5 replaces the 7 set in seed() for this test.
		Worlds.seed(5);
		enterAt(1, 2, 300);
		// what the first field gives: the first level-up, 清剿山贼's 青衫 worn, eight 金创药 its money buys
		hero.setFacing((byte) 11);
		EquipInfo coat = GameDataTables.getInstance().getEquip((short) 1);
		hero.getInventory().add(coat);
		coat.use(hero);
		hero.setHealth(hero.getMaxHealth());
		Entity potion = GameDataTables.getInstance().getItem((short) 0);
		hero.getInventory().addCount(potion, 8);
		CombatUnit boss = enemy("黑风寨主");
		for (int i = 0; i < 6000 && boss.getState() != 11 && hero.getHealth() > 0; i++) {
			// drunk from the bag (the game menu stops the world) when health runs low
			if (hero.getHealth() < 250) potion.use(hero);
			CombatUnit foe = nearestFoe();
			if (foe == null) {
				step(world, 1);
				continue;
			}
			int gap = foe.getX() - hero.getX();
			// Flip 4 faces right, as HeroMoveTest shows after key 3, so facing is true when the
			// foe lies on the side the hero looks.
			boolean facing = gap >= 0 == (hero.getFlip() == 4);
			// a blow once the nearest foe is in reach and faced, else a step towards it (not back onto the save point, x 220)
			if (i % 3 != 0) step(world, 1);
			else if (Math.abs(gap) > 34 && !(gap < 0 && hero.getX() < 256) || !facing) tap(world, gap > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
			else tap(world, Canvas.KEY_NUM5);
		}
		assertEquals("the boss fell", 11, boss.getState());
		assertTrue("the hero stands", hero.getHealth() > 0);
	}
}
