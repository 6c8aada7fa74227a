/*
 * Shows a scrollable text panel under a centred title, with confirm/cancel buttons drawn at the
 * bottom. onEnter builds the panel and sets its size from the font metrics; update adds the panel
 * to the renderer and runs a blocking frame loop until it is closed, then removes the panel again.
 */
package app.screens;

import app.ui.FontUtil;
import app.ui.Panel;
import app.ui.UiRenderer;
import game.BaseScreen;
import main.GameCanvas;

public final class AboutScene extends BaseScreen {
   private Panel textPanel;

   public AboutScene(GameCanvas canvas) {
      super(canvas);
   }

   /**
    * Either bottom soft area, or the key tested with 262659, ends the loop; keys 16448 and 36864
    * scroll the text.
    */
   public final void update() {
      this.renderer.add(this.textPanel);

      boolean running = true;
      while(running) {
         int elapsed = this.beginFrame();
         this.app.updateInput();
         if(GameCanvas.isKeyPressed(262659) || this.isBottomLeftTapped() || this.isBottomRightTapped()) {
            running = false;
         }

         if(GameCanvas.isKeyPressed(16448)) {
            this.textPanel.scrollUp();
         } else if(GameCanvas.isKeyPressed(36864)) {
            this.textPanel.scrollDown();
         }

         this.setLayer(elapsed);
         this.clearScreen();
         this.graphics.setColor(16777215);
         // Anchor 17 is TOP | HCENTER, so the title is centred on x 160 of the 320-pixel width.
         this.graphics.drawString("关于", 160, 5, 17);
         this.drawRenderer();
         UiRenderer.drawConfirmButtons(this.graphics, 1, 240, 318, UiRenderer.colorButtonLabels);
         this.endFrame();
      }

      this.prepareView();
      this.renderer.remove(this.textPanel);
   }

   public final void onEnter() {
      super.onEnter();
      String text = "^客服电话：010-55501234^";
      // The panel starts below the title row, with 15 more pixels of margin; its height leaves one
      // more line height free at the bottom.
      int top = FontUtil.lineHeight + 5 + 10;
      this.textPanel = new Panel(10, top, 300, 240 - top - FontUtil.lineHeight);
      this.textPanel.setAlignment(4, 16);
      this.textPanel.setText(text);
      // Characters per line are the panel width divided by the character width; for example, a
      // width of 12 gives 25.
      this.textPanel.setLineMetrics((byte)(300 / FontUtil.charWidth), FontUtil.lineHeight);
   }

   public final void onExit() {
      super.onExit();
      this.textPanel.release();
      this.textPanel = null;
   }
}
