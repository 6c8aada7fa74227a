/*
 * Runs an NPC task board with a main tab and a side tab. open stores the NPC, takes its offered or
 * hand-in tasks by mode, fills the list, counts the entries and blocks in update. update is a
 * frame loop over a small state machine: state 0 browses tabs, rows and detail text, state 1 asks
 * to accept, and state 2 asks to submit. paint draws the matching view. updateState moves from
 * browsing to a prompt, countTasks sets count for the current tab, and refreshDetail fills the
 * message box. onEnter must run before open, and onExit releases the widgets.
 */
package app.merchant;

import app.ui.FontUtil;
import app.ui.ItemList;
import app.ui.MessageBox;
import app.ui.Panel;
import app.ui.UiRenderer;
import game.BaseScreen;
import game.sprite.Sprite;
import javax.microedition.lcdui.Graphics;
import main.GameCanvas;
import main.GameEngine;
import main.NpcInfo;
import task.Task;

public final class TaskScreen extends BaseScreen {

    private Panel messageBox;
    private ItemList taskList;
    private Sprite[] tabs;
    private Task[] tasks;
    /**
     * Highlighted task index. Key wrap-around keeps it between 0 and count−1. On the main tab
     * count is at most 1, so it stays 0 there.
     */
    private byte selectedIndex;
    /**
     * While this is true, the confirm input goes to updateState instead of opening the detail.
     */
    private boolean showDetail;
    /**
     * Set by countTasks. It is 0 or 1 on the main tab, and on the side tab it is the number of
     * list entries before the first null.
     */
    private byte count;
    private MessageBox dialog;
    /**
     * Set by open: 0 reads the NPC's offered tasks, 1 reads the tasks to hand in.
     */
    private byte mode;
    /**
     * 0 is browsing, 1 is the accept prompt, 2 is the submit prompt. update reads it for input and
     * paint reads it for drawing.
     */
    private byte state;
    /**
     * 0 is the main tab and 1 is the side tab. Key cycling wraps between the two.
     */
    private byte tab;
    private NpcInfo npc;

    public TaskScreen(GameCanvas canvas) {
        super(canvas);
        this.mode = 0;
        this.state = 0;
        this.tab = 0;
        this.selectedIndex = 0;
        this.count = 0;
    }

    public final void onEnter() {
        super.onEnter();
        this.messageBox = new Panel(90, 162, 140, 35);
        this.messageBox.setAlignment(4, 16);
        this.messageBox.setText("");
        // The message box line length is its 140-pixel width divided by the character width. For
        // example, a width of 10 gives 14 characters.
        this.messageBox.setLineMetrics((byte) (140 / FontUtil.charWidth), FontUtil.lineHeight);
        this.taskList = new ItemList(86, 82, 138, 76);
        this.taskList.setPaintMode((byte) 3);
        this.taskList.setVisibleRows((byte) 3, 16777215);
        this.taskList.setSelectedIndex((byte) 0);
        // The list starts out with the player's side tasks. open then replaces these entries with
        // the NPC's tasks.
        this.taskList.setEntries(this.app.context.getPlayer().getSideTasks());
        this.tabs = new Sprite[2];
        this.tabs[0] = UiRenderer.findLabelItem("\u4e3b\u7ebf\u4efb\u52a1");
        this.tabs[1] = UiRenderer.findLabelItem("\u652f\u7ebf\u4efb\u52a1");
        // The modal dialog uses the same rectangle as the task list.
        this.dialog = new MessageBox(86, 82, 138, 76);
    }

    public final void onExit() {
        super.onExit();
        this.messageBox.release();
        this.messageBox = null;
        this.taskList.release();
        this.taskList = null;
        for (int i = 0; i < this.tabs.length; ++i) {
            this.tabs[i] = null;
        }

        this.tabs = null;
        if (this.tasks != null) {
            for (int i = 0; i < this.tasks.length; ++i) {
                this.tasks[i] = null;
            }
        }

        this.tasks = null;
        this.dialog.release();
        this.dialog = null;
    }

