package app.scene;

import javax.microedition.lcdui.Graphics;
import app.entity.Sprite;
import util.ItemList;

/**
 * A layer that keeps a list of sprites, of which the visible ones are drawn
 * sorted by their draw order.
 */
public final class SpriteLayer extends Layer {

	/**
	 * Holds every sprite of the layer in insertion order; update() walks this list and drops dead
	 * sprites from it.
	 */
	private ItemList sprites = new ItemList(128, 25);
	/**
	 * Sprites in view, kept sorted by ascending draw order across frames so paint() only has to
	 * fix small changes.
	 */
	private ItemList visibleSprites = new ItemList(32, 50);

	public SpriteLayer() {
		super((byte) 1);
	}

	/**
	 * A null sprite is still added to the list but gets no layer back-reference.
	 */
	public final void addSprite(Sprite particle) {
		// A sprite already in the list (a ShadowSprite activated again) is not added twice.
		if (!sprites.contains(particle))
			sprites.add(particle);
		if (particle != null)
			particle.setLayer(this);
	}

	/**
	 * Clears the sprite's back-reference so it no longer points at this layer after removal.
	 */
	public final void removeSprite(Sprite particle) {
		sprites.remove(particle);
		if (particle != null)
			particle.setLayer((SpriteLayer) null);
	}

	public final Sprite[] getSprites() {
		Sprite[] currSprites = new Sprite[sprites.size()];
		return (Sprite[]) sprites.toArray(currSprites);
	}

	/**
	 * Copies the whole list just to read one element; an index outside 0..size-1 throws.
	 */
	public final Sprite getSprite(int index) {
		Sprite[] currSprites = new Sprite[sprites.size()];
		return ((Sprite[]) sprites.toArray(currSprites))[index];
	}

	public final Sprite[] getVisibleSprites() {
		Sprite[] currSprites = new Sprite[visibleSprites.size()];
		return (Sprite[]) visibleSprites.toArray(currSprites);
	}

	public final void paint(Graphics g, int originX, int originY, int viewX,
			int viewY, int viewWidth, int viewHeight) {

		// Only paint if this is a sprite layer
		if (type == 1) {

			// Remove sprites that left the view or are dead
			for (int i = 0; i < visibleSprites.size(); i++) {
				// Sprites that stay in view are kept, so their order from the last frame is
				// reused.
				if (!((Sprite) visibleSprites.get(i)).isInView(viewX, viewY,
						viewWidth, viewHeight, type)
						|| ((Sprite) visibleSprites.get(i)).isDone()) {

                    if (i >= 0 && i < visibleSprites.size()) {
                        visibleSprites.removeAt(i);
                        // Stepping back keeps the element that shifted into slot i from being
                        // skipped.
                        i--;
                    }

				}
			}

			// Sort the remaining elements (bubble sort)
			for (int i = visibleSprites.size() - 1; i > 0; i--) {
				// Draw orders may change between frames, so the kept sprites are re-sorted; ties
				// stay in place because only strictly greater values are swapped.
				for (int j = 0; j < i; j++) {
					if (((Sprite) visibleSprites.get(j)).getDrawOrder() > ((Sprite) visibleSprites
							.get(j + 1)).getDrawOrder()) {
						// set() returns the old value at j, so this one statement swaps j and j+1.
						visibleSprites.set(j + 1,
								visibleSprites.set(j, visibleSprites.get(j + 1)));
					}
				}
			}

			// Add any newly visible sprite to the visiblesprite-array
			for (int i = 0; i < sprites.size(); i++) {
				if (((Sprite) sprites.get(i)).isInView(viewX, viewY, viewWidth,
						viewHeight, type)) {
					Sprite sprite = (Sprite) sprites.get(i);
					
					// The contains check stops a sprite already kept from being inserted twice.
					if (type == 1 && !visibleSprites.contains(sprite)) {
						int k = 0;
						do {
							// Reaching the end means no visible sprite has a higher draw order, so
							// the new one goes last.
							if (k >= visibleSprites.size()) {

								visibleSprites.add(sprite);
								break;
							}
							if (sprite.getDrawOrder() < ((Sprite) visibleSprites
									.get(k)).getDrawOrder()) {
								// Inserting before the first strictly higher draw order keeps the
								// list sorted and places equal orders after existing ones.
								visibleSprites.insertAt(k, sprite);
								break;
							}
							k++;
						} while (true);
					}

				}
			}

			// Paint sprites in the correct order
			for (int i = 0; i < this.visibleSprites.size(); i++) {
				((Sprite) this.visibleSprites.get(i)).paint(g, originX
						+ ((Sprite) this.visibleSprites.get(i)).getX() - viewX,
						originY + ((Sprite) this.visibleSprites.get(i)).getY()
								- viewY);
			}

		}

	}

	public final void update(int deltaTime) {

		for (int i = 0; i < sprites.size(); i++) {
			Sprite sprite;

			// Remove dead sprites from the list
			if ((sprite = (Sprite) sprites.get(i)).isDone()) {
				removeSprite(sprite);
				// removeSprite shifts the later sprites left, so the index is stepped back to
				// visit the next one.
				i--;
			} else {

				// Otherwise update the sprite
				sprite.update(deltaTime);
			}

			// Stop if the list was released meanwhile
			if (sprites == null) break;
		}

	}

	public final void release() {

		// Release elements and lists
		for (int i = 0; i < sprites.size(); i++) {
			((Sprite) sprites.get(i)).dispose();
		}
		// The list is cleared and nulled, so any later call on this layer throws.
		sprites.clear();
		sprites = null;
		visibleSprites.clear();
		visibleSprites = null;

	}

}
