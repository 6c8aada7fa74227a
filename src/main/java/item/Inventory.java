/*
 * Keeps the hero's bag in three parallel tabs of CELLS cells: stackable items with counts,
 * one-per-cell equipment pieces, and ConsumableItems of subtype 4 in their own stacking tab.
 * cellsFor and countsFor pick the item or special arrays for an entity, so hasRoom, addCount,
 * getTotalCount and remove share one path for both stacking tabs, while equipment takes its own
 * branch. init must run before any other method because it creates the arrays; clear empties them
 * in place. save and load handle the tabs in the same fixed order, so the stream layout stays in
 * step.
 */
package item;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import game.data.GameDataTables;

/**
 * The hero's bag: three tabs of 24 cells each. Items (consumables, quick-key items, gems) and
 * special goods (key items, consumable subtype 4) stack up to 99 per cell; each piece of
 * equipment takes a cell.
 */
public final class Inventory
{
	/**
	 * Cells per tab; save and load write exactly this many records per tab, so changing it changes
	 * the stream layout.
	 */
	public static final int CELLS = 24;
	/**
	 * Most of one kind a single cell holds; it fits in the byte counts, which reach at most 127.
	 */
	private static final int STACK = 99;

	private Entity[] items;
	private byte[] itemCounts;
	private EquipInfo[] equipment;
	private Entity[] specials;
	private byte[] specialCounts;

	public final void init()
	{
		this.items = new Entity[CELLS];
		this.itemCounts = new byte[CELLS];
		this.equipment = new EquipInfo[CELLS];
		this.specials = new Entity[CELLS];
		this.specialCounts = new byte[CELLS];
	}

	public final void clear()
	{
		for (int i = 0; i < CELLS; i++)
		{
			this.items[i] = null;
			this.itemCounts[i] = 0;
			this.equipment[i] = null;
			this.specials[i] = null;
			this.specialCounts[i] = 0;
		}
	}

	public final Entity[] getSlots()
	{	return this.items;	}

	public final Entity getItem(int i)
	{	return this.items[i];	}

	public final Entity getEquipment(int i)
	{	return this.equipment[i];	}

	public final Entity getSpecialItem(int i)
	{	return this.specials[i];	}

	public final byte getItemCount(int i)
	{	return this.itemCounts[i];	}

	public final byte getSpecialCount(int i)
	{	return this.specialCounts[i];	}

	public final boolean add(Entity e)
	{	return this.addCount(e, 1);	}

	/**
	 * Room for count more of e: free stack space plus empty cells (one per equipment piece).
	 */
	public final boolean hasRoom(Entity e, int count)
	{
		if (e == null || count <= 0)
			return false;
		int room = 0;
		// Stops early once room reaches count. Example: an empty tab and count 150 gives room 99
		// after the first cell and 198 after the second, so the loop ends there and the method
		// returns true.
		for (int i = 0; i < CELLS && room < count; i++)
		{
			if (e instanceof EquipInfo)
			{
				// Each empty equipment cell holds one piece, so count pieces need count free
				// cells.
				if (this.equipment[i] == null)
					room++;
			}
			else
			{
				Entity[] cells = this.cellsFor(e);
				byte[] counts = this.countsFor(e);
				if (cells[i] == null)
					room += STACK;
				else if (cells[i].getId() == e.getId())
					room += STACK - counts[i];
			}
		}
		return room >= count;
	}

	/**
	 * Adds count of e, filling existing stacks first; nothing is added when there is no room.
	 * Each piece of equipment is built fresh from the table (shops share their instances).
	 */
	public final boolean addCount(Entity e, int count)
	{
		// Checking room first makes the add all or nothing, so the loops below never run out of
		// space.
		if (!this.hasRoom(e, count))
			return false;
		if (e instanceof EquipInfo)
		{
			for (int i = 0; i < CELLS && count > 0; i++)
				if (this.equipment[i] == null)
				{
					// Each piece gets its own instance from the table rather than e, so pieces in
					// different cells hold separate state.
					this.equipment[i] = GameDataTables.getInstance().getEquip(e.getId());
					count--;
				}
			return true;
		}
		Entity[] cells = this.cellsFor(e);
		byte[] counts = this.countsFor(e);
		// Pass 0 tops up stacks of the same id, pass 1 fills empty cells. Example: one cell
		// holding 90 and count 15 puts 9 there, making 99, and the other 6 go into the first empty
		// cell.
		for (int pass = 0; pass < 2; pass++)
			for (int i = 0; i < CELLS && count > 0; i++)
			{
				if (pass == 0 ? (cells[i] != null && cells[i].getId() == e.getId()) : cells[i] == null)
				{
					// Capped by the free space in the cell, which is 99 for an empty cell since
					// its count is 0.
					int n = Math.min(count, STACK - counts[i]);
					cells[i] = e;
					counts[i] += n;
					count -= n;
				}
			}
		return true;
	}

