/*
 * Abstract base type with no members of its own; Tile extends it.
 */
package game.sprite;

public abstract class Drawable {
}
