/*
 * Runs one blocking tutorial step on top of another screen. It shows a hint message, then checks
 * the hero, the world menu, the mosaic screen or the merchant scene each frame until the player
 * does the action the step's mode asks for, or skips. show stores the screen to draw underneath,
 * the mode, the hint text and a hint image index, then calls update and returns whether the step
 * was completed. In update, each mode's check gives one outcome: keep waiting, replay the hint
 * through app.context.showMessage, or finish. onEnter must run first, because it loads the hint
 * images that waiting frames draw.
 */
package app.merchant;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.FontUtil;
import game.BaseScreen;
import main.GameCanvas;
import main.Hero;

public final class TutorialScreen extends BaseScreen {
    /**
     * Screen painted beneath every waiting frame and by paint; each show call sets it.
     */
    private BaseScreen subScreen;

    /**
     * Hint text, shown as a message and then drawn in the top strip, where it scrolls when wider
     * than 320 pixels.
     */
    private String text;

    /**
     * Selects which player action update waits for; values 0 to 19 have checks, and any other
     * value can only end by skipping.
     */
    private int mode;

    /**
     * Cleared whenever the hint replays or a step finishes; modes 9 and 13 also add each frame's
     * elapsed value to it.
     */
    private int timer;

    /**
     * Set when the step's action has been seen, in modes that then wait for a follow-up condition
     * before finishing; cleared when the step finishes.
     */
    private boolean done;

    /**
     * Result of show: set to true only when a mode's check reports completion.
     */
    private boolean finished;

    private Image[] teachImages;

    /**
     * Index into teachImages of the picture drawn mid-screen; only indexes 1 to length-1 are
     * drawn, so -1 and 0 show nothing.
     */
    private int imageIndex;

    /**
     * Flips between -1 and 1 on each drawn frame, so the image bobs by one pixel.
     */
    private int bobOffset;

    /**
     * Left x of the scrolling hint text; show does not reset it, so it carries over between calls.
     */
    private int scrollX;

    public TutorialScreen(GameCanvas canvas) {
        super(canvas);
        this.text = "";
        this.done = false;
        this.finished = false;
        this.imageIndex = -1;
        this.bobOffset = -1;
        this.scrollX = 0;
    }

    public final void onEnter() {
        super.onEnter();
        // Holds the eleven numbered hint pictures, 0.png to 10.png.
        this.teachImages = new Image[11];
        int i = 0;
        try {
            while (i < this.teachImages.length) {
                this.teachImages[i] = Image.createImage("/GameUIRes/teachNum/" + i + ".png");
                i++;
            }
        } catch (IOException e) {
            // Loading stops at the first image that cannot be read
        }
    }

    /**
     * Assumes onEnter ran; each slot is cleared before the array is dropped.
     */
    public final void onExit() {
        super.onExit();
        for (int i = 0; i < this.teachImages.length; i++) {
            this.teachImages[i] = null;
        }
        this.teachImages = null;
    }

