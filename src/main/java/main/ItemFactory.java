package main;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import game.sprite.Sprite;

/**
 * Loads the menu label sprites, one frame per text of UiRenderer.labelTexts in the same order.
 */
public final class ItemFactory {

    /**
     * A missing or unreadable resource gives null, so callers must check before using the frames.
     */
    public static Sprite[] createMenuItems() {
        try {
            return Sprite.load("/GameUIRes/menu.sprite", Image.createImage("/GameUIRes/menu.png"));
        } catch (IOException e) {
            return null;
        }
    }
}
