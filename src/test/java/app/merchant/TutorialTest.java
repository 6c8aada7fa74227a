package app.merchant;

import static app.merchant.Worlds.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import game.data.GameDataTables;
import main.GameCanvas;
import main.Hero;
import support.MidletRunner;

/**
 * The fight tutorial (script command toFightTeach) on the forest stage: its twenty steps played with the keys a
 * player presses (move, jump, attack, combo, bag, bind 7, use it, skill tree, learn, bind *, use it, inlay, shop),
 * and a skip. Its hint boxes and steps run their own frame loops: a feeder thread plays the keys into them.
 */
@RunWith(MidletRunner.class)
public class TutorialTest {

	// MSG: FIRE once a hint box has typed its text out
	private static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
			DOWN = Canvas.KEY_NUM8, SEVEN = Canvas.KEY_NUM7, STAR = Canvas.KEY_STAR, SKIP = Canvas.KEY_NUM0, MSG = Worlds.MSG;

	private final GameCanvas canvas = GameCanvas.getInstance();
	private WorldScreen world;
	private Hero hero;
	private Feeder feeder;

	@BeforeClass
	public static void load() throws Exception {
		Worlds.loadGame(true);
	}

	/** Taps its keys, one after a loop has drawn a frame since the last; when they run out it skips the tutorial. */
	private static final class Feeder extends Worlds.Feeder {
		// the keys ran out before the tutorial ended
		private volatile boolean skipped;

		// the thread that runs the tutorial
		private final Thread game = Thread.currentThread();

		Feeder(int[] keys) {
			super(keys);
		}

		// a hint box is up (the world's showMessage loop runs) and has typed its text out
		private boolean hintShown() throws Exception {
			boolean inHint = false;
			StackTraceElement[] stack = game.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				inHint |= stack[i].getMethodName().equals("showMessage") && stack[i].getClassName().endsWith("WorldScreen");
			}
			Field f = WorldScreen.class.getDeclaredField("messageBox");
			f.setAccessible(true);
			return inHint && ((app.ui.MessageBox) f.get(WorldScreen.getInstance())).isFinished();
		}

		boolean more(int i) {
			return true;
		}

		boolean play(int i) throws Exception {
			if (i >= keys.length) {
				skipped = true;
				tap(SKIP, 0, 200);
			} else if (keys[i] == MSG) {
				for (int n = 0; n < 300 && !stop && !hintShown(); n++) Thread.sleep(10);
				tap(FIRE, 0, 120);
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

	// a saved game continued on the forest stage, its enemies gone
	private void enterForest() {
		GameDataTables.getInstance().loadTables();
		world = Worlds.enterAt(1, 1, 500);
		world.clearEnemies();
		hero = world.getPlayer();
		hero.setMaxHealth(100000);
		hero.setHealth(100000);
		step(world, 5);
	}

	// true when the tutorial ended before the keys ran out
	private boolean teach(int... keys) {
		feeder = new Feeder(keys);
		feeder.start();
		world.toFightTeach();
		feeder.stop = true;
		return !feeder.skipped;
	}

	@Test
	public void theTutorialIsPlayedThroughItsSteps() {
		enterForest();
		boolean done = teach(MSG, LEFT, // 0 walk left
				MSG, RIGHT, // 1 walk right
				MSG, UP, // 2 jump
				MSG, UP, UP, // 3 double jump
				MSG, FIRE, // 4 attack
				MSG, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, // 5 the five-hit combo
				MSG, RIGHT, FIRE, // 6 the menu's bag tab
				MSG, FIRE, // 7 an item of the bag
				MSG, FIRE, SEVEN, FIRE, // 8 the grid, 霸刀油 on key 7
				MSG, SEVEN, // 9 used
				MSG, RIGHT, RIGHT, FIRE, // 10 the skill tree
				MSG, FIRE, // 11 the first skill learned
				MSG, STAR, FIRE, // 12 bound to *
				MSG, STAR, // 13 cast
				MSG, FIRE, // 14 the inlay: 布衣
				MSG, // 15 its slots
				MSG, FIRE, MSG, FIRE, // 16 a gem
				MSG, FIRE, // 17 the shop: buy
				MSG, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, // 18 赤玉
				MSG); // 19
		assertTrue("every step was played", done);
		assertNotNull("霸刀油 is on key 7", hero.getSkillSlot(0));
		assertTrue("the first skill was learned", hero.getItem(0).getLevel() > 0);
		assertNotNull("a skill is on *", hero.getSkillSlot(2));
		// the tutorial closed every screen it used: the world goes on
		assertNull(world.getStatusPanel().getCategory());
		assertEquals(-1, world.getMenuScreen().mode);
		assertEquals(0, world.getStoragePanel().getState());
		assertTrue(world.active);
		int x = hero.getX();
		canvas.onKeyPressed(RIGHT);
		step(world, 5);
		canvas.onKeyReleased(RIGHT);
		assertTrue("the hero walks again", hero.getX() > x);
	}

	@Test
	public void zeroSkipsTheTutorial() {
		enterForest();
		long start = System.currentTimeMillis();
		assertTrue(teach(MSG, SKIP));
		assertTrue("skipped at once", System.currentTimeMillis() - start < 5000);
		assertNull("nothing was bound", hero.getSkillSlot(0));
		assertTrue(world.active);
		int x = hero.getX();
		canvas.onKeyPressed(LEFT);
		step(world, 5);
		canvas.onKeyReleased(LEFT);
		assertTrue("the hero walks again", hero.getX() < x);
	}
}
