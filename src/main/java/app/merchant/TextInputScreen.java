/*
 * Shows one text input box across the screen. onEnter creates and activates it, and showInput sets
 * its text and blocks in update. update hides the world overlay and runs frames until the box
 * reports done. It then removes the box and refreshes the overlay.
 */
package app.merchant;

import app.ui.FontUtil;
import app.ui.InputBox;
import game.BaseScreen;
import main.GameCanvas;

public final class TextInputScreen extends BaseScreen {

    private InputBox inputBox;

    public TextInputScreen(GameCanvas canvas) {
        super(canvas);
    }

    public final void onEnter() {
        super.onEnter();
        // The box starts two characters from the left edge and is four characters narrower than
        // the screen, so both margins are equal. For example, 8-pixel characters give x 16 and
        // width 288.
        this.inputBox = new InputBox(FontUtil.charWidth << 1, 320 - (FontUtil.charWidth << 2));
        this.inputBox.init();
        this.inputBox.open();
        this.inputBox.setText("");
        this.inputBox.activate();
    }

    public final void onExit() {
        super.onExit();
        this.inputBox.release();
        this.inputBox = null;
    }

    public final void update() {
        WorldScreen.getInstance().hideOverlay();
        this.renderer.add(this.inputBox);

        while (true) {
            int frame = this.beginFrame();
            this.app.updateInput();
            if (this.inputBox.isDone()) {
                this.prepareView();
                this.renderer.remove(this.inputBox);
                // prepareView runs on both sides of the removal, before the overlay is restored.
                this.prepareView();
                WorldScreen.getInstance().refreshOverlay();
                return;
            }

            this.setLayer(frame);
            this.drawRenderer();
            this.endFrame();
        }
    }

    public final void showInput(String text) {
        this.inputBox.setText(text);
        this.update();
    }
}
