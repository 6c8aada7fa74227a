package app.merchant;

import static app.merchant.Worlds.runScripts;
import static app.merchant.Worlds.step;
import static app.merchant.Worlds.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.ui.MessageBox;
import app.ui.TextLabel;
import game.data.GameDataTables;
import item.Entity;
import item.EquipInfo;
import item.Inventory;
import main.Hero;
import support.MidletRunner;

/**
 * The shops of 孙掌柜 (items) and 李铁匠 (equipment) and his inlay, reached by talking to them in the town. The
 * shop, its messages and the inlay run their own frame loops: a feeder thread plays the keys into them, one key
 * each time such a loop has drawn a frame since the last key (as in NpcScriptTest).
 */
@RunWith(MidletRunner.class)
public class ShopTest {

	// MSG: FIRE once a message box has typed its text out (its text is noted); SEE: note the selected goods
	private static final int FIRE = Canvas.KEY_NUM5, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, UP = Canvas.KEY_NUM2,
			DOWN = Canvas.KEY_NUM8, BACK = -7, MSG = Worlds.MSG, SEE = 1001;

	private WorldScreen world;
	private Hero hero;
	private Feeder feeder;

	@BeforeClass
	public static void load() throws Exception {
		Worlds.loadGame(true);
	}

	private static final class Feeder extends Worlds.Feeder {
		private final ShopTest test;

		Feeder(ShopTest test, int[] keys) {
			super(keys);
			this.test = test;
		}

		/**
		 * SEE taps nothing and adds to used itself, so talkTo can still check that every key was
		 * played.
		 */
		boolean play(int i) throws Exception {
			if (keys[i] == SEE) {
				test.seen.addElement(test.goods());
				used++;
				return false;
			}
			if (keys[i] != MSG) {
				tap(keys[i], 120, 120);
				return true;
			}
			// MSG waits for the box to finish typing, up to 100 × 30 ms after the first 120 ms. It
			// notes the text before FIRE closes the box.
			Thread.sleep(120);
			for (int t = 0; t < 100 && !test.box().isFinished(); t++) Thread.sleep(30);
			test.seen.addElement(test.message());
			tap(FIRE, 0, 120);
			return true;
		}
	}

	// what the feeder saw: the message of each MSG, the shop and the selected goods at each SEE
	final Vector seen = new Vector();

