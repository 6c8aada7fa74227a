package app.ui;

import app.entity.Sprite;

/**
 * Static collision helpers of the world: rectangles and sprite bounds.
 */
public final class BattleScreen {

	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static boolean collides(Sprite a, Sprite b) {
		return rectsOverlap(a.getLeft(), a.getTop(), a.getWidth(), a.getHeight(),
				b.getLeft(), b.getTop(), b.getWidth(), b.getHeight());
	}
}
