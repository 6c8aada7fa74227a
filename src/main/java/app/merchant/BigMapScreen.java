/*
 * Shows a horizontally scrollable map of the stages in the current world map type. Each stage is a
 * framed box with its name, an arrow sits beside the stage it links to, and an animated marker
 * sits on the stage the player is in. onEnter loads the images and sets the static box metrics.
 * update runs a blocking frame loop that scrolls the view until a confirm or cancel input ends it,
 * and it repaints the world scene and this map each frame. The map type and current stage are read
 * from WorldScreen every frame, and drawIconBox assembles each box from frame pieces and a tiled
 * background.
 */
package app.merchant;

import app.ui.FontUtil;
import app.ui.UiRenderer;
import game.BaseScreen;
import app.entity.Item;
import game.sprite.SpriteLoader;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameCanvas;
import main.TimedState;

public final class BigMapScreen extends BaseScreen {
   // per map type, per stage: {column, row, box background, 1-based index of the linked stage (0 = none)}
   private static short[][][] stageLayout = new short[][][]{
      {{2, 3, 0, 0}, {3, 4, 0, 1}, {1, 3, 0, 1}, {3, 3, 0, 1}, {1, 2, 0, 1}, {3, 2, 0, 1}},
      {{1, 5, 0, 0}, {2, 5, 2, 1}, {3, 4, 1, 2}, {3, 6, 0, 2}, {4, 3, 0, 3}, {4, 5, 0, 3}, {5, 2, 2, 5}, {5, 4, 0, 5}, {5, 5, 0, 6}, {6, 2, 1, 7}, {6, 4, 0, 8}, {7, 1, 0, 10}, {7, 3, 0, 10}, {8, 3, 2, 13}},
      {{1, 3, 0, 0}, {2, 3, 2, 1}, {3, 2, 0, 2}, {3, 4, 1, 2}, {4, 3, 0, 4}, {4, 5, 0, 4}, {5, 2, 2, 5}, {5, 4, 0, 5}, {5, 5, 0, 6}, {6, 2, 1, 7}, {6, 4, 0, 8}, {7, 1, 0, 10}, {7, 3, 0, 10}, {8, 3, 2, 13}},
      {{1, 3, 0, 0}, {2, 2, 2, 1}, {2, 4, 0, 1}, {3, 2, 1, 2}, {3, 4, 0, 3}, {4, 1, 0, 4}, {4, 3, 2, 4}, {5, 1, 0, 6}, {5, 2, 0, 7}, {5, 4, 1, 7}, {6, 3, 0, 10}, {6, 5, 0, 10}, {7, 3, 0, 11}, {8, 3, 2, 13}},
      {{1, 3, 0, 0}, {2, 3, 0, 1}, {3, 3, 2, 2}, {4, 2, 1, 3}, {4, 4, 0, 3}, {5, 1, 0, 4}, {5, 3, 0, 4}, {5, 4, 0, 5}, {6, 1, 0, 6}, {6, 3, 2, 7}, {7, 1, 0, 9}, {7, 3, 1, 10}, {8, 2, 0, 12}, {8, 4, 0, 12}, {9, 4, 2, 14}},
      {{1, 3, 0, 0}, {2, 3, 2, 1}, {3, 2, 1, 2}, {3, 4, 0, 2}, {4, 2, 0, 3}, {4, 4, 0, 4}, {5, 4, 0, 6}, {5, 1, 0, 5}, {5, 3, 2, 5}, {6, 1, 0, 8}, {6, 3, 1, 9}, {7, 2, 0, 11}, {7, 4, 0, 11}, {8, 4, 0, 13}, {9, 4, 2, 14}}
   };
   /**
    * Indexed by the box background value in stageLayout (0 to 2) and tiled inside each box.
    */
   private Image[] islandImages;
   /**
    * Frame pieces for drawIconBox: index 0 is the side edge, 1 and 2 the top and bottom corners, 3
    * and 4 the top and bottom edges.
    */
   private Image[] iconImages;
   private Image mapBg;
   /**
    * Index 0 is used for a link on the same row, index 1 for a link on a different row.
    */
   private Image[] arrowImages;
   private Item locationMarker;
   /**
    * Static metrics shared by every instance; onEnter sets them, so paint and update rely on it
    * having run.
    */
   private static int boxWidth;
   private static int boxHeight;
   /**
    * xGap and yGap are box size plus spacing, i.e. the distance between neighbouring columns and
    * rows.
    */
   private static int xGap;
   private static int yGap;
   /**
    * Horizontal scroll added to every box x; 0 puts column 1 at the left edge and negative values
    * reveal later columns.
    */
   private int offsetX;

