package app.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import game.data.GameDataTables;
import item.Entity;
import main.GameCanvas;
import main.Hero;
import main.SkillUpgrade;
import music.MusicManager;
import support.MidletRunner;
import task.Task;

/**
 * The in-game menu as a player uses it: the left soft key opens it from the world, and keys drive it
 * while its own frame loop runs (on a second thread here, as on the phone's game thread).
 */
@RunWith(MidletRunner.class)
public class MenuScreenTest {

	/**
	 * The key codes the canvas gets for the left and right soft keys.
	 */
	private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private final GameCanvas canvas = GameCanvas.getInstance();
	private WorldScreen world;
	private Hero hero;
	private Thread game;

	@BeforeClass
	public static void load() throws Exception {
		// the menu's own frame loop times its frames on an engine that is never shown
		Worlds.loadGame(true);
	}

	/** A game continued in the town (Continue plays no opening scene). */
	@Before
	public void enterTheTown() {
		Worlds.enter(false);
		// Saves a fresh game, then enters with Continue, so the hero starts from that save.
		main.SaveManager2.saveGame(0);
		world = Worlds.enter(true);
		hero = world.getPlayer();
		world.frame(50);
	}

	// after a failed test: out of the menu and whatever box it has open
	@After
	public void closeTheMenu() throws Exception {
		// Up to 20 presses, alternating close and confirm, until the menu's thread ends.
		for (int i = 0; i < 20 && game != null && game.isAlive(); i++) {
			world.getMenuScreen().close();
			press(i % 2 == 0 ? SOFT_RIGHT : Canvas.KEY_NUM5);
		}
	}

	/** The world's frame with the left soft key down: it runs the menu until the menu closes. */
	private void openMenu() throws Exception {
		canvas.onKeyPressed(SOFT_LEFT);
		canvas.onKeyReleased(SOFT_LEFT);
		// world.frame blocks while the menu runs, so it runs on its own thread.
		game = new Thread(new Runnable() {
			public void run() {
				world.frame(50);
			}
		});
		game.start();
		// Gives the menu time to open before the first key.
		Thread.sleep(200);
	}

	/** A key pressed and released; returns once the menu's loop has read it and drawn two more frames. */
	private void press(int key) throws Exception {
		// rawPressed is private and read through reflection.
		Field raw = GameCanvas.class.getDeclaredField("rawPressed");
		raw.setAccessible(true);
		canvas.onKeyPressed(key);
		canvas.onKeyReleased(key);
		// rawPressed drops to 0 once the menu loop has read the key; the wait is capped at 1 s and
		// stops if the loop has ended.
		for (int i = 0; i < 100 && raw.getInt(canvas) != 0 && game.isAlive(); i++) {
			Thread.sleep(10);
		}
		// Room for the two frames the menu draws after reading the key.
		Thread.sleep(150);
	}

	private void press(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
	}

	/** Lets the menu's message type itself out, then confirms it. */
	private void dismiss() throws Exception {
		// 500 ms for the message to type itself out before it is confirmed.
		Thread.sleep(500);
		press(Canvas.KEY_NUM5);
	}

	private Object field(String name) throws Exception {
		Field f = MenuScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(world.getMenuScreen());
	}

