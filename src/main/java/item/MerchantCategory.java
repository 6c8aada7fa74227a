package item;

/**
 * A shop's goods, each row with the reputation needed to buy it.
 */
public final class MerchantCategory
{
	private String name;
	private Entity[] goods;
	private short[] reputations;

	/**
	 * The arrays are kept as given, and reputations[row] belongs to goods[row].
	 */
	public MerchantCategory(String name, Entity[] goods, short[] reputations)
	{
		this.name = name;
		this.goods = goods;
		this.reputations = reputations;
	}

	public final String getName()
	{	return this.name;	}

	// a copy, since the shop view clears the array it is given
	public final Entity[] getItems()
	{
		Entity[] copy = new Entity[this.goods.length];
		System.arraycopy(this.goods, 0, copy, 0, this.goods.length);
		return copy;
	}

	public final int getRequiredReputation(int row)
	{	return this.reputations[row];	}

	/**
	 * After this call every getter fails, because the fields are null.
	 */
	public final void dispose()
	{
		// This also empties the array passed to the constructor, since it was kept rather than
		// copied.
		for (int i = 0; i < this.goods.length; i++)
			this.goods[i] = null;
		this.goods = null;
		this.reputations = null;
		this.name = null;
	}
}
