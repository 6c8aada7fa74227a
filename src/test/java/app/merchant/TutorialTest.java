package app.merchant;

import static app.merchant.Worlds.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.entity.Sprite;
import game.data.GameDataTables;
import main.CombatUnit;
import main.GameCanvas;
import main.GameEngine;
import main.Hero;
import main.SaveManager;
import main.Skill;
import support.MidletRunner;

/**
 * The fight tutorial (script command toFightTeach), which zone 12 at the forest's way in offers once: its twenty
 * steps played with the keys their hints name, once each (move, jump, attack, combo, bag, bind 7, use it, skill tree,
 * learn, bind *, use it, inlay, shop), a skip, and a no; after it the forest is entered anew with its enemies. Its
 * hint boxes and steps run their own frame loops: a feeder thread plays the keys into them.
 */
@RunWith(MidletRunner.class)
public class TutorialTest {

	// MSG: FIRE once a message box has typed its text out; STAR2: '*' as MicroEmulator sends it once it missed a
	// release of '*' (a repeat, released as '8'); LOOK: no key, notes whether a mark put on the screen (bottom left,
	// outside a hint box) gets drawn over
	private static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
			DOWN = Canvas.KEY_NUM8, SEVEN = Canvas.KEY_NUM7, STAR = Canvas.KEY_STAR, SKIP = Canvas.KEY_NUM0, MSG = Worlds.MSG,
			STAR2 = 1001, LOOK = 1002;

	// the phone's screen, which the game draws on
	private static final Image screen = Image.createImage(320, 240);

	private final GameCanvas canvas = GameCanvas.getInstance();
	private WorldScreen world;
	private Hero hero;
	private Feeder feeder;

	@BeforeClass
	public static void load() throws Exception {
		Worlds.loadGame(true);
		// The game draws into this image, so LOOK can read the pixels it drew.
		Field f = GameEngine.class.getDeclaredField("screenGraphics");
		f.setAccessible(true);
		f.set(null, screen.getGraphics());
	}

	/** Taps its keys, one after a loop has drawn a frame since the last; when they run out it skips the tutorial. */
	private static final class Feeder extends Worlds.Feeder {
		// the keys ran out before the tutorial ended; every LOOK saw its mark drawn over
		private volatile boolean skipped, drawnOver = true;

		// the thread that runs the tutorial
		private final Thread game = Thread.currentThread();

		Feeder(int[] keys) {
			super(keys);
		}

		// a message box is up (the world's or the shop's showMessage loop runs) and has typed its text out
		private boolean hintShown() throws Exception {
			Object owner = null;
			// Index 0 is the innermost frame. Later matches overwrite earlier ones, so the
			// outermost showMessage decides the owner.
			StackTraceElement[] stack = game.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				String c = stack[i].getMethodName().equals("showMessage") ? stack[i].getClassName() : "";
				owner = c.endsWith("WorldScreen") ? WorldScreen.getInstance() : c.endsWith("MerchantScene") ? WorldScreen.getInstance().getMerchantScene() : owner;
			}
			if (owner == null) return false;
			Field f = owner.getClass().getDeclaredField("messageBox");
			f.setAccessible(true);
			return ((app.ui.MessageBox) f.get(owner)).isFinished();
		}

		/**
		 * Never ends: past its keys, play taps 0 to skip the tutorial.
		 */
		boolean more(int i) {
			return true;
		}

