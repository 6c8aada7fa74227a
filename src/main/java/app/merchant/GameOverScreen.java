/*
 * Shows a centred game-over message over an info panel for a little over two seconds, then clears
 * the world screen's running flag and restarts music track 0 when music is enabled. onEnter builds
 * the panel and label, update adds them to the renderer, runs the blocking frame loop and removes
 * them again, and onExit releases both; BaseScreen.run calls these in that order.
 */
package app.merchant;

import game.BaseScreen;
import main.GameCanvas;
import music.MusicManager;
import app.ui.FontUtil;
import app.ui.InfoPanel;
import app.ui.TextLabel;

public final class GameOverScreen extends BaseScreen {

	private InfoPanel overlay;

	private TextLabel messageLabel;

	private WorldScreen world;

	private int elapsed = 0;

	public GameOverScreen(GameCanvas display) {
		super(display);
		world = app.context;
	}

	public final void onEnter() {
		super.onEnter();
		overlay = new InfoPanel();
		// Centres the text horizontally on the 320-pixel screen, so a string 80 pixels wide starts
		// at x = 160 - 40 = 120.
		int x = 160 - FontUtil.font.stringWidth("\u6E38\u620F\u7ED3\u675F\uFF01") / 2;
		int y = 120 - FontUtil.lineHeight / 2;
		messageLabel = new TextLabel(x, y, 100, 20);
		messageLabel.setText("\u6E38\u620F\u7ED3\u675F\uFF01");
		messageLabel.setAlignment(4, 16);
	}

	public final void onExit() {
		super.onExit();
		overlay.release();
		overlay = null;
		messageLabel.release();
		messageLabel = null;
		world = null;
	}

	public final void update() {
		boolean running = true;
		elapsed = 0;
		renderer.add(overlay);
		renderer.add(messageLabel);
		// show the message for about two seconds
		while (running) {
			int deltaTime = beginFrame();
			app.updateInput();
			elapsed += deltaTime;
			// The loop ends on the first frame whose summed deltas pass 2000, and that frame is
			// still drawn.
			if (elapsed > 2000) {
				running = false;
			}
			setLayer(deltaTime);
			drawRenderer();
			endFrame();
		}
		renderer.remove(overlay);
		renderer.remove(messageLabel);
		world.running = false;
		if (MusicManager.enabled) {
			MusicManager.stopTrack();
			MusicManager.playTrack(0);
		}
	}
}
