/*
 * Loads fixed-width binary tables and their '|'-separated text files out of one pak archive, and
 * builds game objects from table rows on request. loadTables must run before any getter. It fills
 * the byte buffers and text columns, sizes the item and shop caches, and builds every Task up
 * front before dropping the task buffer and texts. Each getter finds a value with readField from a
 * row index, column index, column count and field width, then passes the values and text columns
 * to a constructor. Items and shops are cached by id; characters, equips, NPCs, traps and skill
 * upgrades are built anew on each call.
 */
package game.data;

import item.ArmorItem;
import item.ConsumableItem;
import item.Entity;
import item.EquipInfo;
import item.MerchantCategory;
import item.WeaponItem;

import main.BossCharacter;
import main.BossEnemy;
import main.CombatUnit;
import main.Combatant;
import main.EnemyUnit;
import main.Hero;
import main.IconCache;
import main.Enemy;
import main.MonsterCharacter;
import main.NpcCharacter;
import main.NpcInfo;
import main.Skill;
import main.SkillUpgrade;
import main.SpecialCharacter;
import main.Trap;
import task.Task;

/**
 * Each table keeps three static sizes: columns per row, bytes per field, and the number of text
 * columns read from its paired text file.
 */
public final class GameDataTables {
	private static GameDataTables instance;

	/**
	 * Every table and text file is read through this archive, which the constructor opens.
	 */
	private PakArchive pakArchive;
	
	// ===== items =====

	private static byte itemColumns = 7;
	/**
	 * Every table here uses 2-byte fields, so a row takes columns * 2 bytes; with 7 columns an
	 * item row spans 14 bytes.
	 */
	private static byte itemFieldBytes = 2;
	/**
	 * Text column 0 and column 1 are both handed to the item constructors, one on each side of the
	 * level argument.
	 */
	private static byte itemTextColumns = 2;

	private byte[] itemData;
	private String[][] itemTexts;
	/**
	 * A cache that getItem fills one id at a time; loadTables sizes it to the item row count, and
	 * createItem never touches it.
	 */
	private Entity items[];

	// ===== characters =====

	private static byte characterColumns = 22;
	/**
	 * A character row is 22 fields of 2 bytes, or 44 bytes, so row 3 starts at 3*44+2 = 134 in
	 * characterData, past the 2-byte count.
	 */
	private static byte characterFieldBytes = 2;
	private static byte characterTextColumns = 2;

	private byte[] characterData;
	private String[][] characterTexts;

	// ===== equips =====

	private static byte equipColumns = 10;
	private static byte equipFieldBytes = 2;
	private static byte equipTextColumns = 2;

	private byte[] equipData;
	private String[][] equipTexts;

	// ===== shops =====

	private static byte shopColumns = 2;
	private static byte shopFieldBytes = 2;
	/**
	 * getShop passes only column 0 of the shop texts to MerchantCategory.
	 */
	private static byte shopTextColumns = 1;

	/**
	 * Shop item rows link shops to goods: getShop reads field 1 as the shop id, field 2 as the
	 * goods id and field 3 as the quantity.
	 */
	private static byte shopItemColumns = 4;
	private static byte shopItemFieldBytes = 2;

	private byte[] shopData;
	private String[][] shopTexts;
	private byte[] shopItemData;
	/**
	 * loadTables reads these with zero text columns, so this holds an empty outer array, though
	 * the shop item row count is still read.
	 */
	private String[][] shopItemTexts;
	/**
	 * Filled per id by getShop and sized to the shop row count in loadTables.
	 */
	private MerchantCategory[] shops;

	// ===== tasks =====

	private static byte taskColumns = 17;
	private static byte taskFieldBytes = 2;
	private static byte taskTextColumns = 2;

	private byte[] taskData;
	private String[][] taskTexts;
	/**
	 * Built in full by loadTables; the task buffer and texts are dropped afterwards, so task
	 * values exist only through this array.
	 */
	private Task[] tasks;

	// ===== NPCs =====

	private static byte npcColumns = 4;
	private static byte npcFieldBytes = 2;
	/**
	 * getNpc passes all three text columns to NpcInfo.
	 */
	private static byte npcTextColumns = 3;

	
	private byte[] npcData;
	private String[][] npcTexts;

	// ===== hobj =====

	private static byte hobjColumns = 10;
	private static byte hobjFieldBytes = 2;
	private static byte hobjTextColumns = 1;

	
	private byte[] hobjData;
	private String[][] hobjTexts;

	// ===== skills =====

	private static byte skillColumns = 9;
	private static byte skillFieldBytes = 2;
	private static byte skillTextColumns = 2;

	private byte[] skillData;
	private String[][] skillTexts;

	/**
	 * getSkillPoint reads fields 1 to 3 and then three requirement fields, 4 to 6.
	 */
	private static byte skillPointColumns = 7;
	private static byte skillPointFieldBytes = 2;
	private static byte skillPointTextColumns = 2;

