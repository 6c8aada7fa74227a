package app.ui;

/**
 * A quick-slot box of the skill bar; the hero tests touches against its rectangle.
 */
public class SkillSlot extends Sprite {

    /**
     * Only a rectangle; it paints its background and image like any Sprite.
     */
    public SkillSlot(int x, int y, int width, int height) {
        super(x, y, width, height);
    }
}
