/*
 * Shows a closing screen with a centred logo, a bottom-left image and three centred lines of text.
 * The loop runs until GameEngine.exitRequested is set. One soft input sets that flag, makes a
 * platform request and exits; the other exits directly. Any exception from the input branch also
 * exits. Errors while drawing are only printed, so the loop keeps running.
 */
package app.screens;

import app.ui.FontUtil;
import game.BaseScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import main.GameCanvas;
import main.GameEngine;
import main.MainMidlet;

public final class MoreGameScene extends BaseScreen {
   private Image logo;
   private Image moreGamesImage;
   private String[] lines;

   public MoreGameScene(GameCanvas canvas) {
      super(canvas);
   }

   public final void update() {
      while(!GameEngine.exitRequested) {
         this.beginFrame();
         this.app.updateInput();

         try {
            // Key 1 or a bottom-left tap takes the request path; key 2 or a bottom-right tap exits
            // without a request.
            if(!GameCanvas.isKeyPressed(1) && !this.isBottomLeftTapped()) {
               if(GameCanvas.isKeyPressed(2) || this.isBottomRightTapped()) {
                  MainMidlet.exit();
               }
            } else {
               GameEngine.exitRequested = true;
               ((MIDlet)MainMidlet.instance).platformRequest("http://g.10086.cn/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_MORE_GAMES_CONTENT_ID");
               MainMidlet.exit();
            }
         } catch (Exception e) {
            e.printStackTrace();
            MainMidlet.exit();
         }

         Graphics g = this.graphics;

         try {
            g.drawImage(this.logo, (320 - this.logo.getWidth()) / 2, (240 - this.logo.getHeight()) / 2, 20);
            // Anchor 36 is BOTTOM | LEFT, so the image rests on the bottom edge of the
            // 240-pixel-high screen.
            g.drawImage(this.moreGamesImage, 0, 240, 36);
            g.setClip(0, 0, 320, 240);
            g.setColor(16777215);

            for(int line = 0; line < this.lines.length; ++line) {
               // The three lines are centred as a block: with a 16-pixel font, the first line
               // starts at (240 - 48) >> 1 = 96; x is (320 - width) >> 1, because subtraction
               // binds tighter than shift.
               g.drawString(this.lines[line], 320 - FontUtil.font.stringWidth(this.lines[line]) >> 1, (240 - FontUtil.font.getHeight() * 3 >> 1) + FontUtil.font.getHeight() * line, 20);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.endFrame();
      }

      this.prepareView();
   }

   /**
    * When loading fails, the fields stay null; each frame's drawing then fails and is caught by
    * the try in update.
    */
   public final void onEnter() {
      super.onEnter();

      try {
         this.logo = Image.createImage("/LOGO/last.png");
         this.moreGamesImage = Image.createImage("/LOGO/moregame.png");
         this.lines = new String[]{"更多精彩游戏", "尽在游戏频道", "wap.games.example"};
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void onExit() {
      super.onExit();
      this.logo = null;
      this.moreGamesImage = null;
      this.lines = null;
   }
}
