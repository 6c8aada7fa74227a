package item;

/**
 * Item type 2: an inlay gem. Subtype = group * 10 + kind; group 0 fits the round slots, group 1
 * the diamond slots; the level is the bonus it adds to its kind's stat.
 */
public final class ArmorItem extends Entity
{
	public ArmorItem(byte subtype, short id, String name, short level, String description, int price)
	{
		super(subtype, id, name, level, description, price);
	}

	/**
	 * Subtype 13 gives group 1 (diamond slots) and kind 3 (speed).
	 */
	public final int group()
	{	return this.subtype / 10;	}

	// 0 attack, 1 defense, 2 agility, 3 speed, 4 health, 5 mana, 7 health and mana, 9 attack and defense
	public final int kind()
	{	return this.subtype % 10;	}

	/**
	 * The item id, which EquipInfo.save writes for each inlaid gem.
	 */
	public final int code()
	{	return this.id;	}

	public final String name()
	{	return this.name;	}

	public final short bonus()
	{	return this.level;	}
}
