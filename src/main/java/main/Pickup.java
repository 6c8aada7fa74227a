package main;

import app.entity.Item;
import item.Entity;
import javax.microedition.lcdui.Graphics;

/**
 * An item lying on the map: passable, and the hero picks it up by touching it (Combatant.move).
 */
public final class Pickup extends Item
{
	private Entity entity;

	public Pickup(Entity entity, short x, short y)
	{
		super((byte) 0, false, x, y, (short) 0, (short) 16, (short) 16, (short) 0);
		this.entity = entity;
	}

	/**
	 * Goes into the hero's bag (and counts for its tasks); a full bag leaves it lying.
	 */
	public final void onTouch(Hero hero)
	{
		// done stops a second pickup on later touches; a failed add leaves it lying, so a later
		// touch tries again.
		if (!done && hero.addEntity(entity)) {
			done = true;
		}
	}

	/** There is no sheet to step. */
	public final boolean update(int ms)
	{
		return false;
	}

	public final void draw(Graphics g, int x, int y)
	{
		entity.draw(g, x, y);
	}

	// members used by scripts
	public final Entity getEntity()
	{
		return entity;
	}
}
