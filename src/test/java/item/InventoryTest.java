/*
 * Each test builds an empty bag through bag() and fills it with rows of the tables, which are
 * loaded once for the class. The tests check how stacks fill, how removal empties cells, and a
 * save and load round trip through in-memory data streams.
 */
package item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import game.data.GameDataTables;
import support.MidletRunner;

/** The hero's bag as the menu, the shop and the save use it, with items from the tables. */
@RunWith(MidletRunner.class)
public class InventoryTest {

	private static GameDataTables tables;

	@BeforeClass
	public static void load() {
		tables = GameDataTables.getInstance();
		tables.loadTables();
	}

	/**
	 * A new Inventory is used only after init, and load in the round trip also reads into an
	 * init'ed bag.
	 */
	private static Inventory bag() {
		Inventory bag = new Inventory();
		bag.init();
		return bag;
	}

	@Test
	public void stacksFillUpToNinetyNineAndAFullBagRefuses() {
		Inventory bag = bag();
		Entity potion = tables.getItem((short) 0);
		// 150 potions split as 99 in cell 0 and 51 in cell 1.
		assertTrue(bag.addCount(potion, 150));
		assertEquals(99, bag.getItemCount(0));
		assertEquals(51, bag.getItemCount(1));
		// 2178 more makes 2328 in all: 23 full stacks (2277) and one of 51. The test expects 49
		// more not to fit.
		assertTrue(bag.addCount(potion, 99 * 22));
		assertFalse("no room left", bag.addCount(potion, 49));
		assertEquals("nothing was added by the refused call", 99 * 22 + 150, bag.getTotalCount(potion));
	}

	@Test
	public void removingTakesFromTheLastStackAndFreesEmptyCells() {
		Inventory bag = bag();
		Entity potion = tables.getItem((short) 0);
		bag.addCount(potion, 120);
		// 121 is one more than the 120 held, so the call is refused.
		assertFalse("cannot remove more than held", bag.remove(potion, 121));
		// 120 is held as 99 plus 21. Taking 30 empties the last stack of 21 and takes 9 from the
		// first, leaving 90.
		assertTrue(bag.remove(potion, 30));
		assertNull("the second stack of 21 went first", bag.getItem(1));
		assertEquals(90, bag.getItemCount(0));
		// Takes by cell index and count. Removing all 90 frees cell 0.
		bag.removeItems(0, 90);
		assertNull(bag.getItem(0));
	}

	@Test
	public void aSavedBagReadsBackWithItsEquipmentAndGems() throws Exception {
		Inventory bag = bag();
		bag.addCount(tables.getItem((short) 1), 7);
		bag.add(tables.getEquip((short) 1));
		EquipInfo coat = (EquipInfo) bag.getEquipment(0);
		// A gem set in the coat's slot 0, so the round trip must carry the socket as well as the
		// coat.
		coat.setArmorAt(0, (ArmorItem) tables.getItem((short) 54));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bag.save(new DataOutputStream(bytes));
		Inventory back = bag();
		back.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals(1, back.getItem(0).getId());
		assertEquals(7, back.getItemCount(0));
		EquipInfo coatBack = (EquipInfo) back.getEquipment(0);
		assertEquals(1, coatBack.getId());
		assertEquals(54, coatBack.armorAt(0).getId());
		// The level is read back too, and is expected to be 1.
		assertEquals(1, coatBack.level());
	}
}
