/*
 * Shows a blocking pick-one menu of up to five labels over the world view and returns the chosen
 * row index, or 100 when the player cancels or no label is usable. onEnter must run before show,
 * because it allocates the label array and the ItemList that show fills and update draws; onExit
 * releases both. show packs the usable options into labels, sizes the list to their count and
 * calls update. update calls app.context.pause(), handles touch and key input frame by frame, and
 * resumes the context once a row is confirmed or the menu is cancelled.
 */
package app.merchant;

import app.ui.FontUtil;
import app.ui.ItemList;
import app.ui.UiRenderer;
import game.BaseScreen;

import javax.microedition.lcdui.Graphics;

import main.GameCanvas;

public final class ChoiceScreen extends BaseScreen {
    /**
     * List widget that draws the labels and highlights the selected row; it is created in onEnter
     * and released in onExit.
     */
    private ItemList menu;

    /**
     * Number of usable labels gathered by show; touch and key handling only consider rows 0 to
     * count-1.
     */
    private byte count;

    /**
     * Highlighted row, kept within 0 to count-1 by the wrapping in update.
     */
    private byte selected;

    /**
     * Value show returns: a row index on confirm, or 100 on cancel or when there is nothing to
     * show.
     */
    private int result;

    /**
     * Packed option labels; only the first count entries belong to the current call, and later
     * ones may still hold older text.
     */
    private String[] labels;

    public ChoiceScreen(GameCanvas canvas) {
        super(canvas);
        this.count = 0;
        this.selected = 0;
    }

    public final void onEnter() {
        super.onEnter();
        this.count = 0;
        final int lineHeight = FontUtil.lineHeight;
        this.labels = new String[5];
        int i = 0;
        while (i < 5) {
            this.labels[i] = "";
            ++i;
        }
        // Starting layout for five rows centred on x = 160: the left edge is three character
        // widths left of centre and the width is six character widths. show replaces it with a
        // layout sized to the real count.
        this.menu = new ItemList(160 - 3 * FontUtil.charWidth, 120 - 5 * lineHeight / 2, 6 * FontUtil.charWidth, 5 * lineHeight);
        this.menu.setVisibleRows((byte) 5, 16777215);
        this.menu.setSelectedIndex((byte) 0);
    }

    /**
     * Drops the list and labels allocated in onEnter, so show must not run again until onEnter
     * has.
     */
    public final void onExit() {
        super.onExit();
        this.menu.release();
        this.menu = null;
        for (int i = 0; i < 5; ++i) {
            this.labels[i] = null;
        }
        this.labels = null;
    }

    public final void update() {
        // Paired with the resume at the end, which every exit path out of the frame loop reaches.
        app.context.pause();
        boolean running = true;
        frames:
        while (running) {
            final int beginFrame = this.beginFrame();
            app.updateInput();
            int row = 0;
            while (true) {
                if (row < this.count) {
                    final int x = this.menu.getX();
                    // The row top is moved up by half the gap between row height and font height,
                    // e.g. a row height of 20 and a font height of 16 put row 1 at getY() + 20 -
                    // 2.
                    final int y = this.menu.getY() + row * this.menu.getRowHeight() - (this.menu.getRowHeight() - this.graphics.getFont().getHeight()) / 2;
                    final int width = this.menu.getWidth();
                    final int rowHeight = this.menu.getRowHeight();
                    if (!this.touchAInRect(x, y, width, rowHeight)) {
                        ++row;
                        continue;
                    }
                    // A tap on a different row only moves the highlight, and the scan goes on to
                    // the later rows.
                    if (this.selected != row) {
                        this.selected = (byte) row;
                        this.menu.setSelectedIndex(this.selected);
                        ++row;
                        continue;
                    }
                    // Tapping the row that is already selected confirms it
                    running = false;
                    this.result = this.selected;
                    this.prepareView();
                }
                // Key 262657 or a tap on the bottom-left button confirms the highlighted row; key
                // 2 or the bottom-right button cancels with 100.
                if (!GameCanvas.isKeyPressed(262657) && !this.isBottomLeftTapped()) {
                    if (!GameCanvas.isKeyPressed(2) && !this.isBottomRightTapped()) {
                        if (GameCanvas.isKeyPressed(16448)) {
                            // Wraps upward: with count 3, selected 0 becomes -1 and is then set to
                            // 2.
                            --this.selected;
                            if (this.selected < 0) {
                                this.selected = (byte) (this.count - 1);
                            }
                            this.menu.setSelectedIndex(this.selected);
                        }
                        else if (GameCanvas.isKeyPressed(36864)) {
                            ++this.selected;
                            // Wraps downward: with count 3, selected 2 becomes 3 and is reset to
                            // 0.
                            if (this.selected >= this.count) {
                                this.selected = 0;
                            }
                            this.menu.setSelectedIndex(this.selected);
                        }
                        // The world is drawn first so the confirm buttons and the menu are painted
                        // on top of it.
                        WorldScreen.getInstance().render();
                        this.setLayer(beginFrame);
                        this.drawRenderer();
                        UiRenderer.drawConfirmButtons(this.graphics, 1, 240, 318, UiRenderer.colorButtonLabels);
                        this.menu.paint(this.graphics);
                        this.endFrame();
                        continue frames;
                    }
                    this.result = 100;
                    this.prepareView();
                    break;
                }
                this.result = this.selected;
                this.prepareView();
                break;
            }
            break;
        }
        this.prepareView();
        app.context.resume();
    }

    public final void paint(final Graphics graphics) {
    }

    /**
     * Options that are null, empty or "0" are dropped and the rest are packed to the front, so the
     * returned index counts only shown options: with ("Buy", null, "Sell"), picking "Sell" returns
     * 1.
     */
    public final int show(final String option1, final String option2, final String option3, final String option4, final String option5) {
        this.result = 100;
        this.count = 0;
        this.selected = 0;
        final String[] options = new String[5];
        options[0] = option1;
        options[1] = option2;
        options[2] = option3;
        options[3] = option4;
        options[4] = option5;
        int i = 0;
        while (i < 5) {
            if (options[i] != null && !options[i].equals("") && !options[i].equals("0")) {
                this.labels[this.count] = options[i];
                ++this.count;
            }
            ++i;
        }
        // With no usable option the menu is never shown and 100 is returned at once.
        if (this.count == 0) {
            return this.result;
        }
        final int rowHeight = FontUtil.lineHeight + 4;
        // The height is count rows of lineHeight + 4, centred on y = 120; e.g. a line height of 16
        // and three options give rows of 20 and a box from y 90 to 150.
        this.menu.resetLayout(160 - 3 * FontUtil.charWidth, 120 - rowHeight * this.count / 2, 6 * FontUtil.charWidth, rowHeight * this.count);
        this.menu.setVisibleRows(this.count, 16777215);
        this.menu.setLabels(this.labels);
        this.menu.setFocused(true);
        this.menu.setSelectedIndex(this.selected);
        this.update();
        return this.result;
    }
}
