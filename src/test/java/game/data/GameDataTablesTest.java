package game.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import item.Entity;
import item.EquipInfo;
import item.MerchantCategory;
import main.Hero;
import support.MidletRunner;
import task.Task;

/** hd.pak read as the game reads it at start-up: the tables load and their rows refer to each other. */
@RunWith(MidletRunner.class)
public class GameDataTablesTest {

	private static GameDataTables tables;

	@BeforeClass
	public static void load() {
		tables = GameDataTables.getInstance();
		tables.loadTables();
	}

	@Test
	public void theTablesLoadAndJoin() {
		Hero hero = (Hero) tables.getCharacter((short) 0);
		assertEquals("hp is stored divided by ten", 300, hero.getMaxHealth());
		assertTrue("with its skills", hero.skills.length >= 5);
		// a shop's goods are rows of the item table, or of the equipment table for the smith
		Entity[] goods = tables.getShop((short) 0).getItems();
		assertEquals(tables.getItem((short) 0).getName(), goods[0].getName());
		assertTrue(tables.getShop((short) 1).getItems()[0] instanceof EquipInfo);
		// a task names its giver (an npc row) and its target (an item row)
		Task hunt = tables.getTask((short) 1);
		assertEquals("老张", tables.getNpcName(hunt.getNpcId()));
		assertEquals("狼牙", tables.getItem(hunt.getTargetId()).getName());
		// a skill's eleven levels are rows skill * 11 + level
		assertEquals("skill 1 at level 0 is row 11", 20000, tables.getSkillLevel(1, 0, 4));
	}

	@Test
	public void aShopIsFreshOnEachVisitAndLocksGoodsBehindReputation() {
		MerchantCategory shop = tables.getShop((short) 0);
		Entity[] goods = shop.getItems();
		assertEquals(0, shop.getRequiredReputation(0));
		assertTrue(shop.getRequiredReputation(2) > 0);
		goods[0] = null;
		assertNotNull("a second visit sees the goods again", shop.getItems()[0]);
	}
}
