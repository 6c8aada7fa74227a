package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a number from a strip image of the digits 0 to 9, each digitWidth pixels wide; width is
 * the width of the current value.
 */
public class DigitDisplay extends Sprite {

    private byte digitWidth;

    /**
     * Starts as "0" so setImage gives a one-digit width before any setValue.
     */
    private String digits = "0";

    public DigitDisplay(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public final void setImage(Image strip, byte digitWidth) {
        image = strip;
        this.digitWidth = digitWidth;
        height = strip.getHeight();
        width = digits.length() * digitWidth;
    }

    public final void setValue(long value) {
        digits = Long.toString(value);
        width = digits.length() * digitWidth;
    }

    public final int getDigitWidth() {
        return digitWidth;
    }

    public final void drawAt(Graphics g, int x, int y) {
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(i) - '0';
            g.setClip(x + i * digitWidth, y, digitWidth, height);
            // Shifts the strip left by digit widths so the wanted digit falls in the clip: digit 3
            // at i=0 draws the strip at x - 3 * digitWidth.
            g.drawImage(image, x + (i - digit) * digitWidth, y, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full 320x240 screen clip set per digit above.
        g.setClip(0, 0, 320, 240);
    }
}
