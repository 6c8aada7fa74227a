package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one system font with its metrics, and outlined text.
 */
public final class FontUtil {

    /**
     * lineHeight and charWidth are measured from this font at class load, so assigning another
     * font later leaves them unchanged.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /** 行高 */
    public static byte lineHeight = (byte) font.getHeight();

    /** Width of one CJK character. */
    public static int charWidth = font.charWidth('\u4e00');

    /**
     * Draws the text four times offset by one pixel in the outline colour, then once in the fill
     * colour on top.
     */
    public static void drawOutlinedString(Graphics g, String text, int fill, int outline,
            int x, int y, int anchor) {
        g.setColor(outline);
        // The four one-pixel offsets make the outline; the fill drawn last covers the centre and
        // stays the current colour.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fill);
        g.drawString(text, x, y, anchor);
    }
}
