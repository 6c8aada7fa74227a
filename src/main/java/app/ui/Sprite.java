package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the UI widgets: a screen rectangle with an optional background colour and image.
 */
public class Sprite {

    /** 位置和大小 */
    public int x, y, width, height;

    /** 控件类型 */
    public int kind;

    /** 背景颜色, a negative value draws no background */
    public int bgColor = -1;

    /** 背景图像 */
    public Image image;

    /**
     * bgColor starts at -1 and image at null, so nothing is drawn until one is set.
     */
    public Sprite(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Subclasses extend this; ListMenu and ScrollList call it before clearing their own fields.
     */
    public void release() {
        image = null;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setImage(Image image) {
        this.image = image;
    }

    /**
     * Fills the background colour, if any, then draws the image at the top left.
     */
    public final void drawBackground(Graphics g) {
        // Zero (black) is drawn; only negative values skip the fill.
        if (bgColor >= 0) {
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
        }
        if (image != null)
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** 此控件的绘图方法 */
    public void paint(Graphics g) {
        // The clip stays set after paint; SceneRenderer.draw restores the full screen.
        g.setClip(x, y, width, height);
        drawBackground(g);
    }
}
