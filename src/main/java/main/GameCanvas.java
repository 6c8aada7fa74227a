package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.merchant.WorldScreen;
import app.screens.TitleScene;
import app.ui.SceneRenderer;
import game.SoundSettingScreen;

/** Application controller: runs the screens, keeps input, loading screen, world and UI renderer. */
public final class GameCanvas {
   private static GameCanvas instance;

   // Key bits: 1/2 soft keys, 4 '*', 8 '#', 16..8192 keys 0..9, then UP, DOWN, LEFT, RIGHT, FIRE.
   private static final int KEY_UP = 16384;
   private static final int KEY_DOWN = 32768;
   private static final int KEY_LEFT = 65536;
   private static final int KEY_RIGHT = 131072;
   private static final int KEY_FIRE = 262144;

   // raw state, written by the event thread
   private int rawHeld;
   private int rawPressed;
   private boolean rawDown;
   private boolean rawMoved;
   private int rawX, rawY;
   // latched once a frame by updateInput
   private int pressedKeys;
   private int heldKeys;

   /** Touch A: where the pointer was pressed or dragged this frame, (0,0) if it was not. */
   public int pointerX, pointerY;
   /** Touch B: where the pointer is held now, (0,0) if it is up. */
   public int heldX, heldY;
   /** Touch B at the previous frame. */
   public int lastX, lastY;

   /** The current world, null outside the game. */
   public WorldScreen context;

   private SceneRenderer renderer;

   private GameCanvas() {
   }

   public static GameCanvas getInstance() {
      if (instance == null) instance = new GameCanvas();
      return instance;
   }

   /** The whole game; returning ends the MIDlet. */
   public final void runLoop() {
      new SoundSettingScreen(this).run();
      setLoadingProgress((byte)0);
      // Set when the player quits from the sound screen. The title screen is then skipped and the
      // MIDlet ends.
      if (!GameEngine.exitRequested) {
         setLoadingProgress((byte)10);
         setLoadingProgress((byte)40);
         new TitleScene(this).run();
      }
   }

   public final GameCanvas getGame() {
      return this;
   }

   public final SceneRenderer getRenderer() {
      if (renderer == null) renderer = new SceneRenderer();
      return renderer;
   }

   // ---- input ----

