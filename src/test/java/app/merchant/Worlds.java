package app.merchant;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import app.ui.UiRenderer;
import game.data.GameDataTables;
import main.GameCanvas;
import main.GameEngine;
import main.SaveManager2;
import music.MusicManager;
import util.RandomUtil;

/**
 * What the world tests share: the game loaded as the title loads it, the world entered as New game or Continue,
 * its 50 ms frames stepped, and a feeder thread that plays keys into the modal loops. In package app.merchant, as
 * WorldScreen's frame is package-private; loaded by the MIDlet class loader with the tests.
 */
final class Worlds {

	// MSG: FIRE once a message box has typed its text out
	static final int FIRE = Canvas.KEY_NUM5, MSG = 1000;

	private Worlds() {
	}

	/**
	 * The tables (each world entered loads them afresh) and the resources the title loads before New game, the
	 * screens drawing on an off-screen image instead of the phone's canvas. With engine, the modal loops get an engine
	 * to time their frames with: one made without its constructor, which would start the game's own thread.
	 */
	static void loadGame(boolean engine) throws Exception {
		GameDataTables.getInstance().loadTables();
		UiRenderer.loadResources();
		MusicManager.loadTracks();
		Field f = GameEngine.class.getDeclaredField("screenGraphics");
		f.setAccessible(true);
		f.set(null, Image.createImage(320, 240).getGraphics());
		if (engine && GameEngine.instance == null) {
			Field u = ClassLoader.getSystemClassLoader().loadClass("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			u.setAccessible(true);
			Object unsafe = u.get(null);
			GameEngine.instance = (GameEngine) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, GameEngine.class);
		}
	}

	/** A world entered as New game (without the opening) or as Continue, with no key or touch left over. */
	static WorldScreen enter(boolean fromSave) {
		GameCanvas canvas = GameCanvas.getInstance();
		WorldScreen world = new WorldScreen(canvas);
		canvas.context = world;
		world.setMapType((byte) 0);
		world.setMapVariant((byte) 1);
		world.loadFromSave = fromSave;
		world.onEnter();
		GameCanvas.flushInput();
		GameCanvas.resetTouch();
		return world;
	}

	/**
	 * A saved game continued on stage (type, variant) with the hero at x on the floor, facing right: Continue runs no
	 * opening scene.
	 */
	static WorldScreen enterAt(int type, int variant, int x) {
		WorldScreen world = enter(false);
		world.jumpMap((byte) type, (byte) variant, (byte) 4, (short) x, (short) 180);
		SaveManager2.saveGame(0);
		return enter(true);
	}

	/** New game with the opening played through. */
	static WorldScreen newGame() {
		WorldScreen world = enter(false);
		// as the world loop (update) starts a New game; the opening has two dialog pages
		world.startScript("opening");
		Feeder opening = new Feeder(FIRE, FIRE);
		opening.start();
		runScripts(world, opening);
		return world;
	}

	/** The game's own random (util.RandomUtil, which the AI, the hits and the inlay roll) from a fixed seed. */
	static void seed(long seed) throws Exception {
		Field f = RandomUtil.class.getDeclaredField("random");
		f.setAccessible(true);
		f.set(null, new Random(seed));
	}

	static void step(WorldScreen world, int frames) {
		for (int i = 0; i < frames; i++) {
			world.frame(50);
		}
	}

	static void tap(WorldScreen world, int key) {
		GameCanvas.getInstance().onKeyPressed(key);
		step(world, 1);
		GameCanvas.getInstance().onKeyReleased(key);
	}

	/** Steps the world until no script entry runs, then stops the feeder. */
	static void runScripts(WorldScreen world, Feeder feeder) {
		for (int i = 0; i < 400 && world.isScriptRunning(); i++) {
			world.frame(50);
		}
		assertFalse("the scripts ended", world.isScriptRunning());
		if (feeder != null) feeder.stop = true;
	}

	/** Taps its keys into the modal loops: a key only after such a loop has drawn a frame since the last one. */
	static class Feeder extends Thread {
		final int[] keys;
		volatile boolean stop;
		// keys pressed so far
		volatile int used;

		Feeder(int... keys) {
			this.keys = keys;
			setDaemon(true);
		}

		static long lastFrame() throws Exception {
			Field f = GameEngine.class.getDeclaredField("lastFrameTime");
			f.setAccessible(true);
			return f.getLong(GameEngine.instance);
		}

		// whether there is a key i to play
		boolean more(int i) {
			return i < keys.length;
		}

		/** Plays key i; false when it pressed no key. MSG waits for the message to type itself out. */
		boolean play(int i) throws Exception {
			tap(keys[i] == MSG ? FIRE : keys[i], keys[i] == MSG ? 1800 : 120, 120);
			return true;
		}

		// the key pressed after wait ms, released after hold ms
		void tap(int key, int wait, int hold) throws Exception {
			Thread.sleep(wait);
			GameCanvas.getInstance().onKeyPressed(key);
			used++;
			Thread.sleep(hold);
			GameCanvas.getInstance().onKeyReleased(key);
		}

		public void run() {
			try {
				long released = lastFrame();
				for (int i = 0; more(i) && !stop; i++) {
					while (!stop && lastFrame() <= released) Thread.sleep(10);
					if (play(i)) released = System.currentTimeMillis();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