    /**
     * Blocks in its own frame loop until the player leaves the list or an accept or submit
     * finishes. pause/resume bracket the whole loop.
     */
    public final void update() {
        this.app.context.pause();

        boolean running = true;
        while (running) {
            int frame = this.beginFrame();
            this.app.updateInput();
            switch (this.state) {
                case 0:
                    // On the main tab, the single header row is the only row touch target. Tapping
                    // it again while its detail is open acts as confirm, through updateState.
                    if (this.tab == 0) {
                        if (this.touchAInRect(86, 76, 138, FontUtil.lineHeight + 4)) {
                            if (this.selectedIndex == 0 && this.showDetail) {
                                this.updateState();
                            }

                            this.selectedIndex = 0;
                            if (this.count > 0) {
                                this.showDetail = true;
                                this.refreshDetail();
                            }

                            this.taskList.setSelectedIndex(this.selectedIndex);
                        }
                    } else if (this.dragDownAmount(72, 16, 176, 208) != 0) {
                        this.taskList.setScrollOffset(this.taskList.getScrollOffset() - 1);
                    } else if (this.dragUpAmount(72, 16, 176, 208) != 0) {
                        this.taskList.setScrollOffset(this.taskList.getScrollOffset() + 1);
                    } else {
                        // Only visible rows are hit-tested, using the smaller of the item count
                        // and the visible row count. For example, 5 items with 3 visible rows
                        // tests rows 0–2.
                        int visible;
                        if (this.taskList.getItemCount() > this.taskList.getVisibleRows()) {
                            visible = this.taskList.getVisibleRows();
                        } else {
                            visible = this.taskList.getItemCount();
                        }

                        for (int row = 0; row < visible; ++row) {
                            // Each row's rectangle starts row × rowHeight below the list top and
                            // is shifted up by half the gap between the row height and the font
                            // height. A tap counts only if a task exists at scrollOffset + row.
                            if (this.touchAInRect(this.taskList.getX(), this.taskList.getY()
                                    + row * this.taskList.getRowHeight()
                                    - (this.taskList.getRowHeight() - this.graphics.getFont().getHeight()) / 2,
                            this.taskList.getWidth(), this.taskList.getRowHeight())
                                    && this.taskList.getEntry(this.taskList.getScrollOffset() + row) != null) {
                                // Tapping the row that is already selected, while its detail is
                                // shown, acts as confirm.
                                if (this.selectedIndex == this.taskList.getScrollOffset() + row
                                        && this.showDetail) {
                                    this.updateState();
                                }

                                this.selectedIndex = (byte) (this.taskList.getScrollOffset() + row);
                                if (this.count > 0) {
                                    this.showDetail = true;
                                    this.refreshDetail();
                                }

                                this.taskList.setSelectedIndex(this.selectedIndex);
                            }
                        }
                    }

                    // Without the detail, confirm opens it (only if count > 0), back leaves the
                    // loop, and two keys cycle the tab with wrap-around and then recount.
                    if (!this.showDetail) {
                        if (GameCanvas.isKeyPressed(262657)) {
                            if (this.count > 0) {
                                this.showDetail = true;
                                this.refreshDetail();
                            }
                        } else if (GameCanvas.isKeyPressed(2) || this.isBottomRightTapped()) {
                            // With showDetail false, refreshDetail clears the message box before
                            // the loop ends.
                            this.refreshDetail();
                            running = false;
                        } else if (GameCanvas.isKeyPressed(65792)) {
                            --this.tab;
                            if (this.tab < 0) {
                                this.tab = 1;
                            }

                            this.countTasks();
                        } else if (GameCanvas.isKeyPressed(132096)) {
                            ++this.tab;
                            if (this.tab > 1) {
                                this.tab = 0;
                            }

                            this.countTasks();
                        }
                    } else {
                        // With the detail open, confirm or a bottom-left tap tries a prompt, and
                        // back or bottom-right hides the detail. Two keys move the selection with
                        // wrap-around: with count 3, moving up from index 0 gives 2.
                        this.messageBox.update();
                        if (GameCanvas.isKeyPressed(262657) || this.isBottomLeftTapped()) {
                            this.updateState();
                        } else if (!GameCanvas.isKeyPressed(2) && !this.isBottomRightTapped()) {
                            if (GameCanvas.isKeyPressed(16448)) {
                                --this.selectedIndex;
                                if (this.selectedIndex < 0) {
                                    this.selectedIndex = (byte) (this.count - 1);
                                }

                                this.refreshDetail();
                            } else if (GameCanvas.isKeyPressed(36864)) {
                                ++this.selectedIndex;
                                if (this.selectedIndex > this.count - 1) {
                                    this.selectedIndex = 0;
                                }

                                this.refreshDetail();
                            }
                        } else {
                            this.showDetail = false;
                            this.refreshDetail();
                        }
                    }
                    break;
                case 1:
                    // A tap in the rectangle at (104,142) counts as confirm, and a tap in the one
                    // at (184,142) counts as cancel.
                    if (GameCanvas.isKeyPressed(262657) || this.isBottomLeftTapped()
                            || this.touchAInRect(104, 142, 40, 20)) {
                        // Special tasks ignore the confirm action entirely, and the prompt stays
                        // open. On the main tab the task is the main-line one (getMainTask), not tasks[selectedIndex].
                        if ((this.tab == 0 ? this.app.context.getPlayer().getMainTask() : this.tasks[this.selectedIndex]).isSpecial()) {
                            break;
                        }

                        if (!this.app.context.getPlayer()
                                .acceptSideTask((this.tab == 0 ? this.app.context.getPlayer().getMainTask() : this.tasks[this.selectedIndex]).getTaskId())) {
                            // "任务栏已满！"
                            this.dialog.setText("\u4efb\u52a1\u680f\u5df2\u6ee1\uff01");

                            // This nested modal loop paints the board under the dialog. It exits
                            // only on confirm after the dialog reports finished, so the whole
                            // message is shown first.
                            boolean waiting = true;
                            while (waiting) {
                                this.app.updateInput();
                                int dialogFrame = this.beginFrame();
                                if (GameCanvas.isKeyPressed(262657) && this.dialog.isFinished()) {
                                    waiting = false;
                                }

                                this.paint(this.graphics);
                                this.dialog.update(dialogFrame);
                                this.dialog.paint(this.graphics);
                                this.endFrame();
                            }

                            // Drops pending input after the modal dialog, before the view is
                            // rebuilt.
                            GameCanvas.flushInput();
                            this.prepareView();
                            break;
                        }

                        // A successful accept closes the screen; acceptSideTask above has
                        // performed the accept.
                        this.state = 0;
                        running = false;
                    } else if (!GameCanvas.isKeyPressed(2) && !this.isBottomRightTapped()
                            && !this.touchAInRect(184, 142, 40, 20)) {
                        break;
                    }

                    this.state = 0;
                    break;
                case 2:
                    if (GameCanvas.isKeyPressed(262657) || this.isBottomLeftTapped()
                            || this.touchAInRect(104, 142, 40, 20)) {
                        // Submitting on the main tab calls completeSpecial. The side tab acts only on
                        // the selected task.
                        if (this.tab == 0) {
                            this.app.context.getPlayer().completeSpecial();
                            this.state = 0;
                            running = false;
                            break;
                        }

                        // On the side tab, submitting removes the selected task from the player by
                        // its id and ends the loop.
                        this.app.context.getPlayer()
                                .removeTask(this.tasks[this.selectedIndex].getTaskId());
                        this.state = 0;
                        running = false;
                        break;
                    }

                    // Cancel returns to browsing without acting on the task.
                    if (GameCanvas.isKeyPressed(2) || this.isBottomRightTapped()
                            || this.touchAInRect(184, 142, 40, 20)) {
                        this.state = 0;
                    }
                    break;
                default:
                    break;
            }

            // Each running frame draws the world first, then this screen's renderer layer and
            // panel on top.
            if (running) {
                WorldScreen.getInstance().render();
                this.setLayer(frame);
                this.drawRenderer();
                this.paint(this.graphics);
                this.endFrame();
            }
        }

        this.prepareView();
        this.app.context.resume();
    }