	private byte[] skillPointData;
	private String[][] skillPointTexts;

	/**
	 * Rows are grouped per skill by applySkillLevel's row arithmetic, with four stat fields, 1 to
	 * 4, per row.
	 */
	private static byte skillLevelColumns = 5;
	private static byte skillLevelFieldBytes = 2;
	private static byte skillLevelTextColumns = 1;

	private byte[] skillLevelData;
	private String[][] skillLevelTexts;

	/**
	 * The static instance is overwritten by every construction, so getInstance returns the most
	 * recently built object, building one on first use.
	 */
	public GameDataTables() {
		instance = this;
		// Every path in loadTables is resolved inside this archive.
		this.pakArchive = new PakArchive("/DataBase/hd.pak");
	}

	/**
	 * Creates an object through the constructor, which stores itself in instance, so the new
	 * expression's value is not needed; tables are not loaded here, so loadTables must still be
	 * called.
	 */
	public static GameDataTables getInstance()
	{	if (instance == null) new GameDataTables();
		return instance;	}

	/**
	 * Each table is handled in the same order: the byte buffer is read first, because its leading
	 * two bytes give the row count that sizes the text arrays and caches.
	 */
	public final void loadTables() {
		int count;
		long reward;
		
		this.itemData = this.readPakBytes("/item.arm");
		// If the first two bytes are 0x01 0x2C, the count is 1<<8 | 44 = 300.
		count = this.readRecordCount(this.itemData);
		this.itemTexts = this.readTexts("/item.ars", itemTextColumns, count);
		this.items = new Entity[count];

		this.characterData = this.readPakBytes("/character.spr");
		count = this.readRecordCount(this.characterData);
		this.characterTexts = this.readTexts("/character.sps", characterTextColumns, count);
				
		this.equipData = this.readPakBytes("/equ.arm");
		count = this.readRecordCount(this.equipData);
		this.equipTexts = this.readTexts("/equ.ars", equipTextColumns, count);

		this.shopData = this.readPakBytes("/shop.arm");
		count = this.readRecordCount(this.shopData);
		this.shopTexts = this.readTexts("/shop.ars", shopTextColumns, count);
		this.shops = new MerchantCategory[count];

		this.shopItemData = this.readPakBytes("/shopItem.arm");
		this.shopItemTexts = this.readTexts("/shopItem.ars", (byte) 0, this.readRecordCount(this.shopItemData));

		this.taskData = this.readPakBytes("/task.arm");
		count = this.readRecordCount(this.taskData);
		this.taskTexts = this.readTexts("/task.ars", taskTextColumns, count);
		this.tasks = new Task[count];
		// Task arguments come from row fields 1 to 5 and 7 to 16 in a fixed order: field 3 goes
		// first, then the row index, then the two text columns.
		for (int i = 0; i < count; i++)
		{
			// readField yields a signed 16-bit value; widening to long and multiplying by 10L in
			// the call below turns a stored 500 into a reward of 5000.
			reward = this.readField(this.taskData, (short) i, 7, taskColumns, taskFieldBytes);
			// Field 15 becomes a boolean that is true only when the stored value is 0.
			this.tasks[i] = new Task(
				(byte) this.readField(this.taskData, (short) i, 3, taskColumns, taskFieldBytes),
				(short) i,
				this.taskTexts[0][i],
				this.taskTexts[1][i],
				(short) this.readField(this.taskData, (short) i, 1, taskColumns, taskFieldBytes),
				(short) this.readField(this.taskData, (short) i, 2, taskColumns, taskFieldBytes),
				(short) this.readField(this.taskData, (short) i, 4, taskColumns, taskFieldBytes),
				(short) this.readField(this.taskData, (short) i, 5, taskColumns, taskFieldBytes),
				reward * 10L,
				(short) this.readField(this.taskData, (short) i, 8, taskColumns, taskFieldBytes),
				(short) this.readField(this.taskData, (short) i, 9, taskColumns, taskFieldBytes),
				(short) this.readField(this.taskData, (short) i, 10, taskColumns, taskFieldBytes),
				(short) this.readField(this.taskData, (short) i, 11, taskColumns, taskFieldBytes),
				(short) this.readField(this.taskData, (short) i, 12, taskColumns, taskFieldBytes),
				(short) this.readField(this.taskData, (short) i, 13, taskColumns, taskFieldBytes),
				(short) this.readField(this.taskData, (short) i, 14, taskColumns, taskFieldBytes),
				(this.readField(this.taskData, (short) i, 15, taskColumns, taskFieldBytes) == 0),
				(short) this.readField(this.taskData, (short) i, 16, taskColumns, taskFieldBytes)
			);
		}
		// Nothing reads taskData or taskTexts after this point, since every Task already holds its
		// values; unloadTables does not touch them for that reason.
		this.taskData = null;
		for (int i = 0; i < this.taskTexts.length; i++)
		{
			for (int ii = 0; ii < this.taskTexts[i].length; ii++)
				this.taskTexts[i][ii] = null;
			this.taskTexts[i] = null;
		}
		this.taskTexts = null;

		this.npcData = this.readPakBytes("/npc.arm");
		count = this.readRecordCount(this.npcData);
		this.npcTexts = this.readTexts("/npc.ars", npcTextColumns, count);

		this.hobjData = this.readPakBytes("/hobj.arm");
		count = this.readRecordCount(this.hobjData);
		this.hobjTexts = this.readTexts("/hobj.ars", hobjTextColumns, count);

		this.skillData = this.readPakBytes("/skill.arm");
		count = this.readRecordCount(this.skillData);
		this.skillTexts = this.readTexts("/skill.ars", skillTextColumns, count);

		this.skillPointData = this.readPakBytes("/skillPoint.arm");
		count = this.readRecordCount(this.skillPointData);
		this.skillPointTexts = this.readTexts("/skillPoint.ars", skillPointTextColumns, count);

		this.skillLevelData = this.readPakBytes("/skillLevel.arm");
		count = this.readRecordCount(this.skillLevelData);
		this.skillLevelTexts = this.readTexts("/skillLevel.ars", skillLevelTextColumns, count);
	}

