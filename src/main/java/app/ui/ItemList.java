/*
 * Scrollable list control that paints up to visibleRows rows from one of four sources: task
 * entries, priced entity cells, icon sprites or text labels. Row height is the control height
 * divided by the visible row count, so it stays zero until setVisibleRows is given a positive
 * count. scrollOffset and selectedIndex are shared by all sources. setSelectedIndex and
 * getItemCount take their count from the first non-null array in the order labels, icons, cells,
 * entries, while paint walks each non-null source in turn. release clears every array so the
 * control can be dropped.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import app.merchant.WorldScreen;
import item.ArmorItem;
import item.Entity;
import item.MerchantCategory;
import task.Task;

public final class ItemList extends Sprite {
    
    /** 每行高度 */
    private int rowHeight;
    /** 总高度 */
    private int totalHeight;
    
    /** 可见行数 */
    private byte visibleRows;
    
    /** 开始显示位置 */
    byte scrollOffset;
    
    /** 选中项索引 */
    byte selectedIndex;
    
    /** 文本数组 */
    String[] labels;
    
    /** 图片数组 */
    game.sprite.Sprite[] icons;
    
    /** 物品数组 */
    Entity[] cells;
    
    /** 商人 */
    MerchantCategory detail;
    
    /** 任务数组 */
    Task[] entries;
    
    /** 绘制方式 */
    byte paintMode = 1;
    
    /** 是否具有焦点 */
    private boolean focused = false;
    
    boolean[] rowEnabled = new boolean[5];
    
    int[] rowWidths = new int[5];
    
    /** 文字颜色 */
    private int textColor;

    public ItemList(int x, int y, int width, int height) {
        // layoutRows runs while visibleRows is still zero, so rowHeight starts at 0 and only
        // becomes usable after setVisibleRows.
        super(x, y, width, height);
        this.kind = 4;
        this.layoutRows(height);
        this.visibleRows = 0;
        this.scrollOffset = 0;
    }
    
    public final void release() {
        // Each array is emptied slot by slot before its reference is dropped; detail is only
        // cleared.
        super.release();
        if (labels != null) {
            for (int i = 0; i < labels.length; i++)
                labels[i] = null;
            labels = null;
        }
        if (icons != null) {
            for (int i = 0; i < icons.length; i++)
                icons[i] = null;
            icons = null;
        }
        if (cells != null) {
            for (int i = 0; i < cells.length; i++)
                cells[i] = null;
            cells = null;
        }
        if (entries != null) {
            for (int i = 0; i < entries.length; i++)
                entries[i] = null;
            entries = null;
        }
        detail = null;
    }

    
    /**
     * Sets the paint mode.
     * @param mode the mode flags
     */
    public final void setPaintMode(byte mode) {
        this.paintMode = mode;
    }
    
    public final void paint(Graphics g) {
        // 绘制外框
        if (this.paintMode <= 1) {
            // Only paint modes 0 and 1 get the outer frame, drawn 10 pixels outside the control on
            // each side; mode 4 switches task and label rows to outlined text.
            UiRenderer.drawFramedBox(g, x - 10, y - 10,
                    width + 20, height + 20, paintMode);
        }
        
        // The clip is narrowed to the control only after the frame, so the frame outside is not
        // cut off while rows stay inside the control.
        g.setClip(x, y, width, height);
        if (bgColor >= 0) {
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
        }
        if (image != null)
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        
        // 绘制任务
        if (entries != null)
            for(int i = 0; i < visibleRows && (i + scrollOffset) < entries.length; i++) {

                // A null task slot leaves its row blank but still takes its place, so row
                // positions follow array indices.
                if (entries[scrollOffset + i] == null)
                    continue;
                
                // Task rows and label rows show the selection only while the list has focus; item
                // and icon rows below ignore focus.
                boolean s = ((i + scrollOffset) == this.selectedIndex) && focused;
                    
                    // In mode 4 each task takes two outlined lines inside its row: the progress
                    // text at the row top and the time text one font height lower, starting 2
                    // pixels further left.
                    if (paintMode == 4) {
                        // 绘制任务列表模式
                        int textcolor = this.textColor;
                        int borderColor = 0xffffff;
                        
                        // 完成
                        if (entries[scrollOffset + i].getState() == 2) {
                            // State 2 switches to yellow text with a black outline; other states
                            // keep textColor with a white outline.
                            textcolor = 0xf8ec27;
                            borderColor = 0;
                        }
                        String rowStr = entries[scrollOffset + i].getProgressText();
                        // The clip is narrowed to the progress text width plus 4 pixels, and it
                        // also bounds the time line drawn after it.
                        g.setClip(x, y, FontUtil.font.stringWidth(rowStr) + 4, height);
                        // 绘制主标签，用描边的字体
                        FontUtil.drawOutlinedString(g, rowStr, textcolor,
                                borderColor, x + 2, y + i * rowHeight, Graphics.LEFT | Graphics.TOP);
                        // 绘制副标签
                        FontUtil.drawOutlinedString(g, entries[scrollOffset + i].getTimeText(), textcolor,
                                borderColor, x, y + g.getFont().getHeight() + i * rowHeight,
                                        Graphics.LEFT | Graphics.TOP);
                    } else {
                        String d = "";
                        int textcolor = this.textColor;
                        
                        // State 1 reads 进行中, states 2 and 3 read 已完成 and state 3 also greys the
                        // row; any other state leaves the right-hand text empty.
                        if (entries[scrollOffset + i].getState() == 1)
                            d = "进行中";
                        else if (entries[scrollOffset + i].getState() == 2)
                            d = "已完成";
                        else if (entries[scrollOffset + i].getState() == 3) {
                            d = "已完成";
                            textcolor = 0x555555;
                        }
                        
                        
                        // A task that is not opened shows 未开启 in place of its title and hides the
                        // state text.
                        if (!entries[scrollOffset + i].isOpened())
                            UiRenderer.drawScrollingPair(g, (byte) 1,
                                    (byte) 0,
                                    width, x, y + i * rowHeight - (rowHeight - g.getFont().getHeight()) / 2,
                                    s, "未开启", "", textcolor);
                        else
                            UiRenderer.drawScrollingPair(g, (byte) 1,
                                    (byte) 0,
                                    width, x, y + i * rowHeight - (rowHeight - g.getFont().getHeight()) / 2,
                                    s, entries[scrollOffset + i].getTitle(), d, textcolor); 
                    }
            }
        
        // 绘制物品
        if (cells != null) {
            
            // Each row's y is y + i·rowHeight − (rowHeight − fontHeight)/2; e.g. rowHeight 25 and
            // font height 15 put row 2 at y + 45. detail must already be set, since every row
            // looks up its required reputation.
            for(int i = 0; i < visibleRows && (i + scrollOffset) < cells.length; i++) {
            
                // 要选择的元素
                boolean s = (i + scrollOffset) == this.selectedIndex;

                int textcolor;
                
                // A row is white when the player's reputation reaches its requirement and grey
                // otherwise; detail is indexed with the same absolute index as cells.
                if (
                        WorldScreen.getInstance().getPlayer().getReputation() >= detail.getRequiredReputation(scrollOffset + i))
                    textcolor = 0xffffff;
                else
                    textcolor = 0x888888;
                
                String b = "";
                
                // Armor items get a suffix from group(): 1 gives 菱形 and any other value 圆形; other
                // entity types get no suffix.
                if (cells[scrollOffset + i] instanceof ArmorItem)
                    if (((ArmorItem) cells[scrollOffset + i]).group()
                            == 1)
                        b = "(菱形)";
                    else
                        b = "(圆形)";
                        
                // The right-hand text is the price followed by 金.
                UiRenderer.drawScrollingPair(g, (byte) 1, (byte) 1,
                        width, x, y + i * rowHeight - (rowHeight - g.getFont().getHeight()) / 2,
                        s, cells[scrollOffset + i].getName() + b,
                        cells[scrollOffset + i].getPrice() + "金", textcolor);
            }
        }
        
        if (icons != null) {
            
            for(int i = 0; i < visibleRows && (i + scrollOffset) < icons.length; i++) {
            
                // 要选择的元素
                boolean s = (i + scrollOffset) == this.selectedIndex;

                // A non-null icon wins over the label at the same index; labels must exist
                // whenever an icon slot is null, because they are read without a null check.
                if (icons[scrollOffset + i] != null) {
                    UiRenderer.drawLabelBox(g, (byte) 1, (byte) 1,						
                            width, x, y + i * rowHeight - (rowHeight - g.getFont().getHeight()) / 2,
                            s, icons[scrollOffset + i], 1);
                }
                
                else if (labels[scrollOffset + i] != null) {
                    UiRenderer.drawCenteredText(g,
                            width, x, y + i * rowHeight - (rowHeight - g.getFont().getHeight()) / 2,
                            s, labels[scrollOffset + i], 1, this.textColor);
                }
            }
            // Returning here means the labels loop below never runs while icons are set, so labels
            // then serve only as fallbacks for null icons.
            return;
        }
        
        if (labels != null) {
            for(int i = 0; i < visibleRows && (i + scrollOffset) < labels.length; i++) {
            
                // 要选择的元素
                boolean s = ((i + scrollOffset) == this.selectedIndex) && focused;
                    
                if (paintMode == 4) {
                    g.setColor(textColor);
                    // In mode 4 the clip lies to the left of x and the text is right-anchored at
                    // x, so labels end at the control's left edge.
                    g.setClip(x - width, y, width, height);
                    FontUtil.drawOutlinedString(g, labels[scrollOffset + i], textColor, 0,
                            x, y + i * rowHeight, Graphics.TOP | Graphics.RIGHT);
                } else {
                    UiRenderer.drawCenteredText(g,
                            width, x, y + i * rowHeight - (rowHeight - g.getFont().getHeight()) / 2,
                            s, labels[scrollOffset + i], 1, this.textColor);
                }
            }
        }
    }

    /**
     * 设置可见行数
     * @param rows 可见行数
     */
    public final void setVisibleRows(byte rows, int textcolor) {
        
        // rowHeight is recomputed from the stored total height; e.g. total 150 with 6 rows gives
        // 25, and a count of zero or less gives 0. The text colour is stored together with the row
        // count.
        this.visibleRows = rows;
        this.textColor = textcolor;
        if (this.visibleRows > 0)
            rowHeight = totalHeight / (int) this.visibleRows;
        else
            rowHeight = 0;
    }
    
    /**
     * 设置绘制行数.
     * @param height 控件总高度
     */
    private void layoutRows(int height) {
        this.totalHeight = height;
        if (this.visibleRows > 0)
            rowHeight = totalHeight / (int) this.visibleRows;
        else
            rowHeight = 0;
    }
    
    /**
     * 设置文本
     * @param source 文本数组
     */
    public final void setLabels(String[] source) {
        // A null source keeps the old labels and the current position.
        if (source == null)
            return;
        
        // Elements must be non-null because each is copied through toString(); scroll and
        // selection return to the top for the new list.
        labels = new String[source.length];
        for (int i = 0; i < source.length; i++)
        	labels[i] = source[i].toString();
        
        scrollOffset = 0;
        selectedIndex = 0;
    }
    
    /**
     * 获取项目.
     * @param index 项目索引号
     */
    public final Task getEntry(int index) {
        // There is no bounds check, so the index must be valid for the entries array.
        return entries[index];
    }
    
    /**
     * 设置项目.
     * @param source 项目数组
     */
    public final void setEntries(Task[] source) {
        // Keeps the caller's array as is and leaves scroll and selection unchanged.
        entries = source;
    }
    
    /**
     * 设置选择状态.
     * @param index 要选择的元素
     */
    public final void setSelectedIndex(byte index) {
        
        int count = 0;
        
        // The count comes from the first non-null array, so with labels and icons both set only
        // the labels length bounds the index. With no array at all, or an index out of range,
        // nothing changes.
        if (labels != null)
            count = labels.length;
        else if (icons != null)
            count = icons.length;
        else if (cells != null)
            count = cells.length;
        else if (entries != null)
            count = entries.length;
        else
            return;
        
        if (index < 0 || index >= count)
            return;
        this.selectedIndex = index;
        
        // The window moves only as far as needed: with 3 visible rows and offset 0, index 4 gives
        // offset 2, so it becomes the last row; an index above the window becomes the top row.
        if (index > (scrollOffset + visibleRows - 1))
            scrollOffset = (byte) (index - visibleRows + 1);
        if (index < scrollOffset)
            scrollOffset = index;
    }
    
    /**
     * 获取显示的行数.
     */
    public final int getVisibleRows() {
        return (int) visibleRows;
    }
    
    /**
     * 获取的物品数量.
     */
    public final int getItemCount() {
        // Uses the same priority as setSelectedIndex so both agree on the count; returns 0 when no
        // source is set.
        if (labels != null)
            return labels.length;
        else if (icons != null)
            return icons.length;
        else if (cells != null)
            return cells.length;
        else if (entries != null)
            return entries.length;
        return 0;
    }
    
    /**
     * 设置是否具有焦点.
     */
    public final void setFocused(boolean focused) {
        this.focused = focused;
    }
    
    public final void resetLayout(int x, int y, int w, int h) {
        
        setPosition(x, y);
        setSize(w, h);
        layoutRows(h);
        // visibleRows returns to zero after layoutRows, so setVisibleRows must be called again
        // before rows have any height.
        this.visibleRows = 0;
        this.scrollOffset = 0;
    }
    
    public final int getScrollOffset() {
        return this.scrollOffset;
    }
    
    public final void setScrollOffset(int val) {
        // The largest offset is count − visibleRows: 10 items with 3 rows cap at 7, and when there
        // are fewer items than rows the negative result is raised to 0.
        if (val > getItemCount() - visibleRows)
            val = getItemCount() - visibleRows;
        if (val < 0)
            val = 0;
        this.scrollOffset = (byte) val;
    }
    
    public final int getRowHeight() {
        return rowHeight;
    }
}
