package app.merchant;

import static app.merchant.Worlds.runScripts;
import static app.merchant.Worlds.step;
import static app.merchant.Worlds.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import game.data.GameDataTables;
import main.CombatUnit;
import main.GameCanvas;
import main.Hero;
import support.MidletRunner;
import task.Task;

/**
 * NPC talks, the New game opening and the tasks, through the world loop and the script entries of
 * /Script/script.txt. The dialogs, choices and the task window run their own frame loops: a feeder thread
 * plays the keys into them, one key each time such a loop has drawn a frame since the last key.
 */
@RunWith(MidletRunner.class)
public class NpcScriptTest {

	// MSG: FIRE once a message box has typed its text out
	private static final int FIRE = Canvas.KEY_NUM5, RIGHT = Canvas.KEY_NUM6, DOWN = Canvas.KEY_NUM8, BACK = -7, MSG = Worlds.MSG;

	/**
	 * The canvas is the one shared instance, so key presses made here reach whatever loop is
	 * running.
	 */
	private final GameCanvas canvas = GameCanvas.getInstance();
	private WorldScreen world;
	private Hero hero;
	private Worlds.Feeder feeder;

	@BeforeClass
	public static void load() throws Exception {
		// the modal loops time their frames with the engine; it is made without starting the game's own thread
		Worlds.loadGame(true);
	}

	@After
	public void stopFeeder() {
		if (feeder != null) feeder.stop = true;
	}

	/**
	 * The previous feeder is stopped first, so two feeders never tap into the same loop at once.
	 */
	private void keys(int... k) {
		if (feeder != null) feeder.stop = true;
		feeder = new Worlds.Feeder(k);
		feeder.start();
	}

	// New game, with the opening played through
	private void newGame() {
		world = Worlds.newGame();
		hero = world.getPlayer();
	}

	// the hero walks up to the NPC at x and presses attack
	private void talkTo(int x) {
		// The hero keeps its z. runScripts plays the talk's dialogs with the current feeder, so
		// keys() must be called before this.
		hero.setPosition((short) x, (short) 180, hero.getZ());
		step(world, 2);
		tap(world, FIRE);
		runScripts(world, feeder);
	}

	/**
	 * The task states these tests check: 0 not taken (or failed and dropped), 1 taken, 2 goal
	 * reached, 3 handed in.
	 */
	private Task task(int id) {
		return GameDataTables.getInstance().getTask((short) id);
	}

	private boolean holds(int id) {
		return hero.hasTask(task(id));
	}

	@Test
	public void theOpeningPlaysAndGivesControlBackWithTheFirstTask() {
		newGame();
		assertTrue("the world thinks again", world.active);
		assertSame("初入江湖 is the main task", task(0), hero.getMainTask());
		assertEquals(1, task(0).getState());
		// A new game opens side tasks 1 to 5 without taking them; they are only offered.
		for (int id = 1; id <= 5; id++) {
			assertTrue("side task " + id + " is open", task(id).isOpened());
		}
		// the hero walks again
		int x = hero.getX();
		// The key is held for five world frames, then released.
		canvas.onKeyPressed(RIGHT);
		step(world, 5);
		canvas.onKeyReleased(RIGHT);
		assertTrue(hero.getX() > x);
	}

	@Test
	public void aTaskGiverOffersTasksAndAChoiceCanBeCancelled() {
		newGame();
		// 老张: greeting, cancel the choice: no task window
		keys(FIRE, BACK);
		talkTo(560);
		assertFalse(holds(1));
		assertTrue(world.active);
		// again: greeting, 领取任务, side tab, the task, accept it, confirm; then task1_0's message
		keys(FIRE, FIRE, RIGHT, FIRE, FIRE, FIRE, MSG);
		talkTo(560);
		assertTrue("猎户之托 accepted", holds(1));
		assertEquals(1, task(1).getState());
		assertTrue(world.active);
	}

	@Test
	public void theTaskBarRefusesAFourthSideTask() {
		newGame();
		keys(MSG, MSG);
		// These three side tasks fill the task bar, so 老张's task 1 is the fourth and is refused.
		world.acceptTask((short) 2);
		world.acceptTask((short) 3);
		world.acceptTask((short) 5);
		runScripts(world, feeder);
		// 老张 offers task 1: greeting, 领取任务, side tab, the task, accept, confirm: "任务栏已满！"; close it, back
		// from the prompt, from the detail, and leave
		keys(FIRE, FIRE, RIGHT, FIRE, FIRE, FIRE, MSG, BACK, BACK, BACK);
		talkTo(560);
		assertFalse(holds(1));
		// A refused task is not taken: its state stays 0.
		assertEquals(0, task(1).getState());
	}