		boolean play(int i) throws Exception {
			if (i >= keys.length) {
				skipped = true;
				tap(SKIP, 0, 200);
			} else if (keys[i] == MSG) {
				// Waits up to 300 × 10 ms for the hint to type out, and gives up early once
				// stopped.
				for (int n = 0; n < 300 && !stop && !hintShown(); n++) Thread.sleep(10);
				tap(FIRE, 0, 120);
			} else if (keys[i] == STAR2) {
				Thread.sleep(100);
				Method repeat = GameEngine.class.getDeclaredMethod("keyRepeated", int.class);
				repeat.setAccessible(true);
				repeat.invoke(GameEngine.instance, STAR);
				Thread.sleep(120);
				// The release arrives as '8', as the emulator sends it after a repeat.
				GameCanvas.getInstance().onKeyReleased(DOWN);
			} else if (keys[i] == LOOK) {
				Thread.sleep(200);
				Graphics g = screen.getGraphics();
				g.setColor(0x123456);
				// A 10 × 10 mark spanning x 15 to 25 and y 195 to 205; its centre pixel (20, 200)
				// is read below.
				g.fillRect(15, 195, 10, 10);
				// two frames begun after the mark: the first of them was drawn whole
				for (int n = 0; n < 2; n++) {
					long before = lastFrame();
					for (int k = 0; k < 500 && lastFrame() == before; k++) Thread.sleep(10);
				}
				int[] rgb = new int[1];
				screen.getRGB(rgb, 0, 1, 20, 200, 1, 1);
				// The alpha is masked off before comparing. With &=, a single LOOK that finds the
				// mark keeps the result false.
				drawnOver &= (rgb[0] & 0xffffff) != 0x123456;
				return false;
			} else {
				tap(keys[i], 100, 120);
			}
			return true;
		}
	}

	@After
	public void stopFeeder() {
		if (feeder != null) feeder.stop = true;
	}

	// a saved game continued on the forest stage at x, its zones not fired yet
	private void enterForest(int x) {
		SaveManager.resetFlags();
		world = Worlds.enterAt(1, 1, x);
		hero = world.getPlayer();
		// High health, so the forest's enemies cannot end the run during the tutorial.
		hero.setMaxHealth(100000);
		hero.setHealth(100000);
		step(world, 5);
	}

	// the hero walks on from the forest's way in into zone 12 (x 140 to 180), and its script runs to its end
	private void walkIntoZone12() {
		canvas.onKeyPressed(RIGHT);
		// At most 20 frames to reach the zone's flag.
		for (int i = 0; i < 20 && !SaveManager.isFlagSet((short) 12); i++) step(world, 1);
		canvas.onKeyReleased(RIGHT);
		// Keys come from a feeder started by the caller, so none is passed here.
		Worlds.runScripts(world, null);
	}

	private int enemies() {
		int n = 0;
		Sprite[] all = world.getMap().getSpriteLayer().getSprites();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof CombatUnit) n++;
		}
		return n;
	}

	// true when the tutorial ended before the keys ran out: reached through zone 12, or started as toFightTeach
	private boolean teach(boolean zone, int... keys) {
		feeder = new Feeder(keys);
		feeder.start();
		if (zone) {
			walkIntoZone12();
		} else {
			world.toFightTeach();
		}
		// Stopped once the tutorial returns, so a pending skip tap does not reach the world.
		feeder.stop = true;
		return !feeder.skipped;
	}

	@Test
	public void theForestsZoneOffersTheTutorialWhichIsPlayedThroughItsSteps() {
		enterForest(100);
		// the game menu opened and closed before (F1, F2)
		Worlds.Feeder close = new Worlds.Feeder(-7);
		close.start();
		Worlds.tap(world, -6);
		boolean done = teach(true, FIRE, FIRE, // 王村长's line, yes to the tutorial
				MSG, LEFT, // 0 walk left
				MSG, RIGHT, // 1 walk right
				MSG, UP, // 2 jump
				MSG, UP, UP, // 3 double jump
				MSG, FIRE, // 4 attack
				MSG, FIRE, FIRE, FIRE, FIRE, FIRE, // 5 the five-hit combo
				MSG, RIGHT, FIRE, // 6 the menu's bag tab
				MSG, LOOK, FIRE, // 7 an item of the bag, the menu drawn after the hint
				MSG, FIRE, SEVEN, FIRE, // 8 the grid, 霸刀油 on key 7 (yes)
				MSG, SEVEN, // 9 used
				MSG, RIGHT, RIGHT, FIRE, // 10 the skill tree
				MSG, FIRE, // 11 the first skill learned
				MSG, STAR, FIRE, // 12 bound to * (yes)
				MSG, STAR2, // 13 cast
				MSG, FIRE, // 14 the inlay: 布衣
				MSG, // 15 its slots
				MSG, FIRE, RIGHT, FIRE, FIRE, MSG, // 16 the slot, the gem 赤玉, inlay (yes), 镶嵌成功
				LOOK, MSG, FIRE, // 17 the shop under the hint, buy
				MSG, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, // 18 the gem 赤玉
				MSG, FIRE, MSG); // 19 bought, 购买成功
		assertTrue("every step was played", done);
		assertTrue("the taught screen is drawn under the hint and after it", feeder.drawnOver);
		assertNotNull("霸刀油 is on key 7", hero.getSkillSlot(0));
		assertTrue("the first skill was learned", hero.getItem(0).getLevel() > 0);
		assertTrue("the skill on * was cast", ((Skill) hero.getSkillSlot(2)).getCooldownRemaining() > 0);
		Object gem = GameDataTables.getInstance().getItem((short) 54);
		assertEquals("the gem is in the clothes", gem, world.getMosaicScreen().getInventory().armorAt(0));
		assertEquals("a gem was bought", 1, hero.getInventory().getTotalCount((item.Entity) gem));
		// The starting money covered the inlay and the gem exactly.
		assertEquals("the kit's money paid the inlay and the gem", 0, hero.getMoney());
		// the tutorial closed every screen it used: the world goes on
		assertNull(world.getMerchantScene().getCategory());
		assertEquals(-1, world.getMenuScreen().mode);
		assertEquals(0, world.getMosaicScreen().getState());
		assertTrue(world.active);
		// Three enemies: 野狼, 山贼 and 弓手山贼.
		assertEquals("the forest entered anew at its way in, with its enemies", 3, enemies());
		int x = hero.getX();
		canvas.onKeyPressed(RIGHT);
		step(world, 5);
		canvas.onKeyReleased(RIGHT);
		assertTrue("the hero walks again, through the zone", hero.getX() > 200);
		assertFalse("which asks once", world.isScriptRunning());
	}

	@Test
	public void noToTheZonesQuestionLeavesTheForestItsEnemies() {
		enterForest(100);
		// 王村长's line, no
		Worlds.Feeder keys = new Worlds.Feeder(FIRE, -7);
		keys.start();
		walkIntoZone12();
		keys.stop = true;
		assertTrue(SaveManager.isFlagSet((short) 12));
		assertEquals("野狼, 山贼, 弓手山贼", 3, enemies());
		assertTrue("at the way in", hero.getX() < 140);
	}

	@Test
	public void aTapWalksTheHeroAndZeroSkipsTheTutorial() {
		enterForest(500);
		// Cleared, so no enemy stands in the walk or hits the hero.
		world.clearEnemies();
		int x0 = hero.getX();
		// (the keys running out would skip too, and make teach false)
		assertTrue(teach(false, MSG, LEFT, MSG, SKIP));
		// One tap walks the hero more than 60 in a second, since the walk step keeps the move
		// going.
		assertTrue("one tap walked the hero a second left", hero.getX() < x0 - 60);
		assertNull("nothing was bound", hero.getSkillSlot(0));
		assertTrue(world.active);
		int x = hero.getX();
		canvas.onKeyPressed(RIGHT);
		step(world, 5);
		canvas.onKeyReleased(RIGHT);
		assertTrue("the hero walks again", hero.getX() > x);
		// the walk steps' own move: the hero standing, the left command kept for 20 frames
		step(world, 5);
		x = hero.getX();
		world.changeState(0, 3, 20);
		assertTrue("walked a second left", hero.getX() < x - 60);
	}
}