	/**
	 * Requires a prior loadTables, since the text arrays, items and tasks are walked without null
	 * checks and only shops is tested for null. Cached items and shops are disposed before their
	 * slots are cleared.
	 */
	public final void unloadTables() {
		this.itemData = null;
		// Loops over itemTextColumns (2), which matches the outer length readTexts built for this
		// table.
		for (int i = 0; i < itemTextColumns; i++)
		{
			for (int ii = 0; ii < this.itemTexts[i].length; ii++)
				this.itemTexts[i][ii] = null;
			this.itemTexts[i] = null;
		}
		this.itemTexts = null;
		for (int i = 0; i < this.items.length; i++)
			if (this.items[i] != null)
			{
				this.items[i].dispose();
				this.items[i] = null;
			}
		this.items = null;

		this.characterData = null;
		for (int i = 0; i < this.characterTexts.length; i++)
		{
			for (int ii = 0; ii < this.characterTexts[i].length; ii++)
				this.characterTexts[i][ii] = null;
			this.characterTexts[i] = null;
		}
		this.characterTexts = null;
		
		this.equipData = null;
		for (int i = 0; i < this.equipTexts.length; i++)
		{
			for (int ii = 0; ii < this.equipTexts[i].length; ii++)
				this.equipTexts[i][ii] = null;
			this.equipTexts[i] = null;
		}
		this.equipTexts = null;
		
		this.shopData = null;
		for (int i = 0; i < this.shopTexts.length; i++)
		{
			for (int ii = 0; ii < this.shopTexts[i].length; ii++)
				this.shopTexts[i][ii] = null;
			this.shopTexts[i] = null;
		}
		this.shopTexts = null;
		this.shopItemData = null;
		for (int i = 0; i < this.shopItemTexts.length; i++)
		{
			for (int ii = 0; ii < this.shopItemTexts[i].length; ii++)
				this.shopItemTexts[i][ii] = null;
			this.shopItemTexts[i] = null;
		}
		this.shopItemTexts = null;
		if (this.shops != null)
		{
			for (int i = 0; i < this.shops.length; i++)
				if (this.shops[i] != null)
				{
					this.shops[i].dispose();
					this.shops[i] = null;
				}
			this.shops = null;
		}

		// Tasks are not disposed like items and shops; each one only has its texts cleared before
		// its slot is released.
		for (int i = 0; i < this.tasks.length; i++)
			if (this.tasks[i] != null)
			{
				this.tasks[i].clearTexts();
				this.tasks[i] = null;
			}
		this.tasks = null;

		this.npcData = null;
		for (int i = 0; i < this.npcTexts.length; i++)
		{
			for (int ii = 0; ii < this.npcTexts[i].length; ii++)
				this.npcTexts[i][ii] = null;
			this.npcTexts[i] = null;
		}
		this.npcTexts = null;

		this.hobjData = null;
		for (int i = 0; i < this.hobjTexts.length; i++)
		{
			for (int ii = 0; ii < this.hobjTexts[i].length; ii++)
				this.hobjTexts[i][ii] = null;
			this.hobjTexts[i] = null;
		}
		this.hobjTexts = null;

		this.skillData = null;
		for (int i = 0; i < this.skillTexts.length; i++)
		{
			for (int ii = 0; ii < this.skillTexts[i].length; ii++)
				this.skillTexts[i][ii] = null;
			this.skillTexts[i] = null;
		}
		this.skillTexts = null;

		this.skillPointData = null;
		for (int i = 0; i < this.skillPointTexts.length; i++)
		{
			for (int ii = 0; ii < this.skillPointTexts[i].length; ii++)
				this.skillPointTexts[i][ii] = null;
			this.skillPointTexts[i] = null;
		}
		this.skillPointTexts = null;

		this.skillLevelData = null;
		for (int i = 0; i < this.skillLevelTexts.length; i++)
		{
			for (int ii = 0; ii < this.skillLevelTexts[i].length; ii++)
				this.skillLevelTexts[i][ii] = null;
			this.skillLevelTexts[i] = null;
		}
		this.skillLevelTexts = null;
	}