   public BigMapScreen(GameCanvas canvas) {
      super(canvas);
   }

   public final void onEnter() {
      super.onEnter();
      this.islandImages = new Image[3];
      this.iconImages = new Image[5];
      this.arrowImages = new Image[2];
      int index = 0;

      try {
         for(; index < this.islandImages.length; ++index) {
            // An IOException from any load skips every load after it in this block.
            this.islandImages[index] = Image.createImage("/GameUIRes/bigMap/bg" + index + ".png");
         }

         for(int boxIndex = 0; boxIndex < this.iconImages.length; ++boxIndex) {
            this.iconImages[boxIndex] = Image.createImage("/GameUIRes/bigMap/box" + boxIndex + ".png");
         }

         for(int arrowIndex = 0; arrowIndex < this.arrowImages.length; ++arrowIndex) {
            this.arrowImages[arrowIndex] = Image.createImage("/GameUIRes/bigMap/arrow" + arrowIndex + ".png");
         }

         this.mapBg = Image.createImage("/GameUIRes/bigMap/bigBg.png");
         // The marker gets its sprite sheet before it starts playing, and update, paint and onExit
         // all use it.
         this.locationMarker = new Item((byte)0, true, (short)0, (short)0, (short)0, (short)240, (short)320, (short)0);
         SpriteLoader markerSprite = SpriteLoader.loadSheet("/GameUIRes/3.sprite", Image.createImage("/GameUIRes/3.png"));
         this.locationMarker.setSheet(markerSprite);
         this.locationMarker.play(0, true);
      } catch (IOException e) {
      }

      // Box width fits a five-character sample label plus 4 px, columns are 30 px further apart
      // than that, and rows are 10 px further, so yGap is 40 and six rows fill exactly the 240 px
      // screen height.
      boxWidth = FontUtil.font.stringWidth("绿之深林一") + 4;
      boxHeight = 30;
      xGap = boxWidth + 30;
      yGap = boxHeight + 10;
   }

   public final void onExit() {
      super.onExit();

      // Every image reference is dropped, and the marker is disposed before its reference is
      // cleared.
      for(int index = 0; index < this.islandImages.length; ++index) {
         this.islandImages[index] = null;
      }

      for(int index = 0; index < this.iconImages.length; ++index) {
         this.iconImages[index] = null;
      }

      for(int index = 0; index < this.arrowImages.length; ++index) {
         this.arrowImages[index] = null;
      }

      this.islandImages = null;
      this.iconImages = null;
      this.arrowImages = null;
      this.mapBg = null;
      this.locationMarker.dispose();
      this.locationMarker = null;
   }

   public final void update() {
      // getMapVariant is one-based, so subtracting 1 gives the current stage's index in this map
      // type's layout.
      byte mapType = WorldScreen.getInstance().getMapType();
      int stageIndex = WorldScreen.getInstance().getMapVariant() - 1;
      // The view starts with the current stage in the second column slot: for column 5, offsetX is
      // -3 * xGap and its box lands at (5 - 1) * xGap - 3 * xGap = xGap.
      this.offsetX = -(stageLayout[mapType][stageIndex][0] - 2) * xGap;
      // The game context stays paused while this loop runs and is resumed once it ends.
      app.context.pause();

      while(true) {
         int tick = beginFrame();
         app.updateInput();
         // Exit inputs are checked first: key 262657 or a bottom-left tap, key 2 or a bottom-right
         // tap, and key 16 each end the loop before that frame is drawn.
         if (!GameCanvas.isKeyPressed(262657) && !isBottomLeftTapped()) {
            if (!GameCanvas.isKeyPressed(2) && !isBottomRightTapped()) {
               if (GameCanvas.isKeyPressed(16)) {
                  this.prepareView();
                  break;
               }

               // Holding key 65792 or dragging right in the 320 by 200 area from y 20 moves toward
               // column 1; otherwise key 132096 or a left drag moves toward the last column. A
               // drag amount is added as returned, and without a drag the view moves 5 px per
               // frame.
               if (!GameCanvas.isKeyHeld(65792) && dragRightAmount(0, 20, 320, 200) == 0) {
                  if (GameCanvas.isKeyHeld(132096) || dragLeftAmount(0, 20, 320, 200) != 0) {
                     // The left limit is the last layout entry's column times xGap less the 320 px
                     // screen width; with xGap 120 and a last column of 8 that is 960 - 320 = 640.
                     int maxScroll = stageLayout[WorldScreen.getInstance().getMapType()][stageLayout[WorldScreen.getInstance().getMapType()].length - 1][0] * xGap - 320;
                     int dragLeft = dragLeftAmount(0, 20, 320, 200);
                     if (this.offsetX > -maxScroll) {
                        if (dragLeft != 0) {
                           this.offsetX += dragLeft;
                        } else {
                           this.offsetX -= 5;
                        }
                     }
                  }
               } else {
                  int dragRight = dragRightAmount(0, 20, 320, 200);
                  if (this.offsetX < 0) {
                     if (dragRight != 0) {
                        this.offsetX += dragRight;
                     } else {
                        this.offsetX += 5;
                     }
                  }
               }

               // Per frame, the marker animation advances and the world scene is drawn, then this
               // map is painted on top and the frame is presented.
               this.locationMarker.update(tick);
               WorldScreen.getInstance().render();
               setLayer(tick);
               drawRenderer();
               this.paint(this.graphics);
               this.endFrame();
            } else {
               this.prepareView();
               break;
            }
         } else {
            this.prepareView();
            break;
         }
      }

      this.prepareView();
      app.context.resume();
   }

