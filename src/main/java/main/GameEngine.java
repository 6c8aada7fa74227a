/*
 * Full-screen MIDP canvas that owns the game thread. The constructor shows the canvas and starts
 * run, which resets the frame clock and then hands control to GameCanvas.runLoop; when that
 * returns, it destroys the MIDlet. Key and pointer events are forwarded to GameCanvas, and
 * tickDelta, resetTimers and waitForFrame share lastFrameTime.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import music.MusicManager;

public final class GameEngine extends Canvas implements Runnable {
   public static GameEngine instance;
   private static int targetFps = 20;
   private static boolean pauseRequested = false;
   private static Graphics screenGraphics;
   public static boolean exitRequested = false;
   private static boolean hideHandled = false;
   private long lastFrameTime, prevFrameTime;

   public GameEngine() {
      instance = this;
      setFullScreenMode(true);
      GameCanvas.getInstance();
      Display.getDisplay(MainMidlet.instance).setCurrent(this);
      new Thread(this).start();
   }
   public final void showNotify() { repaint(); }
   /**
    * Music stops whenever the canvas is hidden; only when an exit was requested is the music also
    * released and the MIDlet ended.
    */
   public final void hideNotify() {
      if (MusicManager.enabled) MusicManager.stopTrack();
      if (exitRequested) {
         if (MusicManager.enabled) MusicManager.release();
         MainMidlet.exitGame();
      } else {
         if (!hideHandled) { hideHandled = true; }
      }
   }
   public static void pauseGame() { pauseRequested = true; }
   public final void resume() {
      if (pauseRequested) {
         pauseRequested = false;
      }
      repaint();
   }
   protected final void paint(Graphics g) {
      // Keeps the first Graphics passed to paint so that getScreenGraphics can return it later.
      if (screenGraphics == null) screenGraphics = g;
   }
   public final void run() {
      System.currentTimeMillis();
      resetTimers();
      GameCanvas.getInstance().runLoop();
      MainMidlet.instance.destroyApp(true);
   }
   public final void flushScreen() {
      repaint();
      serviceRepaints();
   }
   protected final void keyPressed(int k) { GameCanvas.getInstance().onKeyPressed(k); }
   protected final void keyReleased(int k) { GameCanvas.getInstance().onKeyReleased(k); }
   protected final void keyRepeated(int k) { GameCanvas.getInstance().onKeyRepeated(k); }
   protected final void pointerPressed(int x, int y) { GameCanvas.getInstance().onPointer(x, y); }
   protected final void pointerReleased(int x, int y) { GameCanvas.getInstance().onPointerReleased(); }
   protected final void pointerDragged(int x, int y) { GameCanvas.getInstance().onPointer(x, y); }

   /**
    * Returns the milliseconds since the previous call or since resetTimers. Right after
    * resetTimers both stamps are equal, so the first call measures from the reset.
    */
   public final long tickDelta() {
      prevFrameTime = lastFrameTime;
      lastFrameTime = System.currentTimeMillis();
      return lastFrameTime - prevFrameTime;
   }
   public final void resetTimers() {
      lastFrameTime = System.currentTimeMillis();
      prevFrameTime = System.currentTimeMillis();
   }
   public final void waitForFrame() {
      // Yields until 1000 / targetFps ms have passed since lastFrameTime, which is 50 ms at 20
      // fps: a stamp of 1000 holds the loop until 1050.
      while (System.currentTimeMillis() - lastFrameTime < 1000 / targetFps) {
         Thread.yield();
      }
   }
   public static Graphics getScreenGraphics() {
      // serviceRepaints blocks until the requested paint has run, and that paint is where
      // screenGraphics is first set.
      if (screenGraphics == null) instance.flushScreen();
      return screenGraphics;
   }
}