	private byte[] readPakBytes(String fileName) {
		return this.pakArchive.readBytes(fileName);
	}

	/**
	 * Reads a big-endian signed 16-bit count from the first two bytes. The high byte keeps its
	 * sign, so 0x80 0x00 gives -32768, while the low byte is masked to 0..255.
	 */
	private static int readRecordCount(byte[] buffer) {
		int count = 0;
		count = buffer[0] << 8 | buffer[1] & 0xFF;
		return count;
	}

	// Texts are '|'-terminated entries; entry n belongs to column n % columns, row n / columns.
	private String[][] readTexts(String fileName, byte columns, int length) {
		int count = 0;
		int start = 0;
		String string;
		String[][] texts;
		
		
		// The outer index is the text column and the inner one the row, so texts[1][5] is column 1
		// of row 5; rows with no matching entry stay null.
		texts = new String[(int) columns][length];
		// The whole text file is read again for each column and only that column's entries are
		// kept; with 2 columns, entries 0, 2 and 4 go to column 0 rows 0, 1 and 2, and entries 1,
		// 3 and 5 go to column 1.
		for (int table = 0; table < columns; table++)
		{
			string = null;
			if (this.pakArchive != null)
			{
				string = this.pakArchive.readText(fileName);
			}
			count = start = 0;
			// Text after the last '|' is never stored, because only a terminator closes an entry.
			for (int i = 0; i < string.length(); i++)
				if (string.charAt(i) == '|')
				{
					if (count % columns == table)
						texts[table][count / columns] = new String(string.substring(start, i));
					count++;
						// The next entry starts just past the terminator, so "a|b|" yields "a" and
						// "b" with no separators kept.
						start = i + 1;
				}
		}
		return texts;
	}

	// Big-endian field of a fixed-size record; the leading fieldBytes hold the record count.
	private static int readField(byte[] buffer, int record, int field, byte columns, byte fieldBytes) {
		int offset = 0;
		// With 7 columns and 2-byte fields, record 3 field 5 starts at 3*7*2 + 5*2 + 2 = 54 and is
		// read from bytes 54 and 55.
		offset = record * columns * fieldBytes + field * fieldBytes + fieldBytes;
		// The high byte is sign-extended and the low byte masked, giving -32768..32767; callers
		// that cast to byte keep only the low 8 bits.
		return buffer[offset] << 8 | buffer[offset + 1] & 0xFF;
	}
	
	/**
	 * Builds a new item on every call, bypassing the items cache but decoding the same row fields
	 * as getItem: 1 type, 2 subtype, 3 and 4 icon group and index, 5 level, 6 price. Types 0, 1
	 * and 2 select the consumable, weapon and armor classes.
	 */
	public final Entity createItem(short id) {
		int price;
		Entity e = null;
		byte type = (byte) this.readField(this.itemData, id, 1, itemColumns, itemFieldBytes);
		byte subtype = (byte) this.readField(this.itemData, id, 2, itemColumns, itemFieldBytes);
		byte iconGroup = (byte) this.readField(this.itemData, id, 3, itemColumns, itemFieldBytes);
		byte iconIndex = (byte) this.readField(this.itemData, id, 4, itemColumns, itemFieldBytes);
		short level = (short) this.readField(this.itemData, id, 5, itemColumns, itemFieldBytes);
		price = this.readField(this.itemData, id, 6, itemColumns, itemFieldBytes);
		switch (type)
		{
		case 0:
			e = new ConsumableItem(subtype, id, this.itemTexts[0][id], level, this.itemTexts[1][id], price);
			break;
		case 1:
			e = new WeaponItem(subtype, id, this.itemTexts[0][id], level, this.itemTexts[1][id], price);
			break;
		case 2:
			e = new ArmorItem(subtype, id, this.itemTexts[0][id], level, this.itemTexts[1][id], price);
			break;
		}
		e.setIcon(IconCache.getIcon(iconGroup, iconIndex));
		return e;
	}