   private static int keyBit(int keyCode) {
      // KEY_NUM0 to KEY_NUM9 are consecutive codes, so '5' gives 16 << 5 = 512.
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) return 16 << (keyCode - Canvas.KEY_NUM0);
      if (keyCode == Canvas.KEY_STAR) return 4;
      if (keyCode == Canvas.KEY_POUND) return 8;
      if (keyCode == -6) return 1;
      if (keyCode == -7) return 2;
      int action = 0;
      // getGameAction throws IllegalArgumentException for an invalid key code, and such keys set
      // no bit.
      try {
         action = GameEngine.instance.getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
         return 0;
      }
      switch (action) {
      case Canvas.UP: return KEY_UP;
      case Canvas.DOWN: return KEY_DOWN;
      case Canvas.LEFT: return KEY_LEFT;
      case Canvas.RIGHT: return KEY_RIGHT;
      case Canvas.FIRE: return KEY_FIRE;
      }
      return 0;
   }

   /**
    * The event thread calls these methods. updateInput takes the same lock, so a frame never
    * latches half an update.
    */
   public final synchronized void onKeyPressed(int keyCode) {
      int bit = keyBit(keyCode);
      rawHeld |= bit;
      // rawPressed keeps the bit until updateInput, so a press between frames is never lost.
      rawPressed |= bit;
   }

   public final synchronized void onKeyReleased(int keyCode) {
      // A release clears only the held bit, so a press that came before it still counts.
      rawHeld &= ~keyBit(keyCode);
   }

   /**
    * A repeat of a key not held is a press. MicroEmulator sends a key as repeats once it missed its release: a '*'
    * typed as Shift+8 is released as '8', so every later '*' reaches the game as a repeat.
    */
   public final synchronized void onKeyRepeated(int keyCode) {
      if ((rawHeld & keyBit(keyCode)) == 0) onKeyPressed(keyCode);
   }

   /** Press and drag both land here. */
   public final synchronized void onPointer(int x, int y) {
      rawX = x;
      rawY = y;
      rawDown = true;
      rawMoved = true;
   }

   public final synchronized void onPointerReleased() {
      rawDown = false;
   }

   /**
    * Once a frame: latches what arrived since the last call. A key pressed and released between
    * two frames still counts as pressed and held for one frame; so does a quick tap.
    */
   public final synchronized void updateInput() {
      pressedKeys = rawPressed;
      // OR-ing in rawPressed makes a key pressed and released between frames read as held for one
      // frame.
      heldKeys = rawHeld | rawPressed;
      rawPressed = 0;
      // Saved before heldX changes, so lastX is the previous frame's point.
      lastX = heldX;
      lastY = heldY;
      if (rawMoved) {
         pointerX = rawX;
         pointerY = rawY;
      } else {
         pointerX = 0;
         pointerY = 0;
      }
      // rawMoved alone keeps the point, so a tap released before this frame still reads as held
      // for one frame.
      if (rawDown || rawMoved) {
         heldX = rawX;
         heldY = rawY;
      } else {
         heldX = 0;
         heldY = 0;
      }
      // rawDown stays true until onPointerReleased, but the move flag lasts one frame.
      rawMoved = false;
   }

   /** Pressed this frame; -1 tests any key. */
   public static boolean isKeyPressed(int mask) {
      return (getInstance().pressedKeys & mask) != 0;
   }

   /** Held now. */
   public static boolean isKeyHeld(int mask) {
      return (getInstance().heldKeys & mask) != 0;
   }

   /** Drops all key state, e.g. after a modal screen closes. */
   public static void flushInput() {
      GameCanvas c = getInstance();
      synchronized (c) {
         c.rawHeld = 0;
         c.rawPressed = 0;
         c.pressedKeys = 0;
         c.heldKeys = 0;
      }
   }

   /** (0,0) means no touch. */
   public static void resetTouch() {
      GameCanvas c = getInstance();
      synchronized (c) {
         c.rawMoved = false;
         c.rawDown = false;
         c.pointerX = c.pointerY = 0;
         c.heldX = c.heldY = 0;
         c.lastX = c.lastY = 0;
      }
   }

   /** Feeds a key bit (by its index) as pressed this frame. */
   public final void sendKey(byte cmdId) {
      // Example: cmdId 18 gives 1 << 18 = 262144, which is KEY_FIRE. The next updateInput
      // overwrites it.
      pressedKeys |= 1 << cmdId;
      heldKeys |= 1 << cmdId;
   }

   /** Undoes any translate and clip left on the screen graphics. */
   public final void resetView() {
      Graphics g = GameEngine.getScreenGraphics();
      if (g != null) {
         g.translate(-g.getTranslateX(), -g.getTranslateY());
         // The clip assumes a 320x240 screen.
         g.setClip(0, 0, 320, 240);
      }
   }

   // ---- drawing ----

   /** Draws the loading screen at once (the caller blocks while loading). */
   public final void setLoadingProgress(byte percent) {
      Graphics g = GameEngine.getScreenGraphics();
      if (g == null) return;
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, 320, 240);
      g.setColor(0);
      g.fillRect(0, 0, 320, 240);
      g.setColor(0x808080);
      // The outline is 201 wide from x 59. percent * 2 fills 200 px from x 60 at 100%.
      g.drawRect(59, 169, 201, 9);
      g.setColor(0xffcc00);
      g.fillRect(60, 170, percent * 2, 8);
      g.setColor(0xffffff);
      g.setFont(Font.getDefaultFont());
      g.drawString("Loading... " + percent + "%", 160, 150, Graphics.TOP | Graphics.HCENTER);
      // The screen is flushed now, because no frame loop runs while the caller loads.
      GameEngine.instance.flushScreen();
   }

   /**
    * Draws text in the Graphics' current colour, broken into lines no wider than width, each
    * lineHeight + spacing below the previous; '\n' also breaks. centred: each line is centred in
    * width, else left aligned at x.
    */
   public static void drawWrappedText(Graphics g, String text, int x, int y, int width, int lineHeight, int spacing, boolean centred) {
      Font font = g.getFont();
      int len = text.length();
      int start = 0;
      while (start < len) {
         int end = start;
         int w = 0;
         while (end < len && text.charAt(end) != '\n') {
            int cw = font.charWidth(text.charAt(end));
            // end > start puts at least one character on each line, even one wider than width, so
            // the loop always moves forward.
            if (w + cw > width && end > start) break;
            w += cw;
            end++;
         }
         String line = text.substring(start, end);
         if (centred) {
            g.drawString(line, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
         } else {
            g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
         }
         y += lineHeight + spacing;
         // Breaks fall between any two characters, not at spaces. A '\n' is skipped, while a width
         // break consumes nothing.
         start = (end < len && text.charAt(end) == '\n') ? end + 1 : end;
      }
   }
}
