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
import main.SkillUpgrade;
import support.MidletRunner;
import task.Task;

/** hd.pak read as the game reads it at start-up, and a row of each table as the game builds it. */
@RunWith(MidletRunner.class)
public class GameDataTablesTest {

	private static GameDataTables tables;

	@BeforeClass
	public static void load() {
		tables = GameDataTables.getInstance();
		tables.loadTables();
	}

	@Test
	public void theHeroIsBuiltFromRowZeroWithItsSkills() {
		Hero hero = (Hero) tables.getCharacter((short) 0);
		assertEquals("沈云", tables.getCharacterName((short) 0));
		assertEquals("hp is stored divided by ten", 300, hero.getMaxHealth());
		assertEquals(100, hero.getMaxMana());
		assertNotNull(hero.skills);
		assertTrue(hero.skills.length >= 5);
	}

	@Test
	public void aShopSellsItsGoodsBehindReputation() {
		MerchantCategory shop = tables.getShop((short) 0);
		assertEquals("杂货铺", shop.getName());
		Entity[] goods = shop.getItems();
		assertEquals("金创药", goods[0].getName());
		assertEquals(50, goods[0].getPrice());
		assertEquals(0, shop.getRequiredReputation(0));
		assertEquals(100, shop.getRequiredReputation(2));
		goods[0] = null;
		assertNotNull("a second visit sees the goods again", shop.getItems()[0]);

		MerchantCategory smith = tables.getShop((short) 1);
		assertTrue("the equipment shop sells equipment", smith.getItems()[0] instanceof EquipInfo);
	}

	@Test
	public void aTaskCarriesItsRow() {
		Task hunt = tables.getTask((short) 1);
		assertEquals("猎户之托", hunt.getTitle());
		assertEquals("collect", 0, hunt.getType());
		assertEquals("wolf fangs", 3, hunt.getTargetId());
		assertEquals("given by the hunter", 2, hunt.getNpcId());
		assertEquals("new", 0, hunt.getState());
	}

	@Test
	public void theNpcSkillTreeAndTrapTablesHoldTheirRows() {
		assertEquals("老张", tables.getNpcName((short) 2));
		SkillUpgrade sword = tables.getSkillPoint((short) 2);
		assertEquals("tier", 5, sword.getRow());
		assertEquals(4, sword.getColumn());
		assertEquals("needs upgrade 4", 4, sword.getLinkedSkills()[0]);
		assertNotNull("a spike trap", tables.getHobj((short) 0));
	}

	@Test
	public void aSkillHasElevenLevels() {
		assertEquals("mana at level 0", 10, tables.getSkillLevel(0, 0, 1));
		assertEquals("mana at level 1", 11, tables.getSkillLevel(0, 1, 1));
		assertEquals("cooldown at level 1", 14500, tables.getSkillLevel(0, 1, 4));
		assertEquals("the next skill starts at row 11", tables.getSkillLevel(1, 0, 1), 20);
	}
}
