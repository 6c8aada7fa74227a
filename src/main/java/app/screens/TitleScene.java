/*
 * Runs the title screen as a three-state machine: a blinking "press any key" prompt, two sprite
 * layers sliding in from the left, and a seven-entry menu whose labels are cut from image strips.
 * Menu choices start or load the game, open the sound, help and about screens, or exit. Before the
 * world runs, onExit frees everything; afterwards onEnter reloads it, so the title restarts at the
 * prompt. onEnter also creates the sub-screens, reporting loading progress from 45 to 100. Dialogs
 * such as confirm are modal frame loops that draw the menu behind them.
 */
package app.screens;

import app.merchant.WorldScreen;
import app.ui.FontUtil;
import app.ui.MessageBox;
import app.ui.UiRenderer;
import game.BaseScreen;
import app.entity.Item;
import game.sprite.SpriteLoader;
import java.io.IOException;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import main.GameCanvas;
import main.GameEngine;
import main.MainMidlet;
import main.SaveManager;
import main.SaveManager2;
import music.MusicManager;

public final class TitleScene extends BaseScreen {
   private Image background;
   private Image selectedLabels;
   private Image menuLabels;
   private Item frontLayer;
   private Item backLayer;
   /**
    * Menu position 0..6; navigation jumps over 5 in both directions.
    */
   private byte menuIndex;
   private HelpScreen helpScreen;
   private AboutScene aboutScene;
   private SoundScreen soundScreen;
   private MoreGameScene moreGameScene;
   /**
    * True while both layers play their non-looping animation 1; menu input is ignored meanwhile.
    */
   private boolean sliding;
   // 0 = press any key, 1 = layers sliding in, 2 = menu
   private byte state;
   /**
    * Overshoot of each layer once it lands: 5 on the landing frame, -4 on the next, then 0.
    */
   private int frontBounce;
   private int backBounce;
   /**
    * Horizontal offsets of the two layers; they start off screen to the left and rise to 0 in
    * steps of 20.
    */
   private int frontOffset;
   private int backOffset;
   /**
    * Milliseconds since the prompt last toggled.
    */
   private int blinkTimer;
   private boolean blinkOn;
   private MessageBox messageBox;

   public TitleScene(GameCanvas canvas) {
      super(canvas);
      this.state = 0;
      this.frontBounce = 0;
      this.backBounce = 0;
      this.frontOffset = 0;
      this.backOffset = 0;
      this.blinkTimer = 0;
   }

   public final void onEnter() {
      super.onEnter();
      UiRenderer.loadResources();

      try {
         this.background = Image.createImage("/GameUIRes/fm/mainbg.png");
         this.app.setLoadingProgress((byte)45);
         this.selectedLabels = Image.createImage("/GameUIRes/fm/font1.png");
         this.menuLabels = Image.createImage("/GameUIRes/fm/font2.png");
         this.app.setLoadingProgress((byte)50);
         this.frontLayer = new Item((byte)0, true, (short)0, (short)0, (short)0, (short)240, (short)320, (short)0);
         SpriteLoader sprite = SpriteLoader.loadSheet("/GameUIRes/fm/0.sprite", Image.createImage("/GameUIRes/fm/0.png"));
         this.frontLayer.setSheet(sprite);
         this.backLayer = new Item((byte)0, true, (short)0, (short)0, (short)0, (short)240, (short)320, (short)0);
         sprite = SpriteLoader.loadSheet("/GameUIRes/fm/1.sprite", Image.createImage("/GameUIRes/fm/1.png"));
         this.backLayer.setSheet(sprite);
         this.app.setLoadingProgress((byte)55);
         this.app.setLoadingProgress((byte)60);
         this.soundScreen = new SoundScreen(this.app);
         this.soundScreen.onEnter();
         this.app.setLoadingProgress((byte)70);
         this.helpScreen = new HelpScreen(this.app);
         this.helpScreen.onEnter();
         this.app.setLoadingProgress((byte)80);
         this.aboutScene = new AboutScene(this.app);
         this.aboutScene.onEnter();
         this.app.setLoadingProgress((byte)90);
         this.moreGameScene = new MoreGameScene(this.app);
         this.moreGameScene.onEnter();
         this.app.setLoadingProgress((byte)100);
         this.messageBox = new MessageBox(53, 47, 213, 106);
         // The front layer starts left by its first cell's height minus its width; for example,
         // 300 and 120 give -180. The back layer starts a further 50 pixels left, so it lands
         // later.
         this.frontOffset = -(this.frontLayer.getSheet().getCell(0, 0).getBoundH() - this.frontLayer.getSheet().getCell(0, 0).getBoundW());
         this.backOffset = -(this.backLayer.getSheet().getCell(0, 0).getBoundH() - this.backLayer.getSheet().getCell(0, 0).getBoundW()) - 50;
         this.state = 0;
      } catch (IOException e) {
         ;
      }
   }

