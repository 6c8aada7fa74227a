/*
 * Holds a piece of equipment's base stats and two gem slot arrays, and adds both to a Combatant.
 * refresh adds to whatever stats the combatant holds at the time, so it belongs after a restore;
 * attach sets the equipment on the hero and then calls restoreStats. save and load always use a
 * fixed record of six shorts, the same record that writeEmpty writes and readEmpty skips.
 */
package item;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import game.data.GameDataTables;
import main.Combatant;
import main.Hero;

/**
 * A piece of equipment: stat bonuses plus up to three round and three diamond gem slots (table
 * fields type and place give the slot counts).
 */
public final class EquipInfo extends Entity
{
	private static final int MAX_SLOTS = 3;

	private short attack;
	private short defense;
	private short hitRate;
	private short dodgeRate;
	private short speed;
	private short health;
	private ArmorItem[] armors;
	private ArmorItem[] gems;

	public EquipInfo(short id, String name, String description, short attack, short defense, short hitRate,
			short dodgeRate, short speed, short health, short type, short place, int price)
	{
		// Subtype and level are always 0 here; level() counts inlaid gems instead of reading the
		// stored level.
		super((byte) 0, id, name, (short) 0, description, price);
		this.attack = attack;
		this.defense = defense;
		this.hitRate = hitRate;
		this.dodgeRate = dodgeRate;
		this.speed = speed;
		this.health = health;
		// Slot counts are clamped to 0..3: a type of 5 gives three round slots, and a negative
		// type gives none.
		this.armors = new ArmorItem[Math.max(0, Math.min(MAX_SLOTS, type))];
		this.gems = new ArmorItem[Math.max(0, Math.min(MAX_SLOTS, place))];
	}

	public final String name()
	{	return this.name;	}

	// the number of gems inlaid; each one makes the next inlay dearer
	public final int level()
	{
		int n = 0;
		for (int i = 0; i < this.armors.length; i++)
			if (this.armors[i] != null)
				n++;
		for (int i = 0; i < this.gems.length; i++)
			if (this.gems[i] != null)
				n++;
		return n;
	}

	public final ArmorItem[] armorSlots()
	{	return this.armors;	}

	public final ArmorItem[] gemSlots()
	{	return this.gems;	}

	public final ArmorItem armorAt(int i)
	{	return this.armors[i];	}

	public final ArmorItem gemAt(int i)
	{	return this.gems[i];	}

	public final void setArmorAt(int i, ArmorItem gem)
	{	this.armors[i] = gem;	}

	public final void setGemAt(int i, ArmorItem gem)
	{	this.gems[i] = gem;	}

	/**
	 * Adds the equipment's and its gems' bonuses on top of the stats just restored.
	 */
	public final void refresh(Combatant c)
	{
		// hitRate and dodgeRate both go into agility, as does a kind-2 gem.
		int att = this.attack, def = this.defense, agi = this.hitRate + this.dodgeRate;
		int spd = this.speed, hp = this.health, mp = 0;
		// One loop covers both arrays; indexes past armors.length map into gems. With two round
		// slots, i = 3 reads gems[1]. Gem kinds outside the switch add nothing.
		for (int i = 0; i < this.armors.length + this.gems.length; i++)
		{
			ArmorItem g = i < this.armors.length ? this.armors[i] : this.gems[i - this.armors.length];
			if (g == null)
				continue;
			int b = g.bonus();
			switch (g.kind())
			{
			case 0: att += b; break;
			case 1: def += b; break;
			case 2: agi += b; break;
			case 3: spd += b; break;
			case 4: hp += b; break;
			case 5: mp += b; break;
			case 7: hp += b; mp += b; break;
			case 9: att += b; def += b; break;
			}
		}
		// Values are added to the current stats, so a second refresh without a restore counts the
		// bonuses twice. For example, attack 10 with a kind-9 gem of bonus 3 adds 13 to attack and
		// 3 to defense.
		c.setAttack((short) (c.getAttack() + att));
		c.setDefense((short) (c.getDefense() + def));
		c.setAgility((short) (c.getAgility() + agi));
		c.setSpeed((short) (c.getSpeed() + spd));
		c.setMaxHealth(c.getMaxHealth() + hp);
		c.setMaxMana((short) (c.getMaxMana() + mp));
	}

	// equips it; the menu then puts the old equipment into this bag cell
	public final boolean use(Hero hero)
	{
		this.attach(hero);
		return true;
	}

	public final void attach(Hero hero)
	{
		hero.setEquipment(this);
		hero.restoreStats();
	}

	public final void save(DataOutputStream dos) throws IOException
	{
		// Writes three ids per array, using -1 for an empty slot or one this item lacks, so the
		// record is always 12 bytes.
		for (int i = 0; i < MAX_SLOTS; i++)
			dos.writeShort(i < this.armors.length && this.armors[i] != null ? this.armors[i].getId() : -1);
		for (int i = 0; i < MAX_SLOTS; i++)
			dos.writeShort(i < this.gems.length && this.gems[i] != null ? this.gems[i].getId() : -1);
	}

	public final void load(DataInputStream dis) throws IOException
	{
		// Reads 0 to 2 go to the round slots and 3 to 5 to the diamond slots. Ids for slots the
		// item lacks are still read and then dropped, which keeps the stream aligned.
		for (int i = 0; i < MAX_SLOTS * 2; i++)
		{
			short gemId = dis.readShort();
			ArmorItem[] slots = i < MAX_SLOTS ? this.armors : this.gems;
			int j = i % MAX_SLOTS;
			if (j < slots.length)
				slots[j] = gemId < 0 ? null : (ArmorItem) GameDataTables.getInstance().getItem(gemId);
		}
	}

	public static void writeEmpty(DataOutputStream dos) throws IOException
	{
		for (int i = 0; i < MAX_SLOTS * 2; i++)
			dos.writeShort(-1);
	}

	public static void readEmpty(DataInputStream dis) throws IOException
	{
		for (int i = 0; i < MAX_SLOTS * 2; i++)
			dis.readShort();
	}

	public final String toString()
	{
		String s = this.name;
		if (this.attack != 0) s += " 攻+" + this.attack;
		if (this.defense != 0) s += " 防+" + this.defense;
		if (this.health != 0) s += " 血+" + this.health;
		if (this.speed != 0) s += " 速+" + this.speed;
		return s + " " + this.description;
	}
}
