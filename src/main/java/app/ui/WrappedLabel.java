/*
 * Multi-line text control that splits its text at '^' and wherever a line would grow wider than
 * charsPerLine character widths. It then draws the lines one lineHeight apart, starting at
 * firstLine. Both charsPerLine and lineHeight start at zero, so until setLineMetrics gives
 * positive values the split yields null and paint falls back to TextLabel's single-line drawing.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 多行固定位置文本控件.
 */
public class WrappedLabel extends TextLabel {
    /** Splitted text. */
    String[] lines;
    
    /** Characters count per line. */
    private byte charsPerLine;
    
    /** Row height. */
    byte lineHeight;
    
    /** Line count to display. */
    byte lineCount;
    
    /** First line shown. */
    int firstLine;
        
    /**
     * Constructor.
     */
    public WrappedLabel(int x, int y, int width, int height) {
        
        super(x, y, width, height);
        this.kind = 6;
        
        charsPerLine = 0;
        lineHeight = 0;
    }
    
    public void release() {
        super.release();
        if (lines != null) {
            for (int i = 0; i < lines.length; i++)
                lines[i] = null;
            lines = null;
        }
    }

    public void setText(String value) {
        super.setText(value);
        // The text is split again on each setText, using the current charsPerLine.
        lines = splitLines(value, '^', charsPerLine);
        lineCount = (byte) (clipHeight / FontUtil.lineHeight);
    }
    
    /**
     * Sets the text display height.
     * @param width maximum count of characters showed in one line
     * @param height row height
     */
    public final void setLineMetrics(byte width, byte height) {
        
        // A non-positive argument keeps the previous value; the text is split again so a new width
        // also applies to text set earlier.
        if (width > 0)
            charsPerLine = width;
        if (height > 0)
            lineHeight = height;
        
        lines = splitLines(text, '^', charsPerLine);
        lineCount = (byte) (clipHeight / FontUtil.lineHeight);
    }
    
    public void paint(Graphics g) {
        
        // Single-line text, or text without a line height yet, is drawn by TextLabel so that its
        // alignment rules apply.
        if (lines == null || lineHeight <= 0 || lines.length < 2) {
            super.paint(g);
            return;
        }
        
        g.setClip(x, y, width, height);
        
        // 画背景
        if (bgColor >= 0) {
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
        }
        
        // draw the image
        if (image != null)
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(foreground);
        
        // 垂直对齐
        int dy = 0;
        // Text taller than the area starts at the top; otherwise TOP starts at the top and any
        // other alignment centres the block, e.g. 3 lines of 20 in a 100-pixel area give dy 20.
        if (lineHeight * lines.length > clipHeight)
            dy = 0;
        else if (alignY == Graphics.TOP)
            dy = 0;
            else
                dy = (clipHeight - lineHeight * lines.length) / 2;
        
        // 水平对齐
        int dx;
        if (alignX == Graphics.RIGHT)
            dx = clipWidth;
        else if (alignX == Graphics.HCENTER)
            dx = clipWidth / 2;
        else
            dx = 0;
        
        // Lines before firstLine are skipped and the rest move up; the clip cuts off any line that
        // passes the bottom.
        for (int i = firstLine; i < lines.length; i++) {
            if (lines[i] != null)
                if (highlightColor >= 0)
                    FontUtil.drawOutlinedString(g, lines[i],
                            foreground, highlightColor, clipX + dx, clipY
                            + dy + (i - firstLine) * lineHeight,
                            alignX | Graphics.TOP);
                else
                    g.drawString(lines[i], clipX + dx,
                            clipY + dy + (i - firstLine) * lineHeight,
                            alignX | Graphics.TOP);
        }
    }
    
    /**
     * Gets display text lines of indicated width.
     * @param text text to be splitted
     * @param s 分割字符
     * @param lineWidth line width to be drawn
     * @return splitted text
     */
    private static String[] splitLines(String text, char s, int lineWidth) {
        
        // The pixel limit is characters × FontUtil.charWidth, e.g. 10 characters of width 12 give
        // 120; a null text or a non-positive limit returns null.
        int width = lineWidth * FontUtil.charWidth;
        
        if (text == null || width <= 0)
            return null;
        
        Vector vals = new Vector();
        
        // 折断
        int colBegin = 0;
        for (int i = 0; i < text.length(); i++) {
            // col is the current line including character i, measured before deciding whether i
            // starts a new line.
            String col = text.substring(colBegin, i + 1);
            // A separator ends the line and is itself dropped; text that ends with a separator
            // adds no empty last line.
            if (text.charAt(i) == s) {
                vals.addElement(text.substring(colBegin, i));
                colBegin = i + 1;
            }
            else if (FontUtil.font.stringWidth(col) > width) {
                // When adding character i overflows, the line ends before i and i starts the next
                // one; e.g. "abc" with room for two characters gives "ab" and "c".
                vals.addElement(text.substring(colBegin, i));
                colBegin = i;
                // 最后一个字符换行后也要保留
                if (i == text.length() - 1)
                    vals.addElement(text.substring(colBegin));
            } else if (i == text.length() - 1) {
                // The last character also closes the final line.
                vals.addElement(text.substring(colBegin));
            }
        }
        
        // Empty text gives an empty array, which paint treats like a single line.
        String[] result = new String[vals.size()];
        
        Enumeration items = vals.elements();
        int p = 0;
        while (items.hasMoreElements()) {
            result[p] = (String) items.nextElement();
            p++;
        }

        return result;
    }
}
