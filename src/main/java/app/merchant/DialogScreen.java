/*
 * Shows a blocking dialog. onEnter builds a scroll list for the text and a counted item view that
 * carries a sprite sheet from the UI resources, and onExit releases both. showMessage loads a
 * header and content, turns context input off, and runs update. update loops frames, advancing the
 * text on a key press or a screen tap, and returns once the list reports it is done. onEnter must
 * run before showMessage or update, because both use the fields it creates.
 */
package app.merchant;

import app.ui.CountedItemScreen;
import app.ui.FontUtil;
import app.ui.ScrollList;
import game.BaseScreen;
import app.entity.Item;
import game.sprite.SpriteLoader;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import main.GameCanvas;

public final class DialogScreen extends BaseScreen {

    private ScrollList dialog;
    private CountedItemScreen spriteView;

    public DialogScreen(GameCanvas canvas) {
        super(canvas);
    }

    public final void onEnter() {
        super.onEnter();

        try {
            this.dialog = new ScrollList(0);
            this.dialog.init();
            this.dialog.setText("");
            // Each line holds the 320-pixel screen width divided by the character width, minus
            // four characters. For example, a character width of 8 gives 40 − 4 = 36 characters.
            this.dialog.setLineMetrics((byte) (320 / FontUtil.charWidth - 4), FontUtil.lineHeight);
            Item item;
            (item = new Item((byte) 0, true, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0,
                    (short) 0)).setSheet(SpriteLoader.loadSheet("/GameUIRes/1.sprite",
                    Image.createImage("/GameUIRes/1.png")));
            this.spriteView = new CountedItemScreen();
            this.spriteView.setContent(item);
            this.spriteView.setState(8, true);
            this.spriteView.count = 1;
        } catch (IOException e) {
        }
    }

    public final void onExit() {
        super.onExit();
        this.dialog.release();
        this.dialog = null;
        this.spriteView.release();
        this.spriteView = null;
    }

    public final void update() {
        // The view state and count are set again on every call, so each dialog starts from the
        // same sprite view.
        this.spriteView.setState(8, true);
        this.spriteView.count = 1;
        this.renderer.add(this.dialog);

        while (true) {
            int frame = this.beginFrame();
            this.app.updateInput();
            if (this.dialog.isOpen()) {
                if (GameCanvas.isKeyPressed(262657) || this.isScreenTapped()) {
                    // A press while text remains only advances it. The press after the list is
                    // done removes the list and returns, so the last page stays up until it is
                    // acknowledged.
                    if (this.dialog.isDone()) {
                        // prepareView runs on both sides of removing the list from the renderer.
                        this.prepareView();
                        this.renderer.remove(this.dialog);
                        this.prepareView();
                        return;
                    }

                    this.dialog.advance();
                }
            }

            this.app.context.prepareFrame();
            this.app.context.renderFrame(frame);
            if (this.dialog.isOpen()) {
                // The sprite view is painted over the rendered frame only while the dialog is
                // open.
                this.spriteView.paint(this.graphics);
            }

            this.endFrame();
        }

    }

    // 显示一段对话，直到对话结束才返回
    public final void showMessage(String header, String content) {
        this.dialog.clear();
        this.dialog.setMessage(header, content);
        // Context input stays off only while update blocks and is turned back on after it returns.
        this.app.context.inputEnabled = false;
        this.update();
        this.app.context.inputEnabled = true;
    }
}
