package app.ui;

/**
 * Widget that shows only its image.
 */
public class ImageSprite extends Sprite {

    /**
     * Adds nothing to Sprite: paint clips to the box and draws the background and image.
     */
    public ImageSprite(int x, int y, int width, int height) {
        super(x, y, width, height);
    }
}
