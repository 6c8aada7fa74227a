/*
 * Base for blocking full-screen states on a 320x240 display. run calls onEnter, update and onExit
 * in that order: onEnter gets the screen graphics and the game's renderer, update is the subclass
 * loop, and onExit drops both and resets the engine timers. Inside that loop, beginFrame and
 * endFrame wrap each frame, and the touch helpers test the canvas pointer fields against
 * rectangles and drag distances.
 */
package game;

import main.GameCanvas;
import main.GameEngine;
import app.ui.FontUtil;
import app.ui.SceneRenderer;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {

	public GameCanvas app;

	public Graphics graphics;

	public SceneRenderer renderer;

	public BaseScreen(GameCanvas display) {
		app = display;
	}

	public void onEnter() {
		graphics = GameEngine.getScreenGraphics();
		renderer = app.getGame().getRenderer();
	}

	public void onExit() {
		graphics = null;
		renderer = null;
		GameEngine.instance.resetTimers();
	}

	public final void run() {
		onEnter();
		update();
		onExit();
	}

	public abstract void update();

	public void paint(Graphics pGraphics) {

	}

	public void paintLayer(Graphics pGraphics, int layer) {

	}

	public final void sendKey(byte cmdId) {
		app.sendKey(cmdId);
	}

	public final int beginFrame() {
		graphics = GameEngine.getScreenGraphics();
		if (graphics != null) {
			graphics.setFont(FontUtil.font);
		}
		// Returns the engine tick delta as the frame time, which loops such as the game-over
		// screen add up to time themselves.
		return (int) GameEngine.instance.tickDelta();
	}

	/**
	 * Presents the frame before waiting, so waitForFrame pads the frame out to the target length.
	 */
	public final void endFrame() {
		GameEngine.instance.flushScreen();
		GameEngine.instance.waitForFrame();
		if (graphics != null) {
			graphics.setFont(FontUtil.font);
		}
	}

	public final void prepareView() {
		GameCanvas.flushInput();
		GameCanvas.resetTouch();
		app.resetView();
		if (graphics != null) {
			graphics.setFont(FontUtil.font);
		}
	}

	public final void drawRenderer() {
		renderer.draw(graphics);
	}

	public final void clearScreen() {
		graphics.setColor(0);
		graphics.setClip(0, 0, 320, 240);
		graphics.fillRect(0, 0, 320, 240);
	}

	public final void setLayer(int layer) {
		renderer.setLayer(layer);
	}

	/**
	 * All four bounds are exclusive: with x=280 and w=40, pointerX must be between 281 and 319.
	 */
	public final boolean touchAInRect(int x, int y, int w, int h) {
		return app.pointerX > x && app.pointerX < x + w
				&& app.pointerY > y && app.pointerY < y + h;
	}

	public final boolean touchBInRect(int x, int y, int w, int h) {
		return app.heldX > x && app.heldX < x + w
				&& app.heldY > y && app.heldY < y + h;
	}

	// horizontal drags only count inside the play area (between the top and bottom bars)
	public final int dragLeftAmount(int ax, int ay, int bx, int by) {
		int px = app.lastX;
		int py = app.lastY;
		int qx = app.pointerX;
		int qy = app.pointerY;
		// A pointer at (0,0), current or previous, counts as no touch.
		if (qx == 0 && qy == 0) return 0;
		if (px == 0 && py == 0) return 0;
		if (qx <= 0 || qx >= 320 || qy <= 20 || qy >= 220) return 0;
		// Needs more than one pixel of leftward movement and returns the negative distance: moving
		// from x=150 to x=140 gives -10. The other three drag methods return positive amounts.
		if (px - qx > 1) return qx - px;
		return 0;
	}

	public final int dragDownAmount(int ax, int ay, int bx, int by) {
		int px = app.lastX;
		int py = app.lastY;
		int qx = app.pointerX;
		int qy = app.pointerY;
		if (qx == 0 && qy == 0) return 0;
		if (px == 0 && py == 0) return 0;
		// Unlike the horizontal drags, this one tests the rectangle at (ax, ay) with width bx and
		// height by, with exclusive bounds.
		if (qx <= ax || qx >= ax + bx || qy <= ay || qy >= ay + by) return 0;
		if (qy - py > 1) return qy - py;
		return 0;
	}

	public final int dragUpAmount(int ax, int ay, int bx, int by) {
		int px = app.lastX;
		int py = app.lastY;
		int qx = app.pointerX;
		int qy = app.pointerY;
		if (qx == 0 && qy == 0) return 0;
		if (px == 0 && py == 0) return 0;
		if (qx <= ax || qx >= ax + bx || qy <= ay || qy >= ay + by) return 0;
		if (py - qy > 1) return py - qy;
		return 0;
	}

	public final int dragRightAmount(int ax, int ay, int bx, int by) {
		int px = app.lastX;
		int py = app.lastY;
		int qx = app.pointerX;
		int qy = app.pointerY;
		if (qx == 0 && qy == 0) return 0;
		if (px == 0 && py == 0) return 0;
		if (qx <= 0 || qx >= 320 || qy <= 20 || qy >= 220) return 0;
		if (qx - px > 1) return qx - px;
		return 0;
	}

	/**
	 * Checks the 40x20 areas at the bottom-right and bottom-left corners of the screen.
	 */
	public final boolean isBottomRightTapped() {
		return touchAInRect(280, 220, 40, 20);
	}

	public final boolean isBottomLeftTapped() {
		return touchAInRect(0, 220, 40, 20);
	}

	public final boolean isScreenTapped() {
		return touchAInRect(0, 0, 320, 240);
	}
}