    /**
     * Entry point for an NPC. mode 0 lists the tasks it offers and mode 1 those handed in to it; any
     * other value keeps the previous array. This call blocks in update(), and afterwards it resets
     * the per-visit fields so the next visit starts on the first tab.
     */
    public final void open(NpcInfo npc, byte mode) {
        this.npc = npc;
        this.mode = mode;
        // The NPC is bound to the player before its task arrays are read.
        this.npc.bindPlayer(this.app.context.getPlayer());
        if (this.mode == 0) {
            this.tasks = this.npc.getOfferedTasks();
        } else if (this.mode == 1) {
            this.tasks = this.npc.getTasksToHandIn();
        }

        // The list and the tasks array hold the same array from here on. refreshDetail and
        // updateState depend on this, since they index both with selectedIndex.
        this.taskList.setEntries(this.tasks);
        this.countTasks();
        this.update();
        this.npc = null;
        this.tab = 0;
        this.selectedIndex = 0;
        this.showDetail = false;
        this.count = 0;
    }

    /**
     * State 0 draws only the board. States 1 and 2 add a prompt naming the task, and any other
     * state draws nothing.
     */
    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 0:
                this.drawContent(graphics);
                break;
            // "是否接受任务"
            case 1:
                this.drawContent(graphics);
                this.drawConfirm(graphics, "\u662f\u5426\u63a5\u53d7\u4efb\u52a1");
                break;
            // "是否提交任务"
            case 2:
                this.drawContent(graphics);
                this.drawConfirm(graphics, "\u662f\u5426\u63d0\u4ea4\u4efb\u52a1");
        }

    }

    /**
     * Picks the prompt from the task's state: 2 goes to submit, 0 goes to accept, and any other
     * value leaves browsing unchanged. On the main tab it checks the player's main task only when
     * hasNpcTasks holds for this NPC. On the side tab it acts only on an opened task.
     */
    private void updateState() {
        if (this.tab == 0) {
            if (WorldScreen.getInstance().getPlayer().hasNpcTasks(this.npc)) {
                Task task = WorldScreen.getInstance().getPlayer().getMainTask();
                if (task.getState() == 2) {
                    this.state = 2;
                    return;
                }

                if (task.getState() == 0) {
                    this.state = 1;
                }
            }
        } else if (this.tab == 1 && this.tasks[this.selectedIndex].isOpened()) {
            if (this.tasks[this.selectedIndex].getState() == 2) {
                this.state = 2;
                return;
            }

            if (this.tasks[this.selectedIndex].getState() == 0) {
                this.state = 1;
            }
        }

    }

    /**
     * The side-tab count stops at the first null entry. For example, entries A, B, null, C give 2.
     */
    private void countTasks() {
        if (this.tab == 0) {
            if (WorldScreen.getInstance().getPlayer().hasNpcTasks(this.npc)) {
                this.count = 1;
            } else {
                this.count = 0;
            }
        } else {
            byte total = 0;

            for (int i = 0; i < this.taskList.getItemCount()
                    && this.taskList.getEntry(i) != null; ++i) {
                ++total;
            }

            this.count = total;
        }

    }

    /**
     * Draws the frame, tab labels, scroll bar, the current tab's content, the optional detail and
     * the buttons. Taps on a tab label are also handled here, switching the tab and recounting as
     * the label is drawn.
     */
    private void drawContent(Graphics graphics) {
        UiRenderer.drawDialogFrame(graphics);

        String status;
        boolean selected;
        for (int i = 0; i < 2; ++i) {
            selected = false;
            if (this.tab == i) {
                selected = true;
            }

            // The two labels sit at x = 101 and x = 161, 60 pixels apart.
            UiRenderer.drawLabelBox(graphics, (byte) 1, (byte) 0, 58, 101 + i * 60, 52, selected,
                    this.tabs[i], 1);
            if (this.touchAInRect(101 + i * 60, 52, 57, 14)) {
                this.tab = (byte) i;
                this.countTasks();
            }
        }

        UiRenderer.drawScrollBar(graphics, 224, 72, 82, this.selectedIndex, this.count);
        String title = "";
        if (this.tab == 0) {
            // The main-tab row appears only when hasNpcTasks holds. The status stays empty for any
            // state other than 1 or 2.
            if (WorldScreen.getInstance().getPlayer().hasNpcTasks(this.npc)) {
                status = "";
                Task task;
                if ((task = this.app.context.getPlayer().getMainTask()) != null) {
                    title = task.getTitle();
                    if (task.getState() == 1) {
                        // "进行中"
                        status = "\u8fdb\u884c\u4e2d";
                    } else if (task.getState() == 2) {
                        // "已完成"
                        status = "\u5df2\u5b8c\u6210";
                    }
                }

                UiRenderer.drawScrollingPair(graphics, (byte) 1, (byte) 0, 138, 86, 76, this.showDetail,
                        title, status, 16777215);
            }
        } else {
            // The list gets focus and the selection only while the detail is shown.
            if (this.showDetail) {
                this.taskList.setSelectedIndex(this.selectedIndex);
                this.taskList.setFocused(true);
            } else {
                this.taskList.setFocused(false);
            }

            this.taskList.paint(graphics);
        }

        if (this.showDetail) {
            this.messageBox.paint(graphics);
        }

        UiRenderer.drawConfirmButtons(graphics, 1, 240, 318, UiRenderer.colorButtonLabels);
        // The clip is reset to the full 320×240 screen for whatever is drawn next.
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * The text is the selected task's description. It is empty when the detail is hidden, when no
     * main task applies, or when the side entry is missing or not opened. The box and UiRenderer's
     * scroll are then reset.
     */
    private void refreshDetail() {
        String text = "";
        if (this.showDetail) {
            if (this.tab == 0) {
                if (WorldScreen.getInstance().getPlayer().hasNpcTasks(this.npc)) {
                    Task task;
                    if ((task = this.app.context.getPlayer().getMainTask()) != null) {
                        text = task.describe();
                    } else {
                        text = "";
                    }
                }
            } else {
                if (this.taskList.getEntry(this.selectedIndex) != null
                        && this.tasks[this.selectedIndex].isOpened()) {
                    text = this.taskList.getEntry(this.selectedIndex).describe();
                } else {
                    text = "";
                }
            }
        }

        this.messageBox.setText(text);
        this.messageBox.reset();
        UiRenderer.resetScroll();
    }

    private void drawConfirm(Graphics graphics, String prompt) {
        graphics.setClip(0, 0, 320, 240);
        UiRenderer.drawHorizontalBar(graphics, 100, 60, 120);
        UiRenderer.drawConfirmButtons(graphics, 104, 162, 112, UiRenderer.colorButtonLabels);
        String title;
        if (this.tab == 0) {
            title = this.app.context.getPlayer().getMainTask().getTitle();
        } else {
            Task task = this.taskList.getEntry(this.selectedIndex);
            title = task.getTitle();
        }

        // The prompt reads as the prompt text, then the task title in angle brackets, then a
        // full-width question mark. It is wrapped in a 114-pixel column at (103,70).
        GameCanvas.drawWrappedText(graphics,
                (new StringBuffer()).append(prompt).append("<").append(title).append(">？").toString(),
                103, 70, 114, FontUtil.lineHeight, 1, true);
    }
}
