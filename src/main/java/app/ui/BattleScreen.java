package app.ui;

import app.entity.Sprite;

/**
 * Static collision helpers of the world: rectangles and sprite bounds.
 */
public final class BattleScreen {

	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Strict comparisons, so boxes that only share an edge do not overlap: x1=0, w1=10 and
		// x2=10 give false.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static boolean collides(Sprite a, Sprite b) {
		return rectsOverlap(a.getLeft(), a.getTop(), a.getWidth(), a.getHeight(),
				b.getLeft(), b.getTop(), b.getWidth(), b.getHeight());
	}

	/**
	 * The part of the horizontal step dx that mover can take before its box meets the box of
	 * solid; boxes that do not share rows, or already overlap, do not limit the step.
	 */
	public static int clampX(Sprite mover, Sprite solid, int dx) {
		// Mover lies wholly above or below solid, so a horizontal step cannot meet it.
		if (mover.getTop() >= solid.getTop() + solid.getHeight() || solid.getTop() >= mover.getTop() + mover.getHeight()) {
			return dx;
		}
		if (dx > 0 && mover.getLeft() + mover.getWidth() <= solid.getLeft()) {
			// Limits the step to the gap: mover's right edge at 40, solid's left at 45 and dx 8
			// give 5.
			return Math.min(dx, solid.getLeft() - (mover.getLeft() + mover.getWidth()));
		}
		if (dx < 0 && mover.getLeft() >= solid.getLeft() + solid.getWidth()) {
			return Math.max(dx, solid.getLeft() + solid.getWidth() - mover.getLeft());
		}
		return dx;
	}

	/**
	 * The vertical counterpart of clampX: 0 when mover already rests on (or touches) solid in the
	 * direction of dy.
	 */
	public static int clampY(Sprite mover, Sprite solid, int dy) {
		if (mover.getLeft() >= solid.getLeft() + solid.getWidth() || solid.getLeft() >= mover.getLeft() + mover.getWidth()) {
			return dy;
		}
		if (dy > 0 && mover.getTop() + mover.getHeight() <= solid.getTop()) {
			return Math.min(dy, solid.getTop() - (mover.getTop() + mover.getHeight()));
		}
		if (dy < 0 && mover.getTop() >= solid.getTop() + solid.getHeight()) {
			return Math.max(dy, solid.getTop() + solid.getHeight() - mover.getTop());
		}
		return dy;
	}
}