	/**
	 * getDeclaredField does not search superclasses, so the declaring class is passed in.
	 */
	private static Object field(Object o, Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	// the message box on screen: the shop's while a shop is open, else the world's (the inlay's)
	MessageBox box() throws Exception {
		MerchantScene shop = world.getMerchantScene();
		// A shop is open exactly when its category is non-null.
		return (MessageBox) (shop.getCategory() != null ? field(shop, MerchantScene.class, "messageBox") : field(world, WorldScreen.class, "messageBox"));
	}

	String message() throws Exception {
		return (String) field(box(), TextLabel.class, "text");
	}

	String goods() throws Exception {
		MerchantScene shop = world.getMerchantScene();
		Entity[] items = (Entity[]) field(shop, MerchantScene.class, "items");
		byte row = ((Byte) field(shop, MerchantScene.class, "selectedIndex")).byteValue();
		// For example "杂货铺:金创药 of 9": the category, the selected goods and the row count.
		return shop.getCategoryName() + ":" + items[row].getName() + " of " + items.length;
	}

	@After
	public void stopFeederAndRollAgain() throws Exception {
		if (feeder != null) feeder.stop = true;
		// the generator is made again from the clock on its next use
		Field f = util.RandomUtil.class.getDeclaredField("random");
		f.setAccessible(true);
		f.set(null, null);
	}

	private void keys(int... k) {
		if (feeder != null) feeder.stop = true;
		feeder = new Feeder(this, k);
		feeder.start();
	}

	// New game with the opening played through, then money and reputation for the shops
	private void newGame(long money, long reputation) {
		world = Worlds.newGame();
		hero = world.getPlayer();
		hero.addMoney(money);
		hero.addReputation(reputation);
	}

	// walks up to the NPC at x and presses attack; the feeder plays the keys of the talk and the screens
	private void talkTo(int x, int... k) {
		keys(k);
		hero.setPosition((short) x, (short) 180, hero.getZ());
		step(world, 2);
		tap(world, FIRE);
		runScripts(world, feeder);
		// A talk that ends early leaves keys unplayed, and fails here.
		assertEquals("every key was taken", k.length, feeder.used);
		assertTrue("the world runs again", world.active);
	}

	private Entity item(int id) {
		return GameDataTables.getInstance().getItem((short) id);
	}

	private int held(int id) {
		return hero.getInventory().getTotalCount(item(id));
	}

	private void seen(String... expected) {
		// Cleared after each check, so the next check sees only new entries.
		assertEquals(Arrays.asList(expected), new ArrayList(seen));
		seen.removeAllElements();
	}

	@Test
	public void bothShopsListTheirGoodsAndTheSmithSellsEquipment() {
		newGame(2000, 0);
		// 孙掌柜: greeting, 买卖, 购买: the first row; down to the last row and once more (it stays); leave
		talkTo(700, FIRE, FIRE, FIRE, SEE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SEE, DOWN, SEE, BACK);
		// Nine goods: eight DOWNs reach row 8, and a ninth leaves the selection there.
		seen("杂货铺:金创药 of 9", "杂货铺:龙晶 of 9", "杂货铺:龙晶 of 9");
		// 李铁匠: greeting, 买卖装备, 购买: 青衫 to 龙鳞宝甲; up to 铁甲战衣 (1200), one, bought; leave
		talkTo(820, FIRE, FIRE, FIRE, SEE, DOWN, DOWN, DOWN, SEE, UP, UP, SEE, FIRE, FIRE, MSG, BACK);
		seen("铁匠铺:青衫 of 4", "铁匠铺:龙鳞宝甲 of 4", "铁匠铺:铁甲战衣 of 4", "购买成功！");
		assertTrue(hero.getInventory().hasEquip(GameDataTables.getInstance().getEquip((short) 2)));
		// 2000 - 1200 = 800.
		assertEquals(2000 - 1200, hero.getMoney());
	}

	@Test
	public void theShopSellsOneAndAQuantityAndIsOpenAgainOnTheNextVisit() {
		newGame(1000, 0);
		// 孙掌柜: greeting, 买卖, 购买; 金创药 (50): one, bought; leave
		talkTo(700, FIRE, FIRE, FIRE, FIRE, FIRE, MSG, BACK);
		assertEquals(1, held(0));
		assertEquals(1000 - 50, hero.getMoney());
		// again: 回气丹 (60): three, bought; leave
		talkTo(700, FIRE, FIRE, FIRE, DOWN, FIRE, RIGHT, RIGHT, FIRE, MSG, BACK);
		seen("购买成功！", "购买成功！");
		assertEquals(1, held(0));
		assertEquals(3, held(1));
		assertEquals(1000 - 50 - 3 * 60, hero.getMoney());
	}

	@Test
	public void theShopRefusesShortMoneyLowReputationAndAFullBag() {
		newGame(100, 60);
		// 回气丹 three (180) with 100; 九转还魂丹 needs 100 reputation; leave
		talkTo(700, FIRE, FIRE, FIRE, DOWN, FIRE, RIGHT, RIGHT, FIRE, MSG, DOWN, DOWN, FIRE, MSG, BACK);
		seen("金钱不足！", "声望不足！需100声望开启。");
		assertEquals(100, hero.getMoney());
		assertEquals(0, held(1));
		assertEquals(0, held(2));
		// every item cell full of fangs: 金创药, one
		hero.getInventory().addCount(item(3), Inventory.CELLS * 99);
		talkTo(700, FIRE, FIRE, FIRE, FIRE, FIRE, MSG, BACK);
		seen("背包已满！");
		assertEquals(100, hero.getMoney());
		assertEquals(0, held(0));
	}

	@Test
	public void theBagSellsAtHalfPriceUpToAWholeStack() {
		newGame(0, 0);
		hero.getInventory().clear();
		hero.addEntityCount(item(0), 5);
		// 孙掌柜: greeting, 买卖, 出售: the bag; into the grid; the 金创药: two, sold; again: left from 0 is the
		// whole stack, sold; back to the tabs, leave
		talkTo(700, FIRE, FIRE, DOWN, FIRE, FIRE, FIRE, RIGHT, RIGHT, FIRE, MSG, FIRE, LEFT, FIRE, MSG, BACK, BACK);
		seen("卖出成功！", "卖出成功！");
		assertEquals(0, held(0));
		assertNull(hero.getInventory().getItem(0));
		// Half of 50 is 25 each; 5 × 25 = 125.
		assertEquals(5 * 50 / 2, hero.getMoney());
	}

	// the inlay's success roll (1..100) is this number
	private void roll(final int value) throws Exception {
		Field f = util.RandomUtil.class.getDeclaredField("random");
		f.setAccessible(true);
		f.set(null, new Random() {
			// Only nextInt() is replaced. roll(91), for example, makes it return 180.
			public int nextInt() {
				return (value - 1) * 2;
			}
		});
	}

	@Test
	public void theSmithInlaysGemsThatFitForMoneyAndSometimesFails() throws Exception {
		newGame(5000, 0);
		hero.getInventory().clear();
		// 青衫: one round slot, one diamond slot; 赤玉 round (attack +5), 碧晶 diamond
		EquipInfo coat = GameDataTables.getInstance().getEquip((short) 1);
		hero.addEntity(coat);
		coat = (EquipInfo) hero.getInventory().getEquipment(0);
		hero.addEntityCount(item(54), 3);
		hero.addEntityCount(item(60), 2);
		// 90 %: a roll of 91 fails. 李铁匠: greeting, 镶嵌宝石, 青衫, the round slot, 赤玉, pay 70; then back out
		roll(91);
		talkTo(820, FIRE, DOWN, FIRE, FIRE, FIRE, FIRE, FIRE, MSG, BACK, BACK, BACK);
		seen("镶嵌失败！");
		// A failed inlay still costs the fee and uses up the gem.
		assertEquals("money spent", 5000 - 70, hero.getMoney());
		assertEquals("gem gone", 2, held(54));
		assertNull(coat.armorAt(0));
		// a roll of 90 succeeds at 90 %: the gem sits in the slot. Then the diamond slot: 赤玉 does not fit;
		// 碧晶 at 65 % (one gem in: 140) fails on 90; back to the round slot: it is taken; leave
		roll(90);
		talkTo(820, FIRE, DOWN, FIRE, FIRE, FIRE, FIRE, FIRE, MSG, DOWN, FIRE, FIRE, MSG, RIGHT, FIRE, FIRE, MSG,
				BACK, UP, FIRE, MSG, BACK, BACK);
		seen("镶嵌成功！", "宝石与槽类型不合！", "镶嵌失败！", "已镶嵌宝石！");
		assertSame(item(54), coat.armorAt(0));
		assertNull(coat.gemAt(0));
		assertEquals(1, held(54));
		assertEquals(1, held(60));
		// 5000 - 70 - 70 - 140 = 4720: two round-slot tries and one diamond try with a gem already
		// in.
		assertEquals(5000 - 70 - 70 - 140, hero.getMoney());
		// worn, the inlaid coat gives 5 more attack than a plain one
		GameDataTables.getInstance().getEquip((short) 1).use(hero);
		int plain = hero.getAttack();
		coat.use(hero);
		assertEquals(plain + 5, hero.getAttack());
	}
}
