package app.scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.merchant.WorldScreen;
import main.TimedState;

public final class Stage extends Camera {

	private Image image;
	private Image minimap;

	public final void setImage(Image img) {
		image = img;
	}

	public final void setMinimap(Image img) {
		minimap = img;
	}

	public final void release() {

		// Release the base class
		super.release();

		// Release Stage-specific elements
		image = null;
		minimap = null;

	}

	public final void paint(Graphics g) {

		if (image != null) {
			// The image is clipped to the view size from the top-left corner, not from
			// originX/originY.
			g.setClip(0, 0, viewWidth, viewHeight);
			// Anchor 20 is TOP|LEFT, so the image's top-left sits at the scrolled position plus
			// the screen shake offset.
			g.drawImage(image, -viewX + WorldScreen.getInstance().screenOffsetX, -viewY + WorldScreen.getInstance().screenOffsetY, 20);
			// Draw the image a second time, mirrored (transform 2), to its right
			TimedState.drawRegion(g, image, image.getWidth(),
					image.getHeight(), 2, -viewX
							+ image.getWidth() + WorldScreen.getInstance().screenOffsetX,
					-viewY + WorldScreen.getInstance().screenOffsetY, 20);
			// The overlay is drawn only when a background image is set.
			WorldScreen.getInstance().paintOverlay(g);
		}

		// Render the layers
		for (int i = 0; i < layers.length; i++) {

			// Reset clip (paint() methods of classes regularily use this)
			g.setClip(0, 0, viewWidth, viewHeight);
			// The screen offset moves only the origin; the view rectangle passed to the layer
			// stays unshifted.
			layers[i].paint(g, originX + WorldScreen.getInstance().screenOffsetX, originY
					+ WorldScreen.getInstance().screenOffsetY, viewX, viewY, viewWidth, viewHeight);


			// The overlay is drawn after every non-sprite layer, so sprites are drawn over it.
			if (layers[i].type != 1) {
				WorldScreen.getInstance().paintOverlay(g);
			}
		}

	}

	public final void paintMinimap(Graphics g) {

		// Draw the minimap and the sprites of the sprite layer on it, scaled
		// down from the world size
		int levelScaleDivX = worldWidth / 110 / 2;
		int levelScaleDivY = worldHeight / 60;

		// Paint minimap image
		g.setClip(200, 10, 110, 60);
		g.drawImage(minimap, 200, 10, 20);

		// Calculate the minimap position
		int minimapPosX = 200 - viewX / levelScaleDivX;
		int minimapPosY = 10 - viewY / levelScaleDivY;
		// Keeps the scaled world's right edge from pulling inside the box's right edge at x 310.
		if (minimapPosX + worldWidth / levelScaleDivX < 310) {
			minimapPosX = 310 - worldWidth / levelScaleDivX;
		}
		// Keeps the scaled world's bottom from rising above the box's bottom edge at y 70.
		if (minimapPosY + worldHeight / levelScaleDivY < 70) {
			minimapPosY = 70 - worldHeight / levelScaleDivY;
		}

		// Get the sprite layer
		SpriteLayer layer = getSpriteLayer();

		// Paint sprites
		for (int i = 0; i < layer.getSprites().length; i++) {
			// Sprites may change the clip while painting, so it is set back to the minimap box
			// after each one.
			layer.getSprite(i).drawOnMinimap(g, minimapPosX, minimapPosY, levelScaleDivX, levelScaleDivY);
			// Reset the clip rectangle
			g.setClip(200, 10, 110, 60);
		}

		// Reset clip
		g.setClip(0, 0, 320, 240);

	}

}