   public final void onExit() {
      super.onExit();
      this.background = null;
      this.selectedLabels = null;
      this.menuLabels = null;
      this.soundScreen.onExit();
      this.soundScreen = null;
      this.helpScreen.onExit();
      this.helpScreen = null;
      this.aboutScene.onExit();
      this.aboutScene = null;
      this.moreGameScene.onExit();
      this.moreGameScene = null;
      this.backLayer.dispose();
      this.backLayer = null;
      this.frontLayer.dispose();
      this.frontLayer = null;
      this.messageBox.release();
      this.messageBox = null;
   }

   /**
    * Blocking title loop, which runs until GameEngine.exitRequested is set. The cursor starts on
    * entry 1 when a save exists.
    */
   public final void update() {
      if(!SaveManager2.isSaveEmpty()) {
         this.menuIndex = 1;
      }

      // When music is enabled, the current track is released and track 0 starts.
      if(MusicManager.enabled) {
         MusicManager.release();
         MusicManager.playTrack(0);
      }

      while(!GameEngine.exitRequested) {
         int elapsed = this.beginFrame();
         this.app.updateInput();
         if(this.state == 0) {
            // The prompt toggles after more than 500 ms of accumulated frame time.
            this.blinkTimer += elapsed;
            if(this.blinkTimer > 500) {
               this.blinkOn = !this.blinkOn;
               this.blinkTimer = 0;
            }

            // Any key (tested with -1), or a tap anywhere on the 320 by 240 screen, starts the
            // slide-in.
            if(GameCanvas.isKeyPressed(-1) || this.touchAInRect(0, 0, 320, 240)) {
               this.state = 1;
            }
         } else if(this.state == 1) {
            // Bounce runs 5, then -4, then 0 over consecutive frames, because any value other than
            // 5 resets to 0.
            if(this.frontBounce == 5) {
               this.frontBounce = -4;
            } else {
               this.frontBounce = 0;
            }

            if(this.backBounce == 5) {
               this.backBounce = -4;
            } else {
               this.backBounce = 0;
            }

            // The front layer moves first. A bounce is triggered only when a step overshoots 0;
            // for example, -170 reaches 10 after nine steps, is clamped to 0 and gets bounce 5,
            // while -180 lands exactly on 0 with no bounce.
            if(this.frontOffset < 0) {
               this.frontOffset += 20;
               if(this.frontOffset > 0) {
                  this.frontOffset = 0;
                  this.frontBounce = 5;
               }
            } else {
               this.frontOffset = 0;
               if(this.backOffset < 0) {
                  this.backOffset += 20;
                  if(this.backOffset > 0) {
                     this.backOffset = 0;
                     this.backBounce = 5;
                  }
               } else if(this.backBounce == 0) {
                  this.backOffset = 0;
                  this.state = 2;
                  this.startSlide();
               }
            }
         } else if(!this.sliding) {
            // The label height is the strip height divided by 7, one row per entry; tapping the
            // centre label confirms, and tapping the upper or lower label steps the cursor.
            if(!GameCanvas.isKeyPressed(262657) && !this.touchAInRect(94, 180, this.selectedLabels.getWidth(), this.selectedLabels.getHeight() / 7)) {
               if(!GameCanvas.isKeyPressed(16448) && !this.touchAInRect(79, 154, this.menuLabels.getWidth(), this.menuLabels.getHeight() / 7)) {
                  if(GameCanvas.isKeyPressed(36864) || this.touchAInRect(88, 212, this.menuLabels.getWidth(), this.menuLabels.getHeight() / 7)) {
                     this.startSlide();
                     ++this.menuIndex;
                     // Stepping forward from 4 lands on 5, which is moved on to 6, and stepping
                     // forward from 6 wraps to 0.
                     if(this.menuIndex == 5) {
                        this.menuIndex = 6;
                     }

                     if(this.menuIndex >= 7) {
                        this.menuIndex = 0;
                     }
                  }
               } else {
                  this.startSlide();
                  --this.menuIndex;
                  // Stepping back from 6 lands on 5, which is moved on to 4, and stepping back
                  // from 0 wraps to 6.
                  if(this.menuIndex == 5) {
                     this.menuIndex = 4;
                  }

                  if(this.menuIndex < 0) {
                     this.menuIndex = 6;
                  }
               }
            } else {
               switch(this.menuIndex) {
               case 0:
                  // A new game asks for confirmation only when a save exists, since starting over
                  // can replace it.
                  if(!SaveManager2.isSaveEmpty()) {
                     if(this.confirm("游戏有存档，是否重新开始游戏？")) {
                        SaveManager.resetFlags();
                        // The title frees its resources before the world runs; run blocks until
                        // the world ends, and onEnter then reloads everything and returns to state
                        // 0.
                        this.onExit();
                        this.app.context = new WorldScreen(this.app);
                        this.app.context.setMapType((byte)0);
                        this.app.context.setMapVariant((byte)1);
                        this.app.context.run();
                        this.app.context = null;
                        this.onEnter();
                     }
                  } else {
                     SaveManager.resetFlags();
                     this.onExit();
                     this.app.context = new WorldScreen(this.app);
                     this.app.context.setMapType((byte)0);
                     this.app.context.setMapVariant((byte)1);
                     this.app.context.run();
                     this.app.context = null;
                     this.onEnter();
                  }
                  break;
               case 1:
                  if(!SaveManager2.isSaveEmpty()) {
                     if(this.confirm("是否读取存档？")) {
                        this.onExit();
                        this.app.context = new WorldScreen(this.app);
                        this.app.context.setMapType((byte)0);
                        this.app.context.setMapVariant((byte)1);
                        // Set before run, so the world starts from the save instead of a fresh
                        // start.
                        this.app.context.loadFromSave = true;
                        this.app.context.run();
                        this.app.context = null;
                        this.onEnter();
                     }
                  } else {
                     // Shows a "no save" notice with the menu behind it. This box is dismissed
                     // only by the confirm key once its text has finished, and touch does not
                     // dismiss it.
                     boolean waiting = true;
                     this.messageBox.setText("没有存档！");

                     while(waiting) {
                        this.app.updateInput();
                        int frameTime = this.beginFrame();
                        if(GameCanvas.isKeyPressed(262657) && this.messageBox.isFinished()) {
                           waiting = false;
                        }

                        this.drawMenu(this.graphics);
                        this.messageBox.update(frameTime);
                        this.messageBox.paint(this.graphics);
                        this.endFrame();
                     }

                     // Flushing input keeps the dismissing press from also confirming the menu
                     // entry again.
                     GameCanvas.flushInput();
                     this.prepareView();
                  }
                  break;
               case 2:
                  this.soundScreen.update();
                  break;
               case 3:
                  this.helpScreen.update();
                  break;
               case 4:
                  this.aboutScene.update();
                  break;
               case 5:
                  try {
                     ((MIDlet)MainMidlet.instance).platformRequest("http://g.10086.cn/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID");
                  } catch (ConnectionNotFoundException e) {
                     // the game exits either way
                  }

                  MainMidlet.exit();
                  break;
               case 6:
                  if(this.confirm("是否退出游戏？")) {
                     MainMidlet.exit();
                  }
               }
            }
         }

         this.drawMenu(this.graphics);
         this.endFrame();
         // Layer animations advance after the frame has been drawn; when the front layer finishes
         // animation 1, both layers switch back to looping animation 0 and menu input resumes.
         if(this.sliding) {
            this.backLayer.update(elapsed);
            this.frontLayer.update(elapsed);
            if(this.frontLayer.isLastFrame()) {
               this.frontLayer.play(0, true);
               this.backLayer.play(0, true);
               this.sliding = false;
            }
         }
      }

   }