	/**
	 * Negative ids return null. Otherwise the row is decoded once, and the same object is returned
	 * on later calls until unloadTables disposes it.
	 */
	public final Entity getItem(short id) {
		int price;
		if (id < 0) 
			return null;
		if (this.items[id] == null)
		{
			byte type = (byte) this.readField(this.itemData, id, 1, itemColumns, itemFieldBytes);
			byte subtype = (byte) this.readField(this.itemData, id, 2, itemColumns, itemFieldBytes);
			byte iconGroup = (byte) this.readField(this.itemData, id, 3, itemColumns, itemFieldBytes);
			byte iconIndex = (byte) this.readField(this.itemData, id, 4, itemColumns, itemFieldBytes);
			short level = (short) this.readField(this.itemData, id, 5, itemColumns, itemFieldBytes);
			price = this.readField(this.itemData, id, 6, itemColumns, itemFieldBytes);
			switch (type)
			{
			case 0:
				this.items[id] = new ConsumableItem(subtype, id, this.itemTexts[0][id], level, this.itemTexts[1][id], price);
				break;
			case 1:
				this.items[id] = new WeaponItem(subtype, id, this.itemTexts[0][id], level, this.itemTexts[1][id], price);
				break;
			case 2:
				this.items[id] = new ArmorItem(subtype, id, this.itemTexts[0][id], level, this.itemTexts[1][id], price);
				break;
			}
			this.items[id].setIcon(IconCache.getIcon(iconGroup, iconIndex));
		}
		return this.items[id];
	}

	public final String getCharacterName(short id) {
		return this.characterTexts[0][id];
	}
	