   public final void paint(Graphics graphics) {
      // Centers six rows vertically; with the yGap of 40 set in onEnter this gives (240 - 240) / 2
      // = 0.
      int top = (240 - yGap * 6) / 2;
      graphics.setColor(16777215);
      graphics.drawRect(0, top - 1 - 30, 320, 240 - (top << 1) + 1 + 30);
      graphics.setClip(0, top - 30, 320, 240 - (top << 1) + 30);

      // The background tiles cover a fixed 3 by 4 grid and do not follow offsetX.
      for(int column = 0; column < 3; ++column) {
         for(int row = 0; row < 4; ++row) {
            graphics.drawImage(this.mapBg, column * this.mapBg.getWidth(), row * this.mapBg.getHeight(), 20);
         }
      }

      graphics.setColor(16777215);
      // Each legend sample box is followed by its label, and drawIconBox resets the clip to the
      // full screen, so the text after it is not clipped.
      this.drawIconBox(graphics, 10, top - 20, 20, FontUtil.lineHeight, 2);
      graphics.drawString("为存储关", 30, top - 20, 20);
      this.drawIconBox(graphics, 110, top - 20, 20, FontUtil.lineHeight, 1);
      graphics.drawString("为传送关", 130, top - 20, 20);
      graphics.setClip(0, 0, 320, 240);
      byte mapType = WorldScreen.getInstance().getMapType();

      for(int stage = 0; stage < stageLayout[mapType].length; ++stage) {
         // Layout columns and rows are one-based, so column 1, row 1 lands at (offsetX, top + 5).
         int boxX = (stageLayout[mapType][stage][0] - 1) * xGap + this.offsetX;
         int boxY = (stageLayout[mapType][stage][1] - 1) * yGap + top + 5;
         this.drawIconBox(graphics, boxX, boxY, boxWidth, boxHeight, stageLayout[mapType][stage][2]);
         graphics.setColor(16777215);
         // Map type 0 takes each stage's own entry in WorldScreen.stageNames; other types use the
         // type's entry followed by the one-based stage number, centered on the box by anchor 17.
         if (mapType == 0) {
            graphics.drawString(WorldScreen.stageNames[stage], boxX + boxWidth / 2, boxY + (boxHeight - FontUtil.lineHeight) / 2, 17);
         } else {
            graphics.drawString(WorldScreen.stageNames[mapType] + "" + (stage + 1), boxX + boxWidth / 2, boxY + (boxHeight - FontUtil.lineHeight) / 2, 17);
         }

         // A link value of 0 means no arrow; otherwise it is a one-based stage index, and the
         // arrow is placed against the linked stage's box, not this one.
         if (stageLayout[mapType][stage][3] > 0) {
            int linkX = (stageLayout[mapType][stageLayout[mapType][stage][3] - 1][0] - 1) * xGap + this.offsetX;
            int linkY = (stageLayout[mapType][stageLayout[mapType][stage][3] - 1][1] - 1) * yGap + top + 5;
            // When this box is lower or higher than the linked box, arrowImages[1] goes at the
            // linked box's top or bottom edge, and on the same row arrowImages[0] goes at its
            // middle. It sits 2 px past the linked box's right edge when this box is further right
            // (or, when lower, in the same column), otherwise 2 px before its left edge.
            if (boxY > linkY) {
               if (boxX >= linkX) {
                  linkX += boxWidth + 2;
                  graphics.drawImage(this.arrowImages[1], linkX, linkY, 36);
               } else {
                  linkX -= 2;
                  TimedState.drawRegion(graphics, this.arrowImages[1], this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 2, linkX, linkY, 40);
               }
            } else if (boxY < linkY) {
               if (boxX > linkX) {
                  linkX += boxWidth + 2;
                  TimedState.drawRegion(graphics, this.arrowImages[1], this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 1, linkX, linkY + boxHeight, 20);
               } else {
                  linkX -= 2;
                  TimedState.drawRegion(graphics, this.arrowImages[1], this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 3, linkX, linkY + boxHeight, 24);
               }
            } else if (boxX > linkX) {
               linkX += boxWidth + 2;
               graphics.drawImage(this.arrowImages[0], linkX, linkY + boxHeight / 2, 6);
            } else {
               linkX -= 2;
               TimedState.drawRegion(graphics, this.arrowImages[0], this.arrowImages[0].getWidth(), this.arrowImages[0].getHeight(), 2, linkX, linkY + boxHeight / 2, 10);
            }
         }
      }

      // The marker is centered over the current stage's box, 8 px above its top, and the confirm
      // buttons are drawn last.
      int currentStage = WorldScreen.getInstance().getMapVariant() - 1;
      int markerX = (stageLayout[mapType][currentStage][0] - 1) * xGap + this.offsetX;
      int markerY = (stageLayout[mapType][currentStage][1] - 1) * yGap + top + 5;
      this.locationMarker.draw(graphics, markerX + boxWidth / 2, markerY - 8);
      UiRenderer.drawConfirmButtons(graphics, 1, 240, 318, UiRenderer.colorButtonLabels);
   }

