/*
 * Holds one image and draws it with a transform flag. Width and height read as 0, and paint does
 * nothing, while no image is set, including after releaseImage.
 */
package game.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.TimedState;

public final class Tile extends Drawable {
    private Image image;
    private int index;

    public Tile() {
        this.index = -1;
        this.image = null;
    }

    public final void setImage(Image image) {
        this.image = image;
    }

    public final int getWidth() {
        return this.image != null ? this.image.getWidth() : 0;
    }

    public final int getHeight() {
        return this.image != null ? this.image.getHeight() : 0;
    }

    public final void paint(Graphics g, int x, int y, byte transform) {
        if (this.image != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the tile's top-left
            // corner.
            TimedState.drawRegion(g, this.image, this.image.getWidth(), this.image.getHeight(),
                    transform, x, y, 20);
        }
    }

    public final String toString() {
        return new StringBuffer().append("Tile ").append(this.index).append(" (").append(this.getWidth()).append("x").append(this.getHeight()).append(")").toString();
    }

    public final void releaseImage() {
        this.image = null;
    }
}
