package item;

import main.Hero;

/**
 * Item type 0: a stackable item. Subtype 0 restores health, 1 mana, 2 both by the level value;
 * 3 (materials, task goods) and 4 (key items, kept in the special tab) cannot be used.
 */
public class ConsumableItem extends Entity
{
	public ConsumableItem(byte subtype, short id, String name, short level, String description, int price)
	{
		super(subtype, id, name, level, description, price);
	}

	public boolean use(Hero hero)
	{
		if (this.subtype < 0 || this.subtype > 2)
			return false;
		// The removal is checked before any effect, so nothing is restored when none is left.
		if (!hero.getInventory().remove(this, 1))
			return false;
		// Subtype 2 passes both tests and restores health and mana.
		if (this.subtype == 0 || this.subtype == 2)
			hero.heal(this.level);
		if (this.subtype == 1 || this.subtype == 2)
			hero.restoreMana(this.level);
		return true;
	}
}