   /**
    * Builds a box from the frame pieces: corners at the left and, through TimedState.drawRegion,
    * at the right, edges tiled along each side, and the chosen background tiled inside.
    */
   private void drawIconBox(Graphics graphics, int x, int y, int width, int height, int background) {
      graphics.drawImage(this.iconImages[1], x, y, 20);
      graphics.drawImage(this.iconImages[2], x, y + height, 36);
      TimedState.drawRegion(graphics, this.iconImages[1], this.iconImages[1].getWidth(), this.iconImages[1].getHeight(), 2, x + width, y, 24);
      TimedState.drawRegion(graphics, this.iconImages[2], this.iconImages[2].getWidth(), this.iconImages[2].getHeight(), 2, x + width, y + height, 40);
      // Tile counts round down and add one, so the tiles cover the span and the clips below trim
      // the overflow; a 104 px span with 16 px tiles gives 104 / 16 + 1 = 7 tiles, or 112 px.
      int columns = (width - (this.iconImages[0].getWidth() << 1)) / this.iconImages[3].getWidth() + 1;
      int rows = (height - (this.iconImages[1].getHeight() << 1)) / this.iconImages[0].getHeight() + 1;
      // The background is clipped 4 px in from the sides and 3 px from top and bottom so it stays
      // inside the frame.
      graphics.setClip(x + 4, y + 3, width - 8, height - 6);

      int column;
      int row;
      for(column = 0; column < columns; ++column) {
         for(row = 0; row < rows; ++row) {
            graphics.drawImage(this.islandImages[background], x + column * this.islandImages[background].getWidth(), y + row * this.islandImages[background].getHeight(), 20);
         }
      }

      graphics.setClip(x, y, width - this.iconImages[0].getWidth(), height);

      for(column = 0; column < columns; ++column) {
         graphics.drawImage(this.iconImages[3], x + this.iconImages[0].getWidth() + column * this.iconImages[3].getWidth(), y, 20);
         graphics.drawImage(this.iconImages[4], x + this.iconImages[0].getWidth() + column * this.iconImages[4].getWidth(), y + height, 36);
      }

      graphics.setClip(x, y, width, height - this.iconImages[1].getHeight());

      for(row = 0; row < rows; ++row) {
         graphics.drawImage(this.iconImages[0], x, y + this.iconImages[1].getHeight() + row * this.iconImages[0].getHeight(), 20);
         graphics.drawImage(this.iconImages[0], x + width, y + this.iconImages[1].getHeight() + row * this.iconImages[0].getHeight(), 24);
      }

      // The clip ends at the full 320 by 240 screen, and paint relies on that after each box.
      graphics.setClip(0, 0, 320, 240);
   }
}