	/**
	 * Builds a new combatant on each call from fields 1 to 21 of the character row, then attaches
	 * the skills whose owner field matches it.
	 */
	public final Combatant getCharacter(short id) {
		Combatant c = null;
		// Health and experience are read as long and multiplied by 10 when passed on, so a stored
		// 1200 becomes 12000.
		long health = this.readField(this.characterData, id, 1, characterColumns, characterFieldBytes);
		short attack = (short) this.readField(this.characterData, id, 2, characterColumns, characterFieldBytes);
		short defense = (short) this.readField(this.characterData, id, 3, characterColumns, characterFieldBytes);
		short hitRate = (short) this.readField(this.characterData, id, 4, characterColumns, characterFieldBytes);
		short dodgeRate = (short) this.readField(this.characterData, id, 5, characterColumns, characterFieldBytes);
		short speed = (short) this.readField(this.characterData, id, 6, characterColumns, characterFieldBytes);
		byte kind = (byte) this.readField(this.characterData, id, 7, characterColumns, characterFieldBytes);
		byte element = (byte) this.readField(this.characterData, id, 8, characterColumns, characterFieldBytes);
		byte level = (byte) this.readField(this.characterData, id, 9, characterColumns, characterFieldBytes);
		short gold = (short) this.readField(this.characterData, id, 10, characterColumns, characterFieldBytes);
		long experience = this.readField(this.characterData, id, 11, characterColumns, characterFieldBytes);

		byte dropRate = (byte) this.readField(this.characterData, id, 12, characterColumns, characterFieldBytes);
		short dropItem = (short) this.readField(this.characterData, id, 13, characterColumns, characterFieldBytes);
		byte rareDropRate = (byte) this.readField(this.characterData, id, 14, characterColumns, characterFieldBytes);
		short rareDropItem = (short) this.readField(this.characterData, id, 15, characterColumns, characterFieldBytes);

		// Fields 16 to 21 hold three id/value pairs: pair i uses fields 16+2i and 17+2i, so pair 2
		// is fields 20 and 21.
		short[] extraIds = new short[3];
		short[] extraValues = new short[3];
		for (int i = 0; i < 3; i++)
		{
			extraIds[i] = (short) this.readField(this.characterData, id, 16 + i * 2, characterColumns, characterFieldBytes);
			extraValues[i] = (short) this.readField(this.characterData, id, 17 + i * 2, characterColumns, characterFieldBytes);
		}
		
		// The class is chosen by row id first, then by kind. Id 0 always becomes Hero, even if its
		// kind is 12. Id 34 or kind 12 gives SpecialCharacter, kinds 10 down to 5 each pick one
		// class, and any other kind falls through to CombatUnit.
		if (id == 0)
		{
			c = new Hero(
				id,
				this.characterTexts[0][id],
				this.characterTexts[1][id],
				health * 10L,
				attack,
				defense,
				hitRate,
				dodgeRate,
				speed,
				level,
				kind,
				element,
				gold,
				experience * 10L,
				dropRate,
				dropItem,
				rareDropRate,
				rareDropItem,
				extraIds,
				extraValues
			);
		}
		else if (id == 34 || kind == 12)
		{
			c = new SpecialCharacter(
				id,
				this.characterTexts[0][id],
				this.characterTexts[1][id],
				health * 10L,
				attack,
				defense,
				hitRate,
				dodgeRate,
				speed,
				level,
				kind,
				element,
				gold,
				experience * 10L,
				dropRate,
				dropItem,
				rareDropRate,
				rareDropItem,
				extraIds,
				extraValues
			);
		}
		else if (kind == 10)
		{
			c = new BossCharacter(
				id,
				this.characterTexts[0][id],
				this.characterTexts[1][id],
				health * 10L,
				attack,
				defense,
				hitRate,
				dodgeRate,
				speed,
				level,
				kind,
				element,
				gold,
				experience * 10L,
				dropRate,
				dropItem,
				rareDropRate,
				rareDropItem,
				extraIds,
				extraValues
			);
		}
		else if (kind == 9)
		{
			c = new MonsterCharacter(
				id,
				this.characterTexts[0][id],
				this.characterTexts[1][id],
				health * 10L,
				attack,
				defense,
				hitRate,
				dodgeRate,
				speed,
				level,
				kind,
				element,
				gold,
				experience * 10L,
				dropRate,
				dropItem,
				rareDropRate,
				rareDropItem,
				extraIds,
				extraValues
			);
		}
		else if (kind == 8)
		{
			c = new Enemy(
				id,
				this.characterTexts[0][id],
				this.characterTexts[1][id],
				health * 10L,
				attack,
				defense,
				hitRate,
				dodgeRate,
				speed,
				level,
				kind,
				element,
				gold,
				experience * 10L,
				dropRate,
				dropItem,
				rareDropRate,
				rareDropItem,
				extraIds,
				extraValues
			);
		}
		else if (kind == 7)
		{
			c = new BossEnemy(
				id,
				this.characterTexts[0][id],
				this.characterTexts[1][id],
				health * 10L,
				attack,
				defense,
				hitRate,
				dodgeRate,
				speed,
				level,
				kind,
				element,
				gold,
				experience * 10L,
				dropRate,
				dropItem,
				rareDropRate,
				rareDropItem,
				extraIds,
				extraValues
			);
		}
		else if (kind == 6)
		{
			c = new EnemyUnit(
				id,
				this.characterTexts[0][id],
				this.characterTexts[1][id],
				health * 10L,
				attack,
				defense,
				hitRate,
				dodgeRate,
				speed,
				level,
				kind,
				element,
				gold,
				experience * 10L,
				dropRate,
				dropItem,
				rareDropRate,
				rareDropItem,
				extraIds,
				extraValues
			);
		}
		else if (kind == 5)
		{
			c = new NpcCharacter(
				id,
				this.characterTexts[0][id],
				this.characterTexts[1][id],
				health * 10L,
				attack,
				defense,
				hitRate,
				dodgeRate,
				speed,
				level,
				kind,
				element,
				gold,
				experience * 10L,
				dropRate,
				dropItem,
				rareDropRate,
				rareDropItem,
				extraIds,
				extraValues
			);
		}
		else 
			c = new CombatUnit(
				id,
				this.characterTexts[0][id],
				this.characterTexts[1][id],
				health * 10L,
				attack,
				defense,
				hitRate,
				dodgeRate,
				speed,
				level,
				kind,
				element,
				gold,
				experience * 10L,
				dropRate,
				dropItem,
				rareDropRate,
				rareDropItem,
				extraIds,
				extraValues
			);

		// Skills are matched by comparing field 4 of every skill row with c.getCharacterRef(). A
		// first pass counts matches so the array is sized exactly, and a second pass fills it in
		// skill-table order.
		int count = 0;
		int skCount = this.readRecordCount(this.skillData);
		for (int i = 0; i < skCount; i++)
		{
			if (c.getCharacterRef() == (short) this.readField(this.skillData, i, 4, skillColumns, skillFieldBytes))
				count++;
		}
		// With no match, c.skills keeps whatever the constructor set.
		if (count > 0)
		{
			Skill[] skills = new Skill[count];
			for (int i = 0, ii = 0; i < skCount; i++)
			{
				if (c.getCharacterRef() == (short) this.readField(this.skillData, i, 4, skillColumns, skillFieldBytes))
				{
					short skillId = (short) i;
					// Skill takes the row index as its id, then fields 1, 2, 3, 5, 7 and 8; field
					// 4 served only as the owner key.
					Skill sk = new Skill(
						skillId,
						(short) this.readField(this.skillData, skillId, 1, skillColumns, skillFieldBytes),
						(short) this.readField(this.skillData, skillId, 2, skillColumns, skillFieldBytes),
						(short) this.readField(this.skillData, skillId, 3, skillColumns, skillFieldBytes),
						(short) this.readField(this.skillData, skillId, 5, skillColumns, skillFieldBytes),
						(short) this.readField(this.skillData, skillId, 7, skillColumns, skillFieldBytes),
						(short) this.readField(this.skillData, skillId, 8, skillColumns, skillFieldBytes))
					;
					skills[ii] = sk;
					ii++;
				}
			}
			c.skills = skills;
		}
		return c;
	}

	public final String getEquipName(short id) {
		return this.equipTexts[0][id];
	}