	private static Object get(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The number a DigitDisplay of the menu draws. */
	private String shown(int slot) throws Exception {
		return (String) get(((Object[]) field("slots"))[slot], app.ui.DigitDisplay.class, "digits");
	}

	private long bar(int i, String what) throws Exception {
		return ((Long) get(((Object[]) field("bars"))[i], app.ui.ProgressBar.class, what)).longValue();
	}

	private String text(String panel) throws Exception {
		return (String) get(field(panel), app.ui.TextLabel.class, "text");
	}

	private void closeMenu() throws Exception {
		for (int i = 0; i < 4 && game.isAlive(); i++) {
			press(SOFT_RIGHT);
		}
		// If the menu hangs, the join gives up after 2 s and the assert fails.
		game.join(2000);
		assertFalse("the menu closed", game.isAlive());
	}

	@Test
	public void theStatusTabShowsTheHerosValues() throws Exception {
		hero.gainExp(1234);
		hero.addMoney(4321);
		hero.addReputation(55);
		hero.addSkillPoints(3);
		hero.setHealth(hero.getMaxHealth() - 200);
		openMenu();
		assertEquals("属性 first", 0, world.getMenuScreen().tab);
		assertEquals("level", "" + hero.facing, shown(0));
		assertEquals("" + hero.getAttack(), shown(1));
		assertEquals("" + hero.getDefense(), shown(2));
		assertEquals("" + hero.getAgility(), shown(3));
		assertEquals("" + hero.getSpeed(), shown(4));
		assertEquals("reputation", "55", shown(5));
		assertEquals("skill points", "3", shown(6));
		assertEquals("money", "4321", shown(7));
		assertTrue(hero.getHealth() < hero.getMaxHealth());
		assertEquals("HP bar", hero.getHealth(), bar(0, "value"));
		assertEquals(hero.getMaxHealth(), bar(0, "maximum"));
		assertEquals("MP bar", hero.getMana(), bar(1, "value"));
		assertEquals(hero.getMaxMana(), bar(1, "maximum"));
		assertEquals("EXP bar", 1234, bar(2, "value"));
		assertEquals(hero.getExpNeeded(), bar(2, "maximum"));
		// left and right walk the five tabs round
		int[] seen = new int[6];
		for (int i = 0; i < 5; i++) {
			press(Canvas.KEY_NUM6);
			seen[i] = world.getMenuScreen().tab;
		}
		press(Canvas.KEY_NUM4);
		seen[5] = world.getMenuScreen().tab;
		// Five rights from tab 0 come round to 0 again; one left from 0 wraps to 4.
		assertEquals("[1, 2, 3, 4, 0, 4]", java.util.Arrays.toString(seen));
		closeMenu();
		assertTrue(world.running);
		int x = hero.getX();
		canvas.onKeyPressed(Canvas.KEY_NUM6);
		for (int i = 0; i < 3; i++) {
			world.frame(50);
		}
		canvas.onKeyReleased(Canvas.KEY_NUM6);
		assertTrue("the world plays on", hero.getX() > x);
	}

	@Test
	public void theBagUsesDestroysAndBindsAQuickKeyItem() throws Exception {
		Entity potion = GameDataTables.getInstance().getItem((short) 0);
		Entity oil = GameDataTables.getInstance().getItem((short) 6);
		Entity token = GameDataTables.getInstance().getItem((short) 5);
		hero.addEntityCount(potion, 5);
		hero.addEntityCount(oil, 3);
		hero.addEntityCount(token, 1);
		hero.setHealth(hero.getMaxHealth() - 300);
		long hurt = hero.getHealth();
		openMenu();
		MenuScreen menu = world.getMenuScreen();
		press(Canvas.KEY_NUM6, Canvas.KEY_NUM5);
		// the sub-tabs 道具, 装备, 特殊
		press(Canvas.KEY_NUM6);
		assertEquals("装备: nothing", null, menu.getItem(0));
		press(Canvas.KEY_NUM6);
		assertSame("特殊: the token", token, menu.getItem(0));
		press(Canvas.KEY_NUM6);
		assertSame("道具", potion, menu.getItem(0));
		// 使用 on the potion
		press(Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.KEY_NUM5);
		// The potion heals 200 of the 300 taken off.
		assertEquals("healed by 200", hurt + 200, hero.getHealth());
		assertEquals(4, hero.getInventory().getItemCount(0));
		// 销毁 two of them
		press(Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM5);
		dismiss();
		assertEquals(2, hero.getInventory().getItemCount(0));
		// a potion is no quick-key item; the oil is
		press(Canvas.KEY_NUM7);
		assertNull(hero.getSkillSlot(0));
		press(Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM5);
		assertSame("bound to 7", oil, hero.getSkillSlot(0));
		press(Canvas.KEY_NUM9, Canvas.KEY_NUM5);
		assertSame("and to 9", oil, hero.getSkillSlot(1));
		closeMenu();
		// used from key 7 in the world: one oil less, attack up by a fifth for a while
		int attack = hero.getAttack();
		canvas.onKeyPressed(Canvas.KEY_NUM7);
		world.frame(50);
		canvas.onKeyReleased(Canvas.KEY_NUM7);
		assertEquals(2, hero.getInventory().getItemCount(1));
		// Integer division: an attack of 52 becomes 52 + 10 = 62.
		assertEquals(attack + attack / 5, hero.getAttack());
	}

	@Test
	public void theSkillTreeLearnsWithPointsAfterItsPrerequisitesAndBindsStarAndPound() throws Exception {
		SkillUpgrade dash = hero.getItem(0), dash2 = hero.getItem(3), sword = hero.getItem(14);
		openMenu();
		press(Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM5);
		assertEquals("the tree has the focus", 2, world.getMenuScreen().mode);
		press(Canvas.KEY_NUM5);
		assertEquals("no point, no skill", 0, dash.getLevel());
		hero.setSkillPoints(8);
		press(Canvas.KEY_NUM5);
		assertEquals("疾行 learned", 1, dash.getLevel());
		assertEquals(7, hero.getSkillPoints());
		press(Canvas.KEY_NUM5);
		assertEquals("疾行 has one level", 1, dash.getLevel());
		press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		assertEquals("疾行强化 wants six points spent first", 0, dash2.getLevel());
		press(Canvas.KEY_NUM2, Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.KEY_NUM5);
		assertEquals("剑意", 5, sword.getLevel());
		press(Canvas.KEY_NUM4, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		assertEquals("疾行强化 now", 1, dash2.getLevel());
		assertEquals(1, hero.getSkillPoints());
		// 疾行强化 only strengthens 疾行: no quick key; 疾行 goes on * and #
		press(Canvas.KEY_STAR);
		assertNull(hero.getSkillSlot(2));
		press(Canvas.KEY_NUM2, Canvas.KEY_STAR, Canvas.KEY_NUM5);
		assertSame("疾行 on *", hero.getSkill(0), hero.getSkillSlot(2));
		press(Canvas.KEY_POUND, Canvas.KEY_NUM5);
		assertSame("and on #", hero.getSkill(0), hero.getSkillSlot(3));
		closeMenu();
	}

	@Test
	public void aTapOnTheStatusTabHeaderTakesTheKeysFromTheSkillTree() throws Exception {
		hero.setSkillPoints(1);
		openMenu();
		press(Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM5);
		assertEquals("the tree has the focus", 2, world.getMenuScreen().mode);
		// the header of 属性, the first tab
		canvas.onPointer(95, 34);
		canvas.onPointerReleased();
		// A pointer tap has no rawPressed to wait on, so the test just sleeps.
		Thread.sleep(200);
		assertEquals(0, world.getMenuScreen().tab);
		press(Canvas.KEY_NUM5);
		assertEquals("疾行 is not learned from the status page", 0, hero.getItem(0).getLevel());
		closeMenu();
	}

	@Test
	public void theTaskTabShowsTheAcceptedMainAndSideTasks() throws Exception {
		// accepted without setting off a script
		hero.acceptMainTask((short) 0);
		hero.acceptSideTask((short) 5);
		Task main = hero.getMainTask(), herbs = hero.getSideTasks()[0];
		openMenu();
		press(Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM5);
		assertEquals("任务", 3, world.getMenuScreen().tab);
		press(Canvas.KEY_NUM5);
		assertEquals("主线: 初入江湖", main.describe(), text("textBox"));
		assertTrue(main.describe().indexOf("柳姑娘") >= 0);
		press(SOFT_RIGHT, Canvas.KEY_NUM6, Canvas.KEY_NUM5);
		assertEquals("支线: 采药", herbs.describe(), text("textBox"));
		assertTrue(herbs.describe().indexOf("止血草") >= 0);
		closeMenu();
	}

	@Test
	public void theSystemTabShowsTheBigMapAndHelpAndSwitchesTheMinimapAndMusic() throws Exception {
		world.jumpMap((byte) 1, (byte) 2, (byte) 4, (short) 200, (short) 180);
		Object bigMap = get(world, WorldScreen.class, "bigMapScreen");
		openMenu();
		press(Canvas.KEY_NUM4, Canvas.KEY_NUM5);
		assertEquals("系统", 4, world.getMenuScreen().mode);
		press(Canvas.KEY_NUM5);
		int start = ((Integer) get(bigMap, BigMapScreen.class, "offsetX")).intValue();
		// The map opens at offset 0 for this stage.
		assertEquals("绿之深林2 (column 2) in the second column", 0, start);
		canvas.onKeyPressed(Canvas.KEY_NUM6);
		Thread.sleep(1000);
		canvas.onKeyReleased(Canvas.KEY_NUM6);
		// Held for 1 s, the right key scrolls the map more than 40 px.
		assertTrue("a held right scrolls", ((Integer) get(bigMap, BigMapScreen.class, "offsetX")).intValue() < start - 40);
		press(Canvas.KEY_NUM5);
		assertTrue(game.isAlive());
		press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		assertFalse("小地图 关", world.isSmallMapOn());
		press(Canvas.KEY_NUM5);
		assertTrue("小地图 开", world.isSmallMapOn());
		boolean music = MusicManager.enabled;
		press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		assertTrue("音乐", MusicManager.enabled != music);
		press(Canvas.KEY_NUM5);
		assertTrue(MusicManager.enabled == music);
		// 帮助, twice: down scrolls the help, not the menu; the confirm key goes back to the menu
		press(Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		// menuIndex 4 is 帮助 both before and after the help is opened and left.
		assertEquals("帮助", 4, ((Byte) field("menuIndex")).intValue());
		press(Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		assertEquals(4, ((Byte) field("menuIndex")).intValue());
		press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
		assertFalse("back in the menu", world.isSmallMapOn());
		closeMenu();
	}

	@Test
	public void theBigMapDrawsTheArrowToAStageUpAndLeftBelowItsLinksLeftEdge() throws Exception {
		// the town's map: 岩之域 (column 1, row 2) is linked from 主城 (column 2, row 3)
		Object bigMap = get(world, WorldScreen.class, "bigMapScreen");
		// an arrow whose top left pixel is red
		Image arrow = Image.createImage(8, 8);
		javax.microedition.lcdui.Graphics g = arrow.getGraphics();
		g.setColor(0x00ff00);
		g.fillRect(0, 0, 8, 8);
		g.setColor(0xff0000);
		g.fillRect(0, 0, 1, 1);
		((Image[]) get(bigMap, BigMapScreen.class, "arrowImages"))[1] = arrow;
		Image screen = Image.createImage(320, 240);
		((BigMapScreen) bigMap).paint(screen.getGraphics());
		int xGap = ((Integer) get(null, BigMapScreen.class, "xGap")).intValue();
		int yGap = ((Integer) get(null, BigMapScreen.class, "yGap")).intValue();
		int boxHeight = ((Integer) get(null, BigMapScreen.class, "boxHeight")).intValue();
		// 主城's box, and the arrow turned half round left of its lower edge: the red pixel in its bottom row
		int linkX = xGap, linkY = 2 * yGap + (240 - yGap * 6) / 2 + 5;
		int[] row = new int[12];
		// One row of 12 pixels just left of the box, 7 px below its lower edge.
		screen.getRGB(row, 0, 12, linkX - 12, linkY + boxHeight + 7, 12, 1);
		boolean red = false;
		// The mask drops alpha, so only the colour is compared.
		for (int i = 0; i < row.length; i++) red |= (row[i] & 0xffffff) == 0xff0000;
		assertTrue(red);
	}

	@Test
	public void theSystemTabLoadsTheSaveAndGoesBackToTheTitleAfterAYes() throws Exception {
		// the save was made in enterTheTown, with no money
		hero.addMoney(500);
		openMenu();
		press(Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM5);
		game.join(2000);
		assertFalse("the menu closed on the loaded game", game.isAlive());
		// Money back at 0 shows that the save from enterTheTown was loaded.
		assertEquals(0, world.getPlayer().getMoney());
		assertTrue(world.running);
		openMenu();
		press(Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM2, Canvas.KEY_NUM5, SOFT_RIGHT);
		// The right soft key answers no, and the menu thread keeps running.
		assertTrue("a no keeps the game", game.isAlive());
		press(Canvas.KEY_NUM5, Canvas.KEY_NUM5);
		game.join(2000);
		assertFalse(game.isAlive());
		// A yes ends the world loop itself, not only the menu.
		assertFalse("the world loop ends: back to the title", world.running);
	}
}
