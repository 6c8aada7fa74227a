package app.ui;

/**
 * WrappedLabel shown from a first visible line on; it scrolls by line, or by itself when its
 * text is longer than the box.
 */
public class Panel extends WrappedLabel {

    /** Frames since the last automatic step. */
    private int tick;

    public Panel(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public final void scrollUp() {
        if (firstLine > 0)
            firstLine--;
    }

    public final void scrollDown() {
        // Stops once the last line is at the bottom of the box.
        if (lines != null && firstLine + lineCount < lines.length)
            firstLine++;
    }

    /**
     * Shows the text from its first line again.
     */
    public final void reset() {
        firstLine = 0;
        tick = 0;
    }

    /**
     * Called once a frame: text longer than the box moves up one line every 20 frames and starts
     * over after its last line.
     */
    public final void update() {
        // Text that fits in the box never moves.
        if (lines == null || lines.length <= lineCount)
            return;
        if (++tick < 20)
            return;
        tick = 0;
        firstLine++;
        // With 5 lines and 3 shown, firstLine runs 0, 1, 2, then wraps to 0.
        if (firstLine + lineCount > lines.length)
            firstLine = 0;
    }
}
