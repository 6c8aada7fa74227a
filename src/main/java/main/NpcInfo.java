package main;

import game.data.GameDataTables;
import task.Task;

/**
 * An NPC row of the npc table: who it is and the tasks it gives and takes back.
 */
public final class NpcInfo
{
	private short id;
	private String name;
	private String text2;
	private String text3;
	private short imageId;
	private byte shopId;
	private byte direction;
	/**
	 * Null until bindPlayer is called; the two task queries pass it on as it stands.
	 */
	private Hero player;

	public NpcInfo(short id, String name, String text2, String text3, short imageId, byte shopId, byte direction)
	{
		this.id = id;
		this.name = name;
		this.text2 = text2;
		this.text3 = text3;
		this.imageId = imageId;
		this.shopId = shopId;
		this.direction = direction;
	}

	public final short getId()
	{	return this.id;	}

	/**
	 * Must be called before getOfferedTasks or getTasksToHandIn, which look the tasks up for this
	 * hero.
	 */
	public final void bindPlayer(Hero hero)
	{	this.player = hero;	}

	// tasks this NPC offers that the hero has not taken
	public final Task[] getOfferedTasks()
	{	return GameDataTables.getInstance().getTasksFor(this.id, this.player);	}

	// the hero's tasks that are done and handed in to this NPC
	public final Task[] getTasksToHandIn()
	{	return GameDataTables.getInstance().getAvailableTasks(this.id, this.player);	}

	// the image of its sprite on the map (/Npc/<id>.png)
	public final short getImageId()
	{	return this.imageId;	}

	// the shop it keeps (the shop command opens it)
	public final byte getShopId()
	{	return this.shopId;	}
}
