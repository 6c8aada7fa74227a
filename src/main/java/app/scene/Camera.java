/*
 * Keeps a 320x240 view rectangle over a world of worldWidth by worldHeight pixels and moves it
 * once per updateCamera call in one of three modes: fixed (no movement), following a target, or
 * panning by a fixed step. Each update first saves the old position in prevViewX and prevViewY.
 * Following mode reads target, so followTarget must have set one before startFollowing is used.
 * The camera also owns the layers array, updating the layers in order and releasing them all in
 * release.
 */
package app.scene;

import app.entity.Sprite;
import app.entity.Target;

public class Camera {

	private int depth;

	private byte mode = 0;

	private static final byte FIXED = 0;
	private static final byte FOLLOWING = 1;
	private static final byte SCROLLING = 2;

	private byte panX, panY;

	private Target target;

	private short anchorX, anchorY;
	private short followGap;

	public int viewX, viewY;

	public int prevViewX;
	public int prevViewY;

	public short originX, originY;

	short viewWidth, viewHeight;

	private short minX, minY;

	int worldWidth, worldHeight;

	protected Layer[] layers;
	private SpriteLayer spriteLayer;

	/**
	 * After this, setLayers must be called again before updateLayers or release, since both read
	 * layers.length.
	 */
	public void release() {
		spriteLayer = null;
		target = null;

		int i=0;
		while ( i < layers.length) {
			layers[i].release();
			layers[i] = null;
			++i;
		}
		layers = null;
	}

	public final void setDepth(int depth) {
		this.depth = depth;
	}

	public final int getDepth() {
		return depth;
	}

	public final void setWorldSize(int width, int height) {
		this.worldWidth = width;
		this.worldHeight = height;
	}

	public final int getWorldWidth() {
		return this.worldWidth;
	}

	public final void setLayers(Layer[] layers) {
		this.layers = layers;
	}

	public final void setSpriteLayer(SpriteLayer layer) {
		this.spriteLayer = layer;
	}

	public final SpriteLayer getSpriteLayer() {
		return spriteLayer;
	}

	public final void setViewport() {

		originX = 0;
		originY = 0;
		viewWidth = 320;
		viewHeight = 240;

	}

	// Camera positioning ****************************************************

	public final void resetPosition() {
		// Starts at the world origin, then raises each axis to the minimum from setMinimum, so
		// with minX 40 the view starts at x 40.
		this.viewX = 0;
		this.viewY = 0;
		if (viewX < minX) {
			viewX = minX;
		}
		if (viewY < minY) {
			viewY = minY;
		}
	}

	public final void stopFollowing() {
		mode = FIXED;
	}

	public final void startFollowing() {
		mode = FOLLOWING;

	}

	/**
	 * Fixes both anchors at 116, and updateCamera mirrors the horizontal one to 320 - 116 = 204
	 * when the target's direction is 3.
	 */
	public final void followTarget(Target target, short followGap) {

		this.mode = FOLLOWING;
		this.target = target;
		this.anchorX = 116;
		this.anchorY = 116;
		this.followGap = followGap;

	}

	/**
	 * The step is applied on every update, so panBy(2, 0) moves the view 2 pixels right per call
	 * until it reaches the world edge.
	 */
	public final void panBy(byte panX, byte panY) {
		this.mode = SCROLLING;
		this.panX = panX;
		this.panY = panY;
	}

	// Camera control *******************************************************

