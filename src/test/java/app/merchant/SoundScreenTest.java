package app.merchant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.screens.SoundScreen;
import app.ui.FontUtil;
import main.GameCanvas;
import music.MusicManager;
import support.MidletRunner;

/**
 * The title's music screen, its loop on a second thread as on the phone's game thread. In package app.merchant
 * for the game that Worlds loads.
 */
@RunWith(MidletRunner.class)
public class SoundScreenTest {

	@BeforeClass
	public static void load() throws Exception {
		Worlds.loadGame(true);
	}

	@Test
	public void aTapOnTheLowerHalfOfTheFirstRowPicksItsMusicOn() throws Exception {
		GameCanvas canvas = GameCanvas.getInstance();
		final SoundScreen screen = new SoundScreen(canvas);
		screen.onEnter();
		// Turned off first, so the assertion shows that the tap turned it on.
		MusicManager.enabled = false;
		Thread loop = new Thread(new Runnable() {
			public void run() {
				screen.update();
			}
		});
		loop.start();
		// Lets the loop thread draw before the tap.
		Thread.sleep(200);
		// 开启音乐 is drawn from one row above y 120 down to 120
		canvas.onPointer(160, 120 - (FontUtil.lineHeight + 10) / 4);
		canvas.onPointerReleased();
		Thread.sleep(200);
		canvas.onKeyPressed(Canvas.KEY_NUM5);
		canvas.onKeyReleased(Canvas.KEY_NUM5);
		// Bounded by 2 s, so a screen that never closes fails the test instead of hanging it.
		loop.join(2000);
		assertFalse("the screen closed", loop.isAlive());
		assertTrue("开启音乐", MusicManager.enabled);
	}
}
