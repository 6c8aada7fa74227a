package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * One-line hint centred at the bottom of the screen; text wider than the box scrolls left and
 * starts again from the right.
 */
public class ScrollLabel extends TextLabel implements Ticker {

    private int offset;

    public ScrollLabel(int width, int height) {
        // Centred across the 320-pixel width, with the bottom edge on the screen's bottom.
        super((320 - width) / 2, 240 - height, width, height);
    }

    public void setText(String value) {
        super.setText(value);
        offset = 0;
    }

    public void update(int dt) {
        if (text == null)
            return;
        int textWidth = FontUtil.font.stringWidth(text);
        // One pixel per call whatever dt is; once the text has left on the left, offset = width
        // restarts it at the right edge.
        if (textWidth > width && --offset < -textWidth)
            offset = width;
    }

    public void paint(Graphics g) {
        g.setClip(x, y, width, height);
        drawBackground(g);
        if (text != null) {
            g.setColor(foreground);
            g.drawString(text, x + offset, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 320, 240);
    }
}