	/**
	 * Builds a new EquipInfo on each call. Type and place are cast to byte and then back to short,
	 * so a stored 300 (0x012C) arrives as 44.
	 */
	public final EquipInfo getEquip(short id) 
	{
		short attack = (short) readField(this.equipData, id, 1, equipColumns, equipFieldBytes);
		short defense = (short) readField(this.equipData, id, 2, equipColumns, equipFieldBytes);
		short hitRate = (short) readField(this.equipData, id, 3, equipColumns, equipFieldBytes);
		short dodgeRate = (short) readField(this.equipData, id, 4, equipColumns, equipFieldBytes);
		short speed = (short) readField(this.equipData, id, 5, equipColumns, equipFieldBytes);
		short health = (short) readField(this.equipData, id, 6, equipColumns, equipFieldBytes);
		byte type = (byte) readField(this.equipData, id, 7, equipColumns, equipFieldBytes);
		byte place = (byte) readField(this.equipData, id, 8, equipColumns, equipFieldBytes);
		int price = readField(this.equipData, id, 9, equipColumns, equipFieldBytes);
		
		// equipment 4 always uses a fixed value
		if (id == 4)
			price = 60000;
		
		EquipInfo e = new EquipInfo(
			id,
			this.equipTexts[0][id],
			this.equipTexts[1][id],
			attack,
			defense,
			hitRate,
			dodgeRate,
			speed,
			health,
			(short) type,
			(short) place,
			price
		);
		// The icon group is the equip id cast to byte, and the icon index is fixed at 0.
		e.setIcon(IconCache.getIcon((byte) id, (byte) 0));
		return e;
	}

	/**
	 * Built on first request and then cached in shops. Field 1 of the shop row selects the source:
	 * 0 takes goods from getEquip, and any other value takes them from getItem.
	 */
	public final MerchantCategory getShop(short id) 
	{
		short mask;
		int itemCount;

		if (this.shops[id] == null)
		{
			mask = (short) readField(this.shopData, id, 1, shopColumns, shopFieldBytes);
			itemCount = 0;
			int sidescount = this.readRecordCount(this.shopItemData);
			// The first pass counts shop item rows whose field 1 equals id, so quantities and
			// goods are sized exactly; the second pass fills them in table order.
			for (int i = 0; i < sidescount; i++)
			{
				if ((short) readField(this.shopItemData, i, 1, shopItemColumns, shopItemFieldBytes) == id)
					itemCount++;
			}
			short[] quantities = new short[itemCount];
			Entity[] goods = null;
			// With mask 0, the array's runtime type is EquipInfo[], so Java accepts only EquipInfo
			// objects into it.
			if (mask == 0)
				goods = new EquipInfo[itemCount];
			else
				goods = new Entity[itemCount];

			int count = 0;
			for (int i = 0; i < sidescount; i++)
			{
				short ref = (short) readField(this.shopItemData, i, 1, shopItemColumns, shopItemFieldBytes);
				short goodsId = (short) readField(this.shopItemData, i, 2, shopItemColumns, shopItemFieldBytes);
				short quan = (short) readField(this.shopItemData, i, 3, shopItemColumns, shopItemFieldBytes);
				if (ref == id)
				{
					// Equip goods are built anew for each shop entry, while item goods come from
					// the shared getItem cache.
					if (mask == 0)
						goods[count] = getEquip(goodsId);
					else
						goods[count] = this.getItem(goodsId);
					quantities[count] = quan;
					count++;
				}
			}
			this.shops[id] = new MerchantCategory
			(
				this.shopTexts[0][id],
				goods,
				quantities
			);
		}
		return this.shops[id];
	}

	public final Task getTask(short tRef)
	{	return this.tasks[tRef];	}

	public final Task[] getTasks()
	{	return this.tasks;	}
	
	/**
	 * Returns the tasks whose NPC id is nRef, that are not special and that the hero does not
	 * hold, in table order. The same test runs twice, first to size the array, so hasTask must
	 * give the same answer both times.
	 */
	public final Task[] getTasksFor(short nRef, Hero h) {
		int count = 0;
		for (int i = 0; i < this.tasks.length; i++)
		{
			if (this.tasks[i].getNpcId() == nRef && !this.tasks[i].isSpecial() &&
				!h.hasTask(this.tasks[i])
			)
				count++;
		}
		int j = 0;
		Task[] ts = new Task[count];
		for (int i = 0; i < this.tasks.length; i++)
			if (this.tasks[i].getNpcId() == nRef && !this.tasks[i].isSpecial() &&
				!h.hasTask(this.tasks[i])
			)
				ts[j++] = this.tasks[i];
		return ts;
	}

	/**
	 * Selects tasks the hero already holds, whose follow id is nRef, that are not special and
	 * whose state is exactly 2, using the same two-pass count-then-fill pattern.
	 */
	public final Task[] getAvailableTasks(short nRef, Hero h) {
		int count = 0;
		for (int i = 0; i < this.tasks.length; i++)
			if (this.tasks[i].getFollowId() == nRef && !this.tasks[i].isSpecial() &&
				h.hasTask(this.tasks[i]) && this.tasks[i].getState() == 2
			)
				count++;
		int j = 0;
		Task[] ts = new Task[count];
		for (int i = 0; i < this.tasks.length; i++)
			if (this.tasks[i].getFollowId() == nRef && !this.tasks[i].isSpecial() &&
				h.hasTask(this.tasks[i]) && this.tasks[i].getState() == 2
			)
				ts[j++] = this.tasks[i];
		return ts;
	}
	
