package item;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Hero;

/**
 * An inventory item built from one row of the item or equipment table.
 */
public abstract class Entity
{
	protected byte subtype;
	protected short id;
	protected String name;
	protected short level;
	protected String description;
	protected int price;
	protected Image icon;

	public Entity(byte subtype, short id, String name, short level, String description, int price)
	{
		this.subtype = subtype;
		this.id = id;
		this.name = name;
		this.level = level;
		this.description = description;
		this.price = price;
	}

	public final void setIcon(Image icon)
	{	this.icon = icon;	}

	/**
	 * name and description are null afterwards; getName then returns null.
	 */
	public void dispose()
	{
		this.icon = null;
		this.name = null;
		this.description = null;
	}

	public final short getId()
	{	return this.id;	}

	public final String getName()
	{	return this.name;	}

	public final int getPrice()
	{	return this.price;	}

	/**
	 * A price of 0 or less marks an item that cannot be sold.
	 */
	public boolean isSellable()
	{	return this.price > 0;	}

	public boolean canDestroy()
	{	return true;	}

	/**
	 * Uses the item on the hero; false means it cannot be used.
	 */
	public boolean use(Hero hero)
	{	return false;	}

	// the icon is centred on (x, y)
	public final void draw(Graphics g, int x, int y)
	{
		if (this.icon != null)
			g.drawImage(this.icon, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public String toString()
	{	return this.name + " " + this.description;	}
}
