/*
 * Empty abstract base type with no members of its own.
 */
package app.scene;

public abstract class Renderable {
}