   /**
    * In state 0, only the background and the blinking prompt are drawn; later states draw the back
    * layer, then the three labels, then the front layer on top.
    */
   private void drawMenu(Graphics g) {
      g.drawImage(this.background, 0, 0, 20);
      if(this.state == 0) {
         if(this.blinkOn) {
            // Anchor 17 is TOP | HCENTER, so the prompt is centred at x 160.
            FontUtil.drawOutlinedString(g, "按任意键继续！", 16777215, 0, 160, 210, 17);
         }
      } else {
         this.backLayer.draw(g, 65 + this.backOffset + this.backBounce, 240);
         // Labels are hidden while the layers slide in or during a transition, so the strips never
         // draw over a moving layer.
         if(!this.sliding && this.state != 1) {
            // entry 5 is skipped in the menu
            int neighbour;
            // The label above is the previous entry, wrapping from 0 to 6; when the cursor is on
            // 6, the label above shows entry 4.
            if(this.menuIndex != 6) {
               neighbour = this.menuIndex - 1;
               if(neighbour < 0) {
                  neighbour = 6;
               } else {
                  neighbour = this.menuIndex - 1;
               }

               this.drawFrame(neighbour, 79, 154, 1);
            } else {
               if(this.menuIndex - 1 < 0) {
                  neighbour = 6;
               } else {
                  neighbour = this.menuIndex - 2;
               }

               this.drawFrame(neighbour, 79, 154, 1);
            }

            // The current entry is drawn from the selected-label strip; its neighbours use the
            // menu-label strip.
            this.drawFrame(this.menuIndex, 94, 180, 0);
            // The label below is the next entry, wrapping from 6 to 0; when the cursor is on 4,
            // the label below shows entry 6.
            if(this.menuIndex != 4) {
               neighbour = this.menuIndex + 1;
               if(neighbour >= 7) {
                  neighbour = 0;
               } else {
                  neighbour = this.menuIndex + 1;
               }

               this.drawFrame(neighbour, 88, 212, 1);
            } else {
               if(this.menuIndex + 1 >= 7) {
                  neighbour = 0;
               } else {
                  neighbour = this.menuIndex + 2;
               }

               this.drawFrame(neighbour, 88, 212, 1);
            }
         }

         this.frontLayer.draw(g, this.frontOffset + this.frontBounce, 240);
      }

   }