	public final void updateCamera() {

		this.prevViewX = viewX;
		this.prevViewY = viewY;

		if (mode == FOLLOWING) {

			// Track the target with offsets anchorX, anchorY
			int mirrorAnchorX = 0;
			int mirrorAnchorY = 0;
			int trackSpeed = target.range;

			int anchorX = this.anchorX;
			int anchorY = this.anchorY;

			// Directions other than 3 and 4 leave the anchor at 0, which puts the target on the
			// view's left edge.
			if (target.getDirection() == 3) {
				mirrorAnchorX = 320 - anchorX;
				mirrorAnchorY = 320 - anchorY;
			} else if (target.getDirection() == 4) {
				mirrorAnchorX = anchorX;
				mirrorAnchorY = anchorY;
			}

			// Move faster when far away from the target
			if (Math.abs(target.getX() - mirrorAnchorX - viewX) > 20) {
				// Example: with range 3 and direction 4, a target at x 500 wants viewX 384. From
				// viewX 300 the gap is 84, so the step becomes 6 and viewX goes to 306.
				trackSpeed <<= 1;
			}
			// When the remaining gap is smaller than one step, the view snaps to the desired
			// position instead of overshooting.
			if (this.viewX > target.getX() - mirrorAnchorX) {
				if (this.viewX - trackSpeed > target.getX() - mirrorAnchorX) {
					this.viewX -= trackSpeed;
				} else {
					this.viewX = target.getX() - mirrorAnchorX;
				}

			}

			// Scrolling to the right
			else if (this.viewX < target.getX() - mirrorAnchorX) {
				if (this.viewX + trackSpeed < target.getX() - mirrorAnchorX) {
					this.viewX += trackSpeed;
				} else {
					this.viewX = target.getX() - mirrorAnchorX;
				}
			}

			// Check viewport's borders
			if (viewX < minX) {
				// The left bound here is minX, while scrolling mode clamps to 0.
				this.viewX = minX;
			} else if (viewX + viewWidth > worldWidth) {
				viewX = worldWidth - viewWidth;
			}

			// Track the target vertically, moving upwards
			if (target.getY() - viewY < followGap) {
				// Upward moves are capped at 8 pixels per call, but downward moves snap at once.
				// With followGap 100, target y 300 and viewY 250, the view moves to 242.
				if (viewY - 8 > target.getY()
						- followGap) {
					viewY -= 8;
				} else {
					viewY = target.getY() - followGap;
				}

				// Move downwards
			} else if (target.getY() - viewY > followGap) {
				viewY = target.getY() - followGap;
			}

			// Check viewport's borders again
			if (viewY < minY) {
				viewY = minY;
			} else if (viewY + viewHeight > worldHeight) {
				viewY = worldHeight - viewHeight;
			}

		} else if (mode == SCROLLING) {

			// Pan by a certain amount
			viewX += panX;
			viewY += panY;

			// Check viewport's borders again
			if (viewX < 0) {
				viewX = 0;
			} else if (viewX + viewWidth > worldWidth) {
				viewX = worldWidth - viewWidth;
			}

			if (viewY < 0) {
				viewY = 0;
			} else if (viewY + viewHeight > worldHeight) {
				viewY = worldHeight - viewHeight;
			}

		}

	}

	public final void updateLayers(int deltaTime) {
		for (int i = 0; i < layers.length; i++) {

			// Update layer
			layers[i].update(deltaTime);

			// Stop if the layers were released meanwhile
			if (layers == null)
				break;
		}
	}

	public final void addSprite(Sprite prtl) {
		getSpriteLayer().addSprite(prtl);
	}

	/**
	 * Returns true once horizontal movement toward targetX is finished: deltaX is zero, the view
	 * is at the world edge in that direction, or viewX has reached or passed targetX, in which
	 * case it snaps to targetX. Example: deltaX -4, viewX 58 and targetX 60 give viewX 60 and
	 * true.
	 */
	public final boolean clampX(int targetX, int deltaX) {
		if (deltaX == 0) {
			return true;
		}
		if (deltaX < 0) {
			if (viewX <= 0) {
				return true;
			}
			if (viewX <= targetX) {
				this.viewX = targetX;
				return true;
			} else {
				return false;
			}
		} else if (deltaX > 0) {
			if (viewX >= worldWidth - viewWidth) {
				return true;
			}
			if (viewX >= targetX) {
				this.viewX = targetX;
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Uses the same rule as clampX on the vertical axis, with worldHeight - viewHeight as the
	 * lower edge.
	 */
	public final boolean clampY(int targetY, int deltaY) {
		if (deltaY == 0) {
			return true;
		}
		if (deltaY < 0) {
			if (viewY <= 0) {
				return true;
			}
			if (viewY <= targetY) {
				this.viewY = targetY;
				return true;
			} else {
				return false;
			}
		} else if (deltaY > 0) {
			if (viewY >= worldHeight - viewHeight) {
				return true;
			}
			if (viewY >= targetY) {
				this.viewY = targetY;
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Jumps straight to the follow position, without stepping or clamping to the world bounds.
	 */
	public final void centerOnTarget() {
		int anchorx = 0;
		if (target.getDirection() == 3) {
			anchorx = 320 - this.anchorX;
		} else if (target.getDirection() == 4) {
			anchorx = this.anchorX;
		}

		this.viewX = target.getX() - anchorx;

		this.viewY = target.getY() - this.followGap;
	}

	/**
	 * Sets the minimum offset of this camera, the player can't scroll off the
	 * viewport past those minimum offsets.
	 * 
	 * @param minX
	 *            the minimum x-offset at which the player can start scrolling.
	 * @param minY
	 *            the minimum y-offset at which the player can start scrolling.
	 */
	public final void setMinimum(short minX, short minY) {
		this.minX = minX;
		this.minY = minY;
	}

	public final short getMinX() {
		return minX;
	}

}
