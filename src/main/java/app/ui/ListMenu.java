package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical text menu, one row per item, centred on the screen; the selected row is drawn
 * outlined in highlightColor once showHighlight is called.
 */
public class ListMenu extends Sprite {

    private String[] items;

    private byte selected;

    private int rowHeight;

    private boolean highlight;

    public int highlightColor = 0xffffff;

    public ListMenu(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public final void setSelected(byte index) {
        selected = index;
    }

    public final void setItems(String[] items) {
        this.items = items;
    }

    /**
     * Splits the height evenly between the items.
     */
    public final void layout() {
        // items must be set first and be non-empty; an empty array divides by zero. Call again
        // after the items or the height change.
        rowHeight = height / items.length;
    }

    public final void showHighlight() {
        highlight = true;
    }

    public void paint(Graphics g) {
        // Full-screen clip, so rows are not cut at the menu's own box.
        g.setClip(0, 0, 320, 240);
        for (int i = 0; i < items.length; i++) {
            // Centres the text in its row: rowHeight 30 and lineHeight 16 give 7 px down.
            int rowY = y + i * rowHeight + (rowHeight - FontUtil.lineHeight) / 2;
            if (highlight && i == selected) {
                // Outline colour 0 is black.
                FontUtil.drawOutlinedString(g, items[i], highlightColor, 0,
                        160, rowY, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(0x888888);
                g.drawString(items[i], 160, rowY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public void release() {
        super.release();
        items = null;
    }
}