	@Test
	public void aCollectTaskCountsItemsAndIsHandedInForItsRewards() {
		newGame();
		keys(MSG);
		world.acceptTask((short) 1);
		runScripts(world, feeder);
		// The goal is five fangs: four leave the state at 1. Only the next add, which reaches the
		// goal, shows a message, so MSG is fed just before it.
		hero.addEntityCount(GameDataTables.getInstance().getItem((short) 3), 4);
		assertEquals(1, task(1).getState());
		keys(MSG);
		hero.addEntityCount(GameDataTables.getInstance().getItem((short) 3), 2);
		runScripts(world, feeder);
		// 4 + 2 = 6 fangs, one past the goal, and the state is 2 all the same.
		assertEquals("goal reached once", 2, task(1).getState());
		long money = hero.getMoney();
		long reputation = hero.getReputation();
		int potions = hero.getInventory().getTotalCount(GameDataTables.getInstance().getItem((short) 2));
		// 老张: greeting, 提交任务, side tab, the task, submit, confirm
		keys(FIRE, DOWN, FIRE, RIGHT, FIRE, FIRE, FIRE);
		talkTo(560);
		assertEquals("handed in", 3, task(1).getState());
		assertFalse(holds(1));
		assertEquals("five fangs handed in, one kept", 1, hero.getInventory().getTotalCount(GameDataTables.getInstance().getItem((short) 3)));
		assertEquals(money + 80, hero.getMoney());
		assertEquals(reputation + 20, hero.getReputation());
		assertEquals(potions + 1, hero.getInventory().getTotalCount(GameDataTables.getInstance().getItem((short) 2)));
	}

	@Test
	public void aTimedTaskFailsWhenTimeRunsOutAndAKillTaskCountsKills() {
		newGame();
		keys(MSG);
		world.acceptTask((short) 2);
		runScripts(world, feeder);
		// half the ten minutes: the timer ticks once a frame, not twice
		world.frame(300000);
		assertTrue(holds(2));
		assertEquals(1, task(2).getState());
		world.frame(300000);
		assertFalse("failed and dropped", holds(2));
		// A failed timed task is dropped back to state 0, so it can be taken again below.
		assertEquals(0, task(2).getState());
		// taken again, eight bandits
		keys(MSG);
		world.acceptTask((short) 2);
		runScripts(world, feeder);
		CombatUnit bandit = (CombatUnit) GameDataTables.getInstance().getCharacter((short) 2);
		// Seven kills leave it at state 1; the eighth reaches the goal and is the only one with a
		// message.
		for (int i = 0; i < 7; i++) hero.notifyTasks(bandit);
		assertEquals(1, task(2).getState());
		keys(MSG);
		hero.notifyTasks(bandit);
		runScripts(world, feeder);
		assertEquals(2, task(2).getState());
		// Handed in directly, without a talk.
		world.submitTask((short) 2);
		runScripts(world, feeder);
		assertEquals(3, task(2).getState());
		assertFalse(holds(2));
		assertTrue("the equipment reward", hero.getInventory().hasEquip(GameDataTables.getInstance().getEquip((short) 1)));
	}

	@Test
	public void talkingToTheTurnInNpcCompletesTheMainTaskWhichIsHandedInForTheNext() {
		newGame();
		long money = hero.getMoney();
		// 柳姑娘: task0_2 speaks and opens her task window on the main tab: the task, submit, confirm;
		// task0_1: her next line; then her own talk: greeting, 离开
		keys(FIRE, FIRE, FIRE, FIRE, FIRE, MSG, FIRE, DOWN, FIRE);
		talkTo(420);
		assertEquals(3, task(0).getState());
		assertEquals(money + 100, hero.getMoney());
		// Handing in main task 0 makes task 6 the main task, already taken.
		assertSame("黑风寨 is the next main task", task(6), hero.getMainTask());
		assertEquals(1, task(6).getState());
	}

	@Test
	public void aScriptTaskAdvancesByCommandAndATalkTaskRewardsAtOnce() {
		newGame();
		keys(MSG, MSG);
		world.acceptTask((short) 3);
		world.acceptTask((short) 4);
		runScripts(world, feeder);
		// 孙掌柜: "fence mended?" yes, his thanks, greeting, 离开
		keys(FIRE, FIRE, FIRE, DOWN, DOWN, DOWN, FIRE);
		talkTo(700);
		assertEquals(2, task(3).getState());
		long money = hero.getMoney();
		// 老张 hears the message (task 4 has no turn-in NPC): rewarded at once; then his greeting, cancel
		keys(FIRE, BACK);
		talkTo(560);
		assertFalse(holds(4));
		assertEquals(3, task(4).getState());
		assertEquals(money + 30, hero.getMoney());
	}
}