	public final String getNpcName(short nRef)
	{	return this.npcTexts[0][nRef];	}
	
	/**
	 * Row fields 1 to 3 and all three NPC text columns feed a new NpcInfo on each call.
	 */
	public final NpcInfo getNpc(short id) {
		short imageId = (short) this.readField(this.npcData, id, 1, npcColumns, npcFieldBytes);
		byte kind = (byte) this.readField(this.npcData, id, 2, npcColumns, npcFieldBytes);
		byte direction = (byte) this.readField(this.npcData, id, 3, npcColumns, npcFieldBytes);
		NpcInfo c = new NpcInfo(
			id,
			this.npcTexts[0][id],
			this.npcTexts[1][id],
			this.npcTexts[2][id],
			imageId,
			kind,
			direction
		);
		return c;
	}
	
	/**
	 * Reads fields 1 to 9 of a hobj row into a new Trap; block, strike and recover are cast to
	 * byte and keep only their low 8 bits.
	 */
	public final Trap getHobj(short id) {
		short life = (short) this.readField(this.hobjData, id, 1, hobjColumns, hobjFieldBytes);
		short hit = (short) this.readField(this.hobjData, id, 2, hobjColumns, hobjFieldBytes);
		short level = (short) this.readField(this.hobjData, id, 3, hobjColumns, hobjFieldBytes);
		byte block = (byte) this.readField(this.hobjData, id, 4, hobjColumns, hobjFieldBytes);
		short time = (short) this.readField(this.hobjData, id, 5, hobjColumns, hobjFieldBytes);
		short skillLevel = (short) this.readField(this.hobjData, id, 6, hobjColumns, hobjFieldBytes);
		short solid = (short) this.readField(this.hobjData, id, 7, hobjColumns, hobjFieldBytes);
		byte strike = (byte) this.readField(this.hobjData, id, 8, hobjColumns, hobjFieldBytes);
		byte recover = (byte) this.readField(this.hobjData, id, 9, hobjColumns, hobjFieldBytes);
		Trap tr = new Trap(
			life,
			hit,
			level,
			block,
			time,
			skillLevel,
			solid,
			strike,
			recover
		);
		return tr;
	}
	
	/**
	 * Fields 1 to 3 and the requirement fields 4 to 6 go into a new SkillUpgrade, with text column
	 * 0 before the numbers and column 1 last.
	 */
	public final SkillUpgrade getSkillPoint(short id) {
		short index = (short) this.readField(this.skillPointData, id, 1, skillPointColumns, skillPointFieldBytes);
		short level = (short) this.readField(this.skillPointData, id, 2, skillPointColumns, skillPointFieldBytes);
		short quantity = (short) this.readField(this.skillPointData, id, 3, skillPointColumns, skillPointFieldBytes);
		int[] requirements = new int[3];
		requirements[0] = (short) this.readField(this.skillPointData, id, 4, skillPointColumns, skillPointFieldBytes);
		requirements[1] = (short) this.readField(this.skillPointData, id, 5, skillPointColumns, skillPointFieldBytes);
		requirements[2] = (short) this.readField(this.skillPointData, id, 6, skillPointColumns, skillPointFieldBytes);
		SkillUpgrade su = new SkillUpgrade(
			id,
			this.skillPointTexts[0][id],
			index,
			level,
			quantity,
			requirements,
			this.skillPointTexts[1][id]
		);
		return su;
	}
	
	// skill level rows are stored 11 per skill
	public final void applySkillLevel(Skill sk, short level) {
		// The row is id*11 + level, so skill 3 at level 2 reads row 35; a level of 11 or more
		// would reach a row of the next skill.
		int id = sk.getId();
		sk.setStats(
			(short) this.readField(this.skillLevelData, id * 11 + (int) level, 1, skillLevelColumns, skillLevelFieldBytes),
			(short) this.readField(this.skillLevelData, id * 11 + (int) level, 2, skillLevelColumns, skillLevelFieldBytes),
			(short) this.readField(this.skillLevelData, id * 11 + (int) level, 3, skillLevelColumns, skillLevelFieldBytes),
			(short) this.readField(this.skillLevelData, id * 11 + (int) level, 4, skillLevelColumns, skillLevelFieldBytes)
		);
	}

	/**
	 * Uses the same row arithmetic as applySkillLevel but lets the caller pick the field; a
	 * 5-column row has fields 0 to 4.
	 */
	public final int getSkillLevel(int id, int level, int field) {
		return (short) this.readField(this.skillLevelData, id * 11 + level, field, skillLevelColumns, skillLevelFieldBytes);
	}
}