    /**
     * Shows the hint once, then loops one frame at a time. The skip check runs before the mode
     * check, so a completion found in the same frame as a skip still sets finished to true.
     */
    public final void update() {
        boolean running = true;
        app.context.showMessage(this, this.text);
        while (running) {
            int beginFrame = this.beginFrame();
            app.updateInput();
            // Holding key 16, or tapping the strip from x 80 to 160 just above y 30, skips the
            // step; the mode check below still runs once in this frame.
            if (GameCanvas.isKeyHeld(16) || this.touchAInRect(80, 30 - FontUtil.lineHeight, 80, FontUtil.lineHeight)) {
                running = false;
                this.prepareView();
                this.finished = false;
            }
            // elapsed is whatever beginFrame returned for this frame; modes 9 and 13 add it into
            // timer.
            final int elapsed = beginFrame;
            final TutorialScreen tutorialScreen = this;
            final Hero hero = app.context.getPlayer();
            // 0: keep waiting, 1: show the hint again, 2: step completed
            int outcome = 0;
            // Each case sets outcome to 0 to wait, 1 to replay the hint (which also clears timer
            // and often forces the target screen back to the state the step expects), or 2 to
            // finish.
            switch (tutorialScreen.mode) {
                case 0: {
                    if (!tutorialScreen.done) {
                        // Mode 0 accepts key 65792 or a B touch in the area left of the hero, from
                        // its top edge down to y 240. For example, a hero centred at x 160 and 20
                        // wide gives x 0 to 150. The action only sets done, so changeState(0, 3,
                        // 20) and completion happen on the next frame.
                        if (GameCanvas.isKeyPressed(65792) || WorldScreen.getInstance().touchBInRect(0, hero.getScreenY() - hero.getHeight() / 2, hero.getScreenX() - hero.getWidth() / 2, 240 - (hero.getScreenY() - hero.getHeight() / 2))) {
                            tutorialScreen.done = true;
                            outcome = 0;
                        } else {
                            // Otherwise isKeyPressed(-1) or a tap anywhere on the screen replays
                            // the hint.
                            if (GameCanvas.isKeyPressed(-1) || tutorialScreen.isScreenTapped()) {
                                tutorialScreen.timer = 0;
                                outcome = 1;
                            } else {
                                outcome = 0;
                            }
                        }
                        break;
                    }
                    tutorialScreen.app.context.changeState(0, 3, 20);
                    tutorialScreen.done = false;
                    outcome = 2;
                    tutorialScreen.timer = 0;
                    break;
                }
                case 1: {
                    if (!tutorialScreen.done) {
                        // Mode 1 mirrors mode 0, using key 132096 and the area from the hero's
                        // right edge to x 320, and finishes through changeState(0, 4, 20).
                        if (GameCanvas.isKeyPressed(132096) || WorldScreen.getInstance().touchBInRect(hero.getScreenX() + hero.getWidth() / 2, hero.getScreenY() - hero.getHeight() / 2, 320 - (hero.getScreenX() + hero.getWidth() / 2), 240 - (hero.getScreenY() - hero.getHeight() / 2))) {
                            tutorialScreen.done = true;
                            outcome = 0;
                        } else {
                            if (GameCanvas.isKeyPressed(-1) || tutorialScreen.isScreenTapped()) {
                                tutorialScreen.timer = 0;
                                outcome = 1;
                            } else {
                                outcome = 0;
                            }
                        }
                        break;
                    }
                    tutorialScreen.app.context.changeState(0, 4, 20);
                    tutorialScreen.done = false;
                    outcome = 2;
                    tutorialScreen.timer = 0;
                    break;
                }
                case 2: {
                    if (!tutorialScreen.done) {
                        // Action 2 only marks the step done; completion then waits in the branch
                        // below until hero.airborne clears.
                        if (hero.getState() == 2) {
                            tutorialScreen.done = true;
                        }
                        // Keys 16448, 32 or 128, or an A touch above the hero's top edge, keep the
                        // step waiting, as does a frame with neither key -1 nor a tap; only other
                        // input replays the hint.
                        if (GameCanvas.isKeyPressed(16448) || GameCanvas.isKeyPressed(32) || GameCanvas.isKeyPressed(128) || WorldScreen.getInstance().touchAInRect(0, 0, 320, hero.getScreenY() - hero.getHeight() / 2) || (!GameCanvas.isKeyPressed(-1) && !tutorialScreen.isScreenTapped())) {
                            outcome = 0;
                        } else {
                            tutorialScreen.timer = 0;
                            outcome = 1;
                        }
                        break;
                    }
                    if (!hero.airborne) {
                        tutorialScreen.timer = 0;
                        tutorialScreen.done = false;
                        outcome = 2;
                    }
                    break;
                }
                case 3: {
                    if (!tutorialScreen.done) {
                        // Mode 3 works like mode 2 for hero state 3. Key 16448, or an A touch in
                        // the column straight above the hero, keeps it waiting.
                        if (hero.getState() == 3) {
                            tutorialScreen.done = true;
                        }
                        if (GameCanvas.isKeyPressed(16448) || WorldScreen.getInstance().touchAInRect(hero.getScreenX() - hero.getWidth() / 2, 0, hero.getWidth(), hero.getScreenY() - hero.getHeight() / 2) || (!GameCanvas.isKeyPressed(-1) && !tutorialScreen.isScreenTapped())) {
                            outcome = 0;
                        } else {
                            tutorialScreen.timer = 0;
                            outcome = 1;
                        }
                        break;
                    }
                    if (!hero.airborne) {
                        outcome = 2;
                        tutorialScreen.timer = 0;
                        tutorialScreen.done = false;
                    }
                    break;
                }
                case 4: {
                    if (!tutorialScreen.done) {
                        // Mode 4 sets done when the hero enters state 13. Key 262656, or a B touch
                        // on the hero's box, keeps it waiting.
                        if (hero.getState() == 13) {
                            tutorialScreen.done = true;
                        }
                        if (GameCanvas.isKeyPressed(262656) || WorldScreen.getInstance().touchBInRect(hero.getScreenX() - hero.getWidth() / 2, hero.getScreenY() - hero.getHeight() / 2, hero.getWidth(), hero.getHeight()) || (!GameCanvas.isKeyPressed(-1) && !tutorialScreen.isScreenTapped())) {
                            outcome = 0;
                        } else {
                            tutorialScreen.timer = 0;
                            outcome = 1;
                        }
                        break;
                    }
                    // Completion waits for the hero to leave state 13, so the step closes only
                    // after that state has ended.
                    if (hero.getState() != 13) {
                        outcome = 2;
                        tutorialScreen.timer = 0;
                        tutorialScreen.done = false;
                    }
                    break;
                }
                case 5: {
                    if (!tutorialScreen.done) {
                        // Mode 5 is mode 4 applied to hero state 17.
                        if (hero.getState() == 17) {
                            tutorialScreen.done = true;
                        }
                        if (GameCanvas.isKeyPressed(262656) || WorldScreen.getInstance().touchBInRect(hero.getScreenX() - hero.getWidth() / 2, hero.getScreenY() - hero.getHeight() / 2, hero.getWidth(), hero.getHeight()) || (!GameCanvas.isKeyPressed(-1) && !tutorialScreen.isScreenTapped())) {
                            outcome = 0;
                        } else {
                            tutorialScreen.timer = 0;
                            outcome = 1;
                        }
                        break;
                    }
                    if (hero.getState() != 17) {
                        outcome = 2;
                        tutorialScreen.timer = 0;
                        tutorialScreen.done = false;
                    }
                    break;
                }
                case 6: {
                    // Mode 6 finishes once the world menu screen is in mode 1. In any mode other
                    // than -1, or on key 2, the hint replays and the menu is forced back to -1.
                    if (WorldScreen.getInstance().getMenuScreen().mode == 1) {
                        outcome = 2;
                        tutorialScreen.timer = 0;
                        tutorialScreen.done = false;
                    } else {
                        if (WorldScreen.getInstance().getMenuScreen().mode != -1 || GameCanvas.isKeyPressed(2)) {
                            tutorialScreen.timer = 0;
                            outcome = 1;
                            WorldScreen.getInstance().getMenuScreen().setMode((byte) (-1));
                        } else {
                            outcome = 0;
                        }
                    }
                    break;
                }
                case 7: {
                    // Mode 7 has no done stage: key 262656, a bottom-left tap or a B touch on the
                    // hero finishes the step at once.
                    if (!GameCanvas.isKeyPressed(262656) && !tutorialScreen.isBottomLeftTapped() && !WorldScreen.getInstance().touchBInRect(hero.getScreenX() - hero.getWidth() / 2, hero.getScreenY() - hero.getHeight() / 2, hero.getWidth(), hero.getHeight())) {
                        if (GameCanvas.isKeyPressed(-1) || tutorialScreen.isScreenTapped()) {
                            tutorialScreen.timer = 0;
                            outcome = 1;
                        } else {
                            outcome = 0;
                        }
                        break;
                    }
                    outcome = 2;
                    tutorialScreen.timer = 0;
                    tutorialScreen.done = false;
                    break;
                }
                case 8: {
                    // Mode 8 finishes once skill slot 0 is filled. Leaving menu mode 1,
                    // cancelling, or touching the menu replays the hint, clears the touched flag
                    // and puts the menu back in mode 1.
                    if (WorldScreen.getInstance().getPlayer().getSkillSlot(0) != null) {
                        outcome = 2;
                        tutorialScreen.timer = 0;
                        tutorialScreen.done = false;
                    }
                    else if (WorldScreen.getInstance().getMenuScreen().mode != 1 || GameCanvas.isKeyPressed(2) || tutorialScreen.isBottomRightTapped() || WorldScreen.getInstance().getMenuScreen().touched) {
                        WorldScreen.getInstance().getMenuScreen().touched = false;
                        tutorialScreen.timer = 0;
                        outcome = 1;
                        WorldScreen.getInstance().getMenuScreen().setMode((byte) 1);
                    }
                    else {
                        outcome = 0;
                    }
                    break;
                }
                case 9: {
                    // Mode 9 adds elapsed to timer on every frame where key 2048 is held, slot 0
                    // fires or the hero is guarded, and finishes at 100 or more; with elapsed 40
                    // per frame that happens on the third such frame (40, 80, 120). Frames without
                    // the action neither add to timer nor clear it unless the hint replays.
                    if (GameCanvas.isKeyHeld(2048) || Hero.isSlotTriggered(0) || hero.guarded) {
                        tutorialScreen.timer += elapsed;
                        if (tutorialScreen.timer >= 100) {
                            outcome = 2;
                            tutorialScreen.timer = 0;
                        }
                    }
                    else if (GameCanvas.isKeyPressed(-1) || (tutorialScreen.isScreenTapped() && !Hero.isSlotTriggered(0) && !WorldScreen.getInstance().touchBInRect(hero.getScreenX() - hero.getWidth() / 2, hero.getScreenY() - hero.getHeight() / 2, hero.getWidth(), hero.getHeight()))) {
                        tutorialScreen.timer = 0;
                        outcome = 1;
                    } else {
                        outcome = 0;
                    }
                    break;
                }
                case 10: {
                    // Mode 10 is mode 6 for menu mode 2; a bottom-right tap also counts as a
                    // cancel that replays the hint.
                    if (WorldScreen.getInstance().getMenuScreen().mode == 2) {
                        outcome = 2;
                        tutorialScreen.timer = 0;
                        tutorialScreen.done = false;
                    }
                    else if (WorldScreen.getInstance().getMenuScreen().mode != -1 || GameCanvas.isKeyPressed(2) || tutorialScreen.isBottomRightTapped()) {
                        tutorialScreen.timer = 0;
                        outcome = 1;
                        WorldScreen.getInstance().getMenuScreen().setMode((byte) (-1));
                    }
                    else {
                        outcome = 0;
                    }
                    break;
                }
                case 11: {
                    // Mode 11 finishes when item 0 has a level above 0. It keeps waiting only
                    // while the menu stays in mode 2, nothing cancels, key 262656 is pressed only
                    // with the cursor at column 1, row 1, and any tap lands on slot 0. Anything
                    // else replays the hint and returns the menu to mode 2.
                    if (WorldScreen.getInstance().getPlayer().getItem(0).getLevel() > 0) {
                        tutorialScreen.timer = 0;
                        outcome = 2;
                        tutorialScreen.done = false;
                    }
                    else if (WorldScreen.getInstance().getMenuScreen().mode == 2 && !GameCanvas.isKeyPressed(2) && !tutorialScreen.isBottomRightTapped()
                            && (!GameCanvas.isKeyPressed(262656) || (WorldScreen.getInstance().getMenuScreen().getCursorCol() == 1 && WorldScreen.getInstance().getMenuScreen().getCursorRow() == 1))
                            && (!tutorialScreen.isScreenTapped() || WorldScreen.getInstance().getMenuScreen().isSlotHit(0))) {
                        outcome = 0;
                    }
                    else {
                        tutorialScreen.timer = 0;
                        outcome = 1;
                        WorldScreen.getInstance().getMenuScreen().setMode((byte) 2);
                        tutorialScreen.prepareView();
                    }
                    break;
                }
                case 12: {
                    // Mode 12 is mode 8 for skill slot 2, kept within menu mode 2.
                    if (WorldScreen.getInstance().getPlayer().getSkillSlot(2) != null) {
                        outcome = 2;
                        tutorialScreen.timer = 0;
                        tutorialScreen.done = false;
                    }
                    else if (WorldScreen.getInstance().getMenuScreen().mode != 2 || GameCanvas.isKeyPressed(2) || tutorialScreen.isBottomRightTapped()) {
                        WorldScreen.getInstance().getMenuScreen().touched = false;
                        tutorialScreen.timer = 0;
                        outcome = 1;
                        WorldScreen.getInstance().getMenuScreen().setMode((byte) 2);
                    }
                    else {
                        outcome = 0;
                    }
                    break;
                }
                case 13: {
                    if (!tutorialScreen.done) {
                        // Mode 13 sets done on key 4 or when slot 2 fires. It then adds elapsed
                        // into timer and finishes at 1000 or more, so the step ends a fixed amount
                        // of elapsed time after the action.
                        if (GameCanvas.isKeyPressed(4) || Hero.isSlotTriggered(2)) {
                            tutorialScreen.done = true;
                        }
                        else if (GameCanvas.isKeyPressed(-1) || (tutorialScreen.isScreenTapped() && !WorldScreen.getInstance().touchBInRect(hero.getScreenX() - hero.getWidth() / 2, hero.getScreenY() - hero.getHeight() / 2, hero.getWidth(), hero.getHeight()))) {
                            tutorialScreen.timer = 0;
                            outcome = 1;
                        } else {
                            outcome = 0;
                        }
                        break;
                    }
                    tutorialScreen.timer += elapsed;
                    if (tutorialScreen.timer >= 1000) {
                        tutorialScreen.done = false;
                        outcome = 2;
                        tutorialScreen.timer = 0;
                    }
                    break;
                }
                case 14: {
                    // Mode 14 finishes when the mosaic screen is in state 1. Any state other than
                    // 0, or a cancel, replays the hint and resets the screen to state 0.
                    if (WorldScreen.getInstance().getMosaicScreen().getState() == 1) {
                        outcome = 2;
                        tutorialScreen.timer = 0;
                        tutorialScreen.done = false;
                    }
                    else if (WorldScreen.getInstance().getMosaicScreen().getState() != 0 || GameCanvas.isKeyPressed(2) || tutorialScreen.isBottomRightTapped()) {
                        tutorialScreen.timer = 0;
                        outcome = 1;
                        WorldScreen.getInstance().getMosaicScreen().setState((byte) 0);
                    }
                    else {
                        outcome = 0;
                    }
                    break;
                }
                case 15: {
                    // Mode 15 finishes when the mosaic inventory has item id 0. Waiting needs
                    // state 1 and no cancel; otherwise the hint replays and state 1 is restored.
                    if (WorldScreen.getInstance().getMosaicScreen().getInventory() != null && WorldScreen.getInstance().getMosaicScreen().getInventory().getId() == 0) {
                        outcome = 2;
                        tutorialScreen.timer = 0;
                        tutorialScreen.done = false;
                    }
                    else if (WorldScreen.getInstance().getMosaicScreen().getState() == 1 && !GameCanvas.isKeyPressed(2) && !tutorialScreen.isBottomRightTapped()) {
                        outcome = 0;
                    }
                    else {
                        tutorialScreen.timer = 0;
                        outcome = 1;
                        WorldScreen.getInstance().getMosaicScreen().setState((byte) 1);
                    }
                    break;
                }
                case 16: {
                    // The step completes once the inlay is done: the inlay back at its slots (state 1)
                    // with a gem in the chosen one. Confirming in state 0 reopens state 2 and replays the hint.
                    if (WorldScreen.getInstance().getMosaicScreen().getInventory() != null && WorldScreen.getInstance().getMosaicScreen().getState() == 1 && WorldScreen.getInstance().getMosaicScreen().selectedItem() != null) {
                        outcome = 2;
                        tutorialScreen.timer = 0;
                        tutorialScreen.done = false;
                    }
                    else if ((!GameCanvas.isKeyHeld(262656) && !tutorialScreen.isBottomLeftTapped() && !tutorialScreen.touchAInRect(104, 142, 40, 20)) || WorldScreen.getInstance().getMosaicScreen().getState() != 0) {
                        if (GameCanvas.isKeyPressed(2) || tutorialScreen.isBottomRightTapped() || tutorialScreen.touchAInRect(184, 142, 40, 20)) {
                            tutorialScreen.timer = 0;
                            outcome = 1;
                            WorldScreen.getInstance().getMosaicScreen().setState((byte) 2);
                            tutorialScreen.prepareView();
                        }
                        else {
                            outcome = 0;
                        }
                    }
                    else {
                        tutorialScreen.timer = 0;
                        outcome = 1;
                        WorldScreen.getInstance().getMosaicScreen().setState((byte) 2);
                        tutorialScreen.prepareView();
                    }
                    break;
                }
                case 17: {
                    // Mode 17 finishes when the merchant scene's category is the shop WorldScreen
                    // is showing. There is no else branch, so frames that match neither test keep
                    // outcome 0 and wait.
                    if (WorldScreen.getInstance().getMerchantScene().getCategory() != null && WorldScreen.getInstance().getMerchantScene().getCategory() == WorldScreen.getInstance().getShownShop()) {
                        outcome = 2;
                        tutorialScreen.timer = 0;
                        tutorialScreen.done = false;
                    }
                    else if (WorldScreen.getInstance().getMerchantScene().mode != 0 && WorldScreen.getInstance().getMerchantScene().getCategory() != WorldScreen.getInstance().getShownShop() || GameCanvas.isKeyPressed(2) || tutorialScreen.isBottomRightTapped()) {
                        tutorialScreen.timer = 0;
                        outcome = 1;
                        WorldScreen.getInstance().getMerchantScene().setMode((byte) 0);
                        tutorialScreen.prepareView();
                    }
                    break;
                }
                case 18: {
                    // Mode 18 finishes when the merchant scene reaches mode 2; a cancel replays
                    // the hint and sets mode 1.
                    if (WorldScreen.getInstance().getMerchantScene().mode == 2) {
                        outcome = 2;
                        tutorialScreen.timer = 0;
                        tutorialScreen.done = false;
                        tutorialScreen.prepareView();
                    }
                    else if (!GameCanvas.isKeyPressed(2) && !tutorialScreen.isBottomRightTapped()) {
                        outcome = 0;
                    } else {
                        tutorialScreen.timer = 0;
                        outcome = 1;
                        WorldScreen.getInstance().getMerchantScene().setMode((byte) 1);
                        tutorialScreen.prepareView();
                    }
                    break;
                }
                case 19: {
                    // Mode 19 finishes when item id 54 is selected while the scene is in mode 1; a
                    // cancel replays the hint and sets mode 2.
                    if (WorldScreen.getInstance().getMerchantScene().getSelectedItem() != null && WorldScreen.getInstance().getMerchantScene().getSelectedItem().getId() == 54 && WorldScreen.getInstance().getMerchantScene().mode == 1) {
                        outcome = 2;
                        tutorialScreen.timer = 0;
                        tutorialScreen.done = false;
                    }
                    else if (!GameCanvas.isKeyPressed(2) && !tutorialScreen.isBottomRightTapped()) {
                        outcome = 0;
                    } else {
                        tutorialScreen.timer = 0;
                        outcome = 1;
                        WorldScreen.getInstance().getMerchantScene().setMode((byte) 2);
                        tutorialScreen.prepareView();
                    }
                    break;
                }
            }
            // A replay skips drawing and endFrame for this frame. The message is shown between two
            // prepareView calls, and the loop restarts with a new beginFrame.
            if (outcome == 1) {
                this.prepareView();
                app.context.showMessage(this, this.text);
                this.prepareView();
                continue;
            }
            if (outcome != 2) {
                // A skip cleared running in this frame, so drawing is left out, but endFrame still
                // closes the frame.
                if (running) {
                    final TutorialScreen screen = this;
                    // The underlying screen is painted first, so the image and the text strips go
                    // on top of it.
                    screen.subScreen.paintLayer(screen.graphics, beginFrame);
                    final Graphics graphics = screen.graphics;
                    // Anchor 3 is HCENTER | VCENTER, so the image is centred on (160, 120),
                    // alternating between y 121 and 119 as bobOffset flips.
                    if (screen.imageIndex > 0 && screen.imageIndex < screen.teachImages.length) {
                        screen.bobOffset = -screen.bobOffset;
                        graphics.drawImage(screen.teachImages[screen.imageIndex], 160, 120 + screen.bobOffset, 3);
                    }
                    final int stringWidth = FontUtil.font.stringWidth(screen.text);
                    // Text wider than the 320-pixel strip moves left one pixel per drawn frame.
                    // Once it is fully off the left edge it restarts at x 318; e.g. a 400-pixel
                    // string restarts when scrollX passes -400.
                    if (stringWidth > 320) {
                        --screen.scrollX;
                        if (screen.scrollX < -stringWidth) {
                            screen.scrollX = 318;
                        }
                        graphics.setColor(0);
                        // A black band lineHeight + 2 tall goes behind the text, which is drawn in
                        // white with anchor 20 (TOP | LEFT) at y 30 - lineHeight.
                        graphics.fillRect(0, 30 - FontUtil.lineHeight - 2, 320, FontUtil.lineHeight + 2);
                        graphics.setColor(16777215);
                        graphics.drawString(screen.text, screen.scrollX, 30 - FontUtil.lineHeight, 20);
                    }
                    else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 30 - FontUtil.lineHeight - 2, 320, FontUtil.lineHeight + 2);
                        graphics.setColor(16777215);
                        graphics.drawString(screen.text, 0, 30 - FontUtil.lineHeight, 20);
                    }
                    graphics.setColor(0);
                    // Clears a second black band of the same height ending at y 30 - lineHeight,
                    // above the text line.
                    graphics.fillRect(0, 30 - (FontUtil.lineHeight << 1) - 2, 320, FontUtil.lineHeight + 2);
                    graphics.setColor(16777215);
                }
                this.endFrame();
            } else {
                // Outcome 2 leaves the loop like a skip, so the modal bracket below is closed too.
                this.finished = true;
                break;
            }
        }
        // Runs after both a skip and a completion.
        this.prepareView();
        app.context.resume();
    }

    /**
     * Painting is handed to the screen beneath the tutorial.
     */
    public final void paint(final Graphics graphics) {
        this.subScreen.paint(graphics);
    }

    /**
     * Modes 0 to 5 pick hint images 4, 6, 2, 2, 5 and 5, and mode 6 clears the image. Other modes
     * keep the index from the previous call. timer is cleared here, but done and scrollX carry
     * over.
     */
    public final boolean show(final BaseScreen subScreen, final int mode, final String text) {
        this.subScreen = subScreen;
        this.mode = mode;
        switch (this.mode) {
            case 0: {
                this.imageIndex = 4;
                break;
            }
            case 1: {
                this.imageIndex = 6;
                break;
            }
            case 2: {
                this.imageIndex = 2;
                break;
            }
            case 3: {
                this.imageIndex = 2;
                break;
            }
            case 4: {
                this.imageIndex = 5;
                break;
            }
            case 5: {
                this.imageIndex = 5;
                break;
            }
            case 6: {
                this.imageIndex = -1;
                break;
            }
        }
        this.timer = 0;
        this.text = text;
        // Blocks until the step finishes or is skipped; the returned flag is true only when
        // completion was reported.
        this.update();
        return this.finished;
    }
}
