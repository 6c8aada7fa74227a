package app.ui;

import javax.microedition.lcdui.Graphics;

import main.GameCanvas;

/**
 * One-line entry box in the middle of the screen: the digit keys type, '*' deletes the last
 * character, and FIRE or the left soft key ends the entry.
 */
public class InputBox extends TextLabel implements Ticker {

    private boolean active;

    private boolean done;

    public InputBox(int x, int width) {
        // Centres the box about y=116; it is 8 px taller than a line, leaving 4 px above and below
        // the text area that init sets.
        super(x, 116 - (FontUtil.lineHeight >> 1), width, FontUtil.lineHeight + 8);
    }

    /**
     * Puts the text area inside the frame.
     */
    public final void init() {
        setTextArea(x + 4, y + 4, width - 8, FontUtil.lineHeight);
    }

    public final void open() {
        // Leaves active unchanged; activate must also be called before keys are taken.
        done = false;
    }

    public final void activate() {
        active = true;
    }

    /**
     * New text starts a new entry.
     */
    public void setText(String value) {
        super.setText(value);
        done = false;
        active = true;
    }

    public final boolean isDone() {
        return done;
    }

    public void update(int dt) {
        if (!active || done)
            return;
        // Tested first, so ending the entry wins over deleting or typing in the same frame; at
        // most one branch runs per frame.
        if (GameCanvas.isKeyPressed(262145)) {
            done = true;
            active = false;
        } else if (GameCanvas.isKeyPressed(4)) {
            // Deleting from empty text does nothing.
            if (text.length() > 0)
                text = text.substring(0, text.length() - 1);
        } else {
            // keys 0 to 9 are the bits 16 << digit
            for (int digit = 0; digit < 10; digit++)
                if (GameCanvas.isKeyPressed(16 << digit))
                    text = text + digit;
        }
    }

    public void paint(Graphics g) {
        UiRenderer.drawFramedBox(g, x, y, width, height, (byte) 1);
        super.paint(g);
    }
}
