package lib.game.engine.core.transform;

/**
 * transforms[tile][sprite]: the MIDP transform that a tile drawn with transform "tile" takes when
 * the whole frame is drawn with transform "sprite" (the tile's transform, then the frame's).
 */
public final class FlipTable {

	/**
	 * Rows and columns are the MIDP Sprite transform values 0 to 7, and 0 is the identity. The
	 * order of the indices matters: [1][4] is 5 but [4][1] is 6.
	 */
	public static final byte[][] transforms = {
		{0, 1, 2, 3, 4, 5, 6, 7},
		{1, 0, 3, 2, 5, 4, 7, 6},
		{2, 3, 0, 1, 6, 7, 4, 5},
		{3, 2, 1, 0, 7, 6, 5, 4},
		{4, 6, 5, 7, 0, 2, 1, 3},
		{5, 7, 4, 6, 1, 3, 0, 2},
		{6, 4, 7, 5, 2, 0, 3, 1},
		{7, 5, 6, 4, 3, 1, 2, 0}
	};
}
