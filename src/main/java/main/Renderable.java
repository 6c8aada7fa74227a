package main;

import javax.microedition.lcdui.Graphics;

/**
 * Drawable helper that is picked per unit through accepts().
 */
public interface Renderable
{
	/**
	 * Renders the object at the given screen position.
	 *
	 * @param g       the graphics context
	 * @param screenX screen x coordinate
	 * @param screenY screen y coordinate
	 */
	void render(Graphics g, int screenX, int screenY);

	/**
	 * Returns true if this renderer should be drawn for the given unit.
	 */
	boolean accepts(Combatant unit);
}