	// how many of e the bag holds
	public final int getTotalCount(Entity e)
	{
		int n = 0;
		for (int i = 0; i < CELLS; i++)
		{
			// Equipment counts one per matching piece; the stacking tabs add up the counts of
			// matching cells.
			if (e instanceof EquipInfo)
			{
				if (this.equipment[i] != null && this.equipment[i].getId() == e.getId())
					n++;
			}
			else if (this.cellsFor(e)[i] != null && this.cellsFor(e)[i].getId() == e.getId())
				n += this.countsFor(e)[i];
		}
		return n;
	}

	/**
	 * Removes count of e from the last stacks first; nothing is removed when fewer are held.
	 */
	public final boolean remove(Entity e, int count)
	{
		// Checking the total first makes removal all or nothing.
		if (e == null || count <= 0 || this.getTotalCount(e) < count)
			return false;
		// Walks from the last cell down, so later cells are emptied before earlier ones.
		for (int i = CELLS - 1; i >= 0 && count > 0; i--)
		{
			if (e instanceof EquipInfo)
			{
				if (this.equipment[i] != null && this.equipment[i].getId() == e.getId())
				{
					this.equipment[i] = null;
					count--;
				}
				continue;
			}
			Entity[] cells = this.cellsFor(e);
			byte[] counts = this.countsFor(e);
			if (cells[i] != null && cells[i].getId() == e.getId())
			{
				int n = Math.min(count, counts[i]);
				counts[i] -= n;
				count -= n;
				// An emptied cell is cleared so hasRoom and addCount treat it as free.
				if (counts[i] <= 0)
				{
					counts[i] = 0;
					cells[i] = null;
				}
			}
		}
		return true;
	}

	public final void removeItems(int i, int count)
	{
		// Removing more than the cell holds takes it to 0 rather than below; this acts on the item
		// tab only.
		this.itemCounts[i] -= Math.min(count, this.itemCounts[i]);
		if (this.itemCounts[i] <= 0)
		{
			this.itemCounts[i] = 0;
			this.items[i] = null;
		}
	}

	public final void removeEquipment(int i)
	{	this.equipment[i] = null;	}

	/**
	 * Puts equip straight into cell i with no room check, replacing whatever was there.
	 */
	public final void replaceEquipment(EquipInfo equip, int i)
	{	this.equipment[i] = equip;	}

	public final boolean hasEquip(EquipInfo equip)
	{
		for (int i = 0; i < CELLS; i++)
			if (this.equipment[i] != null && this.equipment[i].getId() == equip.getId())
				return true;
		return false;
	}

	private Entity[] cellsFor(Entity e)
	{	return this.isSpecial(e) ? this.specials : this.items;	}

	private byte[] countsFor(Entity e)
	{	return this.isSpecial(e) ? this.specialCounts : this.itemCounts;	}

	private boolean isSpecial(Entity e)
	{	return e instanceof ConsumableItem && e.subtype == 4;	}

	/**
	 * Per tab and cell: short id (-1 empty), then the count, or the gem slots for equipment.
	 */
	public final void save(DataOutputStream dos) throws IOException
	{
		// Layout: CELLS records of short id and byte count for items, then CELLS equipment
		// records, then CELLS special records; an id of -1 marks an empty cell.
		for (int i = 0; i < CELLS; i++)
		{
			dos.writeShort(this.items[i] == null ? -1 : this.items[i].getId());
			dos.writeByte(this.itemCounts[i]);
		}
		for (int i = 0; i < CELLS; i++)
		{
			if (this.equipment[i] == null)
			{
				dos.writeShort(-1);
				// An empty equipment cell still writes placeholder state, so each equipment record
				// has the shape load expects.
				EquipInfo.writeEmpty(dos);
			}
			else
			{
				dos.writeShort(this.equipment[i].getId());
				this.equipment[i].save(dos);
			}
		}
		for (int i = 0; i < CELLS; i++)
		{
			dos.writeShort(this.specials[i] == null ? -1 : this.specials[i].getId());
			dos.writeByte(this.specialCounts[i]);
		}
	}

	public final void load(DataInputStream dis) throws IOException
	{
		GameDataTables data = GameDataTables.getInstance();
		short id;
		for (int i = 0; i < CELLS; i++)
		{
			id = dis.readShort();
			// Items and specials both resolve through getItem; the count is read even for an empty
			// cell to keep the stream aligned.
			this.items[i] = id < 0 ? null : data.getItem(id);
			this.itemCounts[i] = dis.readByte();
		}
		for (int i = 0; i < CELLS; i++)
		{
			id = dis.readShort();
			if (id < 0)
			{
				this.equipment[i] = null;
				// Consumes the placeholder that save wrote for an empty cell.
				EquipInfo.readEmpty(dis);
			}
			else
			{
				// A fresh table instance then takes the saved per-piece state.
				this.equipment[i] = data.getEquip(id);
				this.equipment[i].load(dis);
			}
		}
		for (int i = 0; i < CELLS; i++)
		{
			id = dis.readShort();
			this.specials[i] = id < 0 ? null : data.getItem(id);
			this.specialCounts[i] = dis.readByte();
		}
	}
}
