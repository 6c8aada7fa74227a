/*
 * Shows a two-choice sound prompt every frame until the player answers: key 1 or a bottom-left tap
 * turns music on and starts track 0, and key 2 or a bottom-right tap leaves it off. onEnter loads
 * the tracks and resets the volume before the loop starts.
 */
package game;

import main.GameCanvas;
import music.MusicManager;
import app.ui.FontUtil;

public final class SoundSettingScreen extends BaseScreen {

	public SoundSettingScreen(GameCanvas display) {
		super(display);
	}

	public final void onEnter() {
		super.onEnter();
		MusicManager.loadTracks();
		MusicManager.resetVolume();
	}

	public final void onExit() {
		super.onExit();
		// prepareView flushes key and touch input, so the press that answered the prompt is not
		// seen by the next screen.
		prepareView();
	}

	public final void update() {
		for (boolean running = true; running;) {
			beginFrame();
			app.updateInput();
			// left soft key / bottom-left tap turns the sound on, right one keeps it off
			if (GameCanvas.isKeyPressed(1) || isBottomLeftTapped()) {
				MusicManager.release();
				MusicManager.enabled = true;
				MusicManager.playTrack(0);
				running = false;
			} else if (GameCanvas.isKeyPressed(2) || isBottomRightTapped()) {
				running = false;
			}
			if (graphics != null) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
				FontUtil.drawOutlinedString(graphics, "\u662F\u5426\u5F00\u542F\u58F0\u97F3", 0, 0xffffff, 160, 120 - FontUtil.lineHeight / 2 - 30, 17);
				FontUtil.drawOutlinedString(graphics, "\u662F", 0, 0xffffff, 1, 239, 36);
				FontUtil.drawOutlinedString(graphics, "\u5426", 0, 0xffffff, 319, 239, 40);
			}
			endFrame();
		}
	}
}