   /**
    * Animation 1 plays once, without looping, on both layers; update ends the slide when the front
    * layer reaches its last frame.
    */
   private void startSlide() {
      this.sliding = true;
      this.backLayer.play(1, false);
      this.frontLayer.play(1, false);
   }

   /**
    * Draws one row of a seven-row label strip: style 0 uses the selected strip, and any other
    * style uses the menu strip.
    */
   private void drawFrame(int frame, int x, int y, int style) {
      Image labels;
      if(style == 0) {
         labels = this.selectedLabels;
      } else {
         labels = this.menuLabels;
      }

      int width = labels.getWidth();
      int height = labels.getHeight() / 7;
      this.graphics.setClip(x, y, width, height);
      // The clip shows a single row, and the image is shifted up by that many rows; for example, a
      // 210-pixel strip has 30-pixel rows, so frame 3 is drawn at y - 90.
      this.graphics.drawImage(labels, x, y - height * frame, 20);
      // The clip is restored to the full 320 by 240 screen so later drawing is not cut off.
      this.graphics.setClip(0, 0, 320, 240);
   }

   public final void paint(Graphics g) {
      this.drawMenu(g);
   }

   /**
    * Modal yes/no loop that redraws the menu under a dialog each frame; it returns true for
    * confirm and false for cancel.
    */
   private boolean confirm(String message) {
      boolean accepted = false;
      boolean waiting = true;

      while(waiting) {
         this.beginFrame();
         this.app.updateInput();
         // The confirm key or a tap on 104,142 accepts; key 2 or a tap on 184,142 refuses; any
         // other input keeps the dialog open.
         if(!GameCanvas.isKeyPressed(262657) && !this.touchAInRect(104, 142, 40, 20)) {
            if(GameCanvas.isKeyPressed(2) || this.touchAInRect(184, 142, 40, 20)) {
               waiting = false;
               accepted = false;
            }
         } else {
            waiting = false;
            accepted = true;
         }

         this.drawMenu(this.graphics);
         UiRenderer.drawHorizontalBar(this.graphics, 100, 60, 120);
         UiRenderer.drawConfirmButtons(this.graphics, 104, 162, 112, UiRenderer.colorButtonLabels);
         this.graphics.setColor(16777215);
         GameCanvas.drawWrappedText(this.graphics, message, 105, 80, 110, FontUtil.lineHeight, 1, true);
         this.endFrame();
      }

      // prepareView is called before returning, as the other modal loops do once they finish.
      this.prepareView();
      return accepted;
   }
}
