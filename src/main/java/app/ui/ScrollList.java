package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Paged dialog box across the bottom of the screen: a header line over the wrapped text, shown
 * three lines at a time; the int is the frame style of UiRenderer.drawFramedBox.
 */
public class ScrollList extends Panel {

    private byte style;

    private String header;

    private boolean open;

    public ScrollList(int style) {
        // Room for the header and three text lines plus 12 px; the bottom edge lands on 240
        // whatever lineHeight is.
        super(0, 228 - (FontUtil.lineHeight << 2), 320, (FontUtil.lineHeight << 2) + 12);
        this.style = (byte) style;
    }

    /**
     * Puts the text area under the header line, two characters in from each side.
     */
    public final void init() {
        // Text starts one line below the header, which is drawn at y + 6.
        setTextArea(x + (FontUtil.charWidth << 1), y + 6 + FontUtil.lineHeight,
                width - (FontUtil.charWidth << 2), FontUtil.lineHeight * 3);
    }

    public final void setMessage(String header, String content) {
        this.header = header;
        setText(content);
        // After setText, so the new text shows from its first line with the auto-scroll count
        // restarted.
        reset();
        open = true;
    }

    public final void clear() {
        header = null;
        setText("");
        reset();
        open = false;
    }

    public final boolean isOpen() {
        return open;
    }

    /**
     * True while the last page is shown.
     */
    public final boolean isDone() {
        return lines == null || firstLine + lineCount >= lines.length;
    }

    /**
     * Shows the next page.
     */
    public final void advance() {
        // May move past the end: with 5 lines and 3 shown, firstLine goes 0 to 3 and isDone is
        // then true.
        firstLine += lineCount;
    }

    public void paint(Graphics g) {
        if (!open)
            return;
        UiRenderer.drawFramedBox(g, x, y, width, height, style);
        // The header and text are drawn under the full-screen clip, not one left by the frame.
        g.setClip(0, 0, 320, 240);
        if (header != null)
            FontUtil.drawOutlinedString(g, header, 0xf8ec27, 0, clipX, y + 6,
                    Graphics.TOP | Graphics.LEFT);
        super.paint(g);
    }

    public void release() {
        super.release();
        header = null;
    }
}
