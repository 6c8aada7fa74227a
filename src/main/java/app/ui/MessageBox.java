package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Modal message: a framed TypingLabel whose text types out line by line; isFinished tells when
 * it is all shown.
 */
public class MessageBox extends TypingLabel {

    public MessageBox(int x, int y, int width, int height) {
        super(x, y, width, height);
        lineStep = FontUtil.lineHeight;
        // Leaves 8 px between the frame and the text on every side.
        setTextArea(x + 8, y + 8, width - 16, height - 16);
    }

    public final boolean isFinished() {
        return finished;
    }

    public void paint(Graphics g) {
        UiRenderer.drawFramedBox(g, x, y, width, height, (byte) 1);
        super.paint(g);
    }
}
