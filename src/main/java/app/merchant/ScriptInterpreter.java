/*
 * Turns numbered script commands into calls on the world screen, the player, the task table and
 * saving, and decides which script entry may run. activeId holds the entry that owns the turn:
 * runCommand claims it, the sleep command and pushPending suspend the holder and free the turn,
 * entryEnded frees it, and canRun reports whether an entry may go on. pendingIds is a stack of up
 * to five suspended entries that popPending resumes last in, first out. Query commands hand their
 * answer back through context.setResult.
 */
package app.merchant;

import game.data.GameDataTables;
import main.SaveManager;
import main.SaveManager2;
import lib.script.engine.core.runtime.ScriptExecutor;
import lib.script.engine.core.runtime.ScriptHandler;

public final class ScriptInterpreter extends ScriptHandler {

	/**
	 * Id of the entry that holds the turn, or -1 when no entry does.
	 */
	private int activeId;

	/**
	 * Stack of suspended entry ids filled from index 0, with pendingCount as its depth; unused
	 * slots start at -1.
	 */
	private int[] pendingIds;

	private int pendingCount;

	private WorldScreen world;

	static {
		// The name at index i matches case i of runCommand, 66 names for cases 0 to 65; index 48,
		// addBoss, is served by the same addCharacter call as case 30.
		commandNames = new String[] { "moveCamara", "msgBox", "say",
				"choose", "screenShock", "CamaraFollowPlayer", "addItem",
				"deleteItem", "screenSplash", "callGameMemu", "screenFadeIn",
				"screenFadeOut", "addNpc", "delNpc", "sleep", "drama",
				"println", "gameOver", "openNpcShop", "openShop",
				"openNpcAcceptTask", "isHaveAcceptTask",
				"openNpcSubmitTask", "isHaveSubmitTask", "openMosaic",
				"addMoney", "deleteMoney", "addWeapons", "deleteWeapons",
				"addExp", "addCharacter", "openTask", "acceptTask",
				"submitTask", "jumpMap", "wait", "delCharacter",
				"charaterMoveX", "charaterMoveXDis", "charaterPlayAction",
				"charaterRefresh", "addItemObject", "deleteItemObject",
				"getPlayerLevel", "isAcceptTask", "isCompleteTask",
				"isSubmitTask", "taskAwardTips", "addBoss", "delBoss",
				"addBlock", "delBlock", "waitCanMove", "saveRecord",
				"confirm", "isTriggerEnvet", "toStoryMode", "outStoryMode",
				"addTaskAimNum", "setPlayerLevel", "unControl", "inControl",
				"inputKey", "toFightTeach", "toMainMenu", "addSkillPoint" };
	}

	public ScriptInterpreter(ScriptExecutor executor, WorldScreen world) {
		super(executor);
		executor.register(this);
		activeId = -1;
		pendingIds = new int[5];
		for (int i = 0; i < 5; ++i) {
			pendingIds[i] = -1;
		}
		pendingCount = 0;
		this.world = world;
	}

	/**
	 * After this, runCommand, pushPending and popPending must not be called, since they use the
	 * fields cleared here.
	 */
	public final void release() {
		context = null;
		world = null;
		pendingIds = null;
	}

	/**
	 * Claims the turn for entryId, then runs command actionId with arguments read from context;
	 * boolean answers go back as 1 or 0. An actionId with no case does nothing but still claims
	 * the turn.
	 */
	public final void runCommand(int entryId, int actionId) {
		// while one script entry is active, commands from other entries are ignored
		if (activeId >= 0 && entryId != activeId) {
			return;
		}
		activeId = entryId;
		switch (actionId) {
		case 0:
			world.moveCamera((short) context.getArg(0),
					(short) context.getArg(1), (byte) context.getArg(2),
					(byte) context.getArg(3));
			break;

		case 1:
			// Argument 0 picks the style: 0 shows a message box, any other value a speech bubble.
			if (context.getArg(0) == 0) {
				world.showMessageBox(context.getIntArg(1));
			} else {
				world.showSpeech(context.getIntArg(1));
			}
			break;

		case 2:
			world.say(context.getIntArg(0), context.getIntArg(1));
			break;

		case 3:
			int choice = world.getHud().choose(context.getIntArg(0),
					context.getIntArg(1), context.getIntArg(2),
					context.getIntArg(3), context.getIntArg(4));
			context.setResult(choice);
			break;

		case 4:
			world.shakeScreen(context.getArg(0), context.getArg(1),
					context.getArg(2));
			break;

		case 5:
			world.getMap().startFollowing();
			break;

		case 6:
			boolean item = world.getPlayer().addEntityCount(
					GameDataTables.getInstance().getItem(
							(short) context.getArg(0)), (short) context.getArg(1));
			context.setResult(item ? 1 : 0);
			break;

		case 7:
			world.getPlayer().removeEntity(
					GameDataTables.getInstance().getItem(
							(short) context.getArg(0)), (short) context.getArg(1));
			break;

		case 8:
			// Arguments 0 and 1 come from the script, while the colour is fixed at white
			// (0xffffff) and the last value at 0.
			world.setFade(context.getArg(0), context.getArg(1), 0xffffff, 0);
			break;

		case 9:
			world.getMenuScreen().update();
			break;

		case 10:
			world.fadeIn((byte) context.getArg(0));
			break;

		case 11:
			world.fadeOut((byte) context.getArg(0));
			break;

		case 12:
			world.addNpc((short) context.getArg(0), (byte) context.getArg(1),
					(short) context.getArg(2), (short) context.getArg(3),
					(short) context.getArg(4), (short) context.getArg(5));
			break;

		case 13:
			world.deleteNpc((short) context.getArg(0));
			break;

		case 14:
			// Suspends the holder and frees the turn so other entries can run; the guard only
			// fails when entryId itself is negative, because runCommand has just stored it in
			// activeId.
			if (activeId >= 0) {
				context.suspend(activeId);
				activeId = -1;
			}
			break;

		case 15:
			world.showDrama(context.getIntArg(0));
			break;

		case 16:
			break;

		case 17:
			world.gameOver.update();
			break;

		case 18:
			world.openShop();
			break;

		case 19:
			world.getMerchantScene().open((byte) context.getArg(0));
			break;

		case 20:
			world.openTaskScreen((byte) 0);
			break;

		case 21:
			// 1 when the task table returns at least one task for the current NPC and player,
			// otherwise 0; case 23 works the same way with getAvailableTasks.
			int acceptable = GameDataTables.getInstance().getTasksFor(world.getNpcId(), world.getPlayer()).length > 0 ? 1 : 0;
			context.setResult(acceptable);
			break;

		case 22:
			world.openTaskScreen((byte) 1);
			break;

		case 23:
			int submittable = GameDataTables.getInstance().getAvailableTasks(world.getNpcId(), world.getPlayer()).length > 0 ? 1 : 0;
			context.setResult(submittable);
			break;

		case 24:
			world.getMosaicScreen().enter();
			break;

		case 25:
			world.getPlayer().addMoney(context.getArg(0));
			break;

		case 26:
			world.getPlayer().spendMoney(context.getArg(0));
			break;

		case 27:
			boolean weapon = world.getPlayer()
					.addEntity(
							GameDataTables.getInstance().getEquip(
									(short) context.getArg(0)));
			context.setResult(weapon ? 1 : 0);
			break;

		case 28:
			world.getPlayer().removeEntity(GameDataTables.getInstance().getEquip((short) context.getArg(0)), 1);
			break;

		case 29:
			world.getPlayer().gainExp(context.getArg(0));
			break;

		case 30:
			world.addCharacter((short) context.getArg(0),
					(byte) context.getArg(1), (short) context.getArg(2),
					(short) context.getArg(3), (short) context.getArg(4),
					(short) context.getArg(5));
			break;

		case 31:
			GameDataTables.getInstance().getTask((short) context.getArg(0)).open();
			break;

		case 32:
			world.acceptTask((short) context.getArg(0));
			break;

		case 33:
			world.submitTask((short) context.getArg(0));
			break;

		case 34:
			world.jumpMap((byte) context.getArg(0),
					(byte) context.getArg(1), (byte) context.getArg(2),
					(short) context.getArg(3), (short) context.getArg(4));
			break;

		case 35:
			// Unlike sleep, delay leaves activeId set, so this entry keeps the turn and other
			// entries stay blocked while it waits.
			context.delay(entryId, context.getArg(0));
			break;

		case 36:
			world.deleteCharacter((short) context.getArg(0));
			break;

		case 37:
			world.moveCharacter((short) context.getArg(0), context.getArg(1));
			break;

		case 38:
			world.moveCharacterBy((short) context.getArg(0),
					(short) context.getArg(1), (short) context.getArg(2));
			break;

		case 39:
			world.playCharacterAction((short) context.getArg(0),
					(short) context.getArg(1));
			break;

		case 40:
			world.refreshCharacter((short) context.getArg(0));
			break;

		case 41:
			world.dropItemAt((short) context.getArg(0),
					(short) context.getArg(1), (short) context.getArg(2),
					false, false);
			break;

		case 42:
			world.deleteItemObject((short) context.getArg(0));
			break;

		case 43:
			byte playerLevel = world.getPlayer().facing;
			context.setResult(playerLevel);
			break;

		case 44:
			boolean flag = world.getPlayer().hasOpenTask(
					(short) context.getArg(0));
			context.setResult(flag ? 1 : 0);
			break;

		case 45:
			boolean taskState = false;
			// Here state 2 or 3 both count as complete, while case 46 accepts only state 3.
			if (GameDataTables.getInstance()
					.getTask((short) context.getArg(0)).getState() == 2
					|| GameDataTables.getInstance().getTask(
							(short) context.getArg(0)).getState() == 3) {
				taskState = true;
			}
			context.setResult(taskState ? 1 : 0);
			break;

		case 46:
			boolean completeTask = GameDataTables.getInstance().getTask(
					(short) context.getArg(0)).getState() == 3;
			context.setResult(completeTask ? 1 : 0);
			break;

		case 47:
			GameDataTables.getInstance().getTask((short) context.getArg(0)).announceComplete();
			break;

		case 50:
			world.setBlock((short) context.getArg(0), true);
			break;

		case 48:
			world.addCharacter((short) context.getArg(0),
					(byte) context.getArg(1), (short) context.getArg(2),
					(short) context.getArg(3), (short) context.getArg(4),
					(short) context.getArg(5));
			break;

		case 49:
			world.deleteCharacter((short) context.getArg(0));
			break;

		case 51:
			world.setBlock((short) context.getArg(0), false);
			break;

		case 52:
			// Calls context.retry for this entry only while the player cannot move; once canMove
			// is true, the command does nothing.
			if (!world.getPlayer().canMove()) context.retry(entryId);
			break;

		case 53:
			// Always saves to slot 0.
			SaveManager2.saveGame(0);
			break;

		case 54:
			// Looks up the text with argument 0 and returns 1 when the player confirms.
			boolean confirmed = world.confirm(world, world.getText(context.getIntArg(0)));
			context.setResult(confirmed ? 1 : 0);
			break;

		case 55:
			boolean triggered = SaveManager.isFlagSet((short) context.getArg(0));
			context.setResult(triggered ? 1 : 0);
			break;

		case 56:
			world.pause();
			break;

		case 57:
			world.resume();
			break;

		case 58:
			GameDataTables.getInstance().getTask((short) context.getArg(0)).addProgress();
			break;

		case 59:
			world.getPlayer().setFacing((byte) context.getArg(0));
			break;

		case 60:
			// Cases 60 and 61 only switch the world's inputEnabled flag off and on.
			world.inputEnabled = false;
			break;

		case 61:
			world.inputEnabled = true;
			break;

		case 62:
			world.showTextInput(context.getIntArg(0));
			break;

		case 63:
			world.toFightTeach();
			break;

		case 64:
			// Clears the same running flag that the game-over screen clears.
			world.running = false;
			break;

		case 65:
			world.getPlayer().addSkillPoints(context.getArg(0));
			break;
		}
	}

	/**
	 * Resumes the most recently pushed entry, sets flag 1 on it and frees the turn. It acts only
	 * while some entry holds the turn and the stack is not empty. For example, after entries 3 and
	 * then 7 are pushed, a pop resumes 7 and leaves 3 on the stack.
	 */
	public final void popPending() {
		if (activeId >= 0 && pendingCount > 0
				&& pendingIds[pendingCount - 1] >= 0) {
			context.resume(pendingIds[pendingCount - 1]);
			context.setFlag(pendingIds[pendingCount - 1], 1);
			activeId = -1;
			pendingCount--;
		}
	}

	/**
	 * Stack capacity is 5. A push onto a full stack is ignored.
	 */
	public final void pushPending() {
		// Moves the holder onto the stack and suspends it, so no entry holds the turn until
		// another one claims it.
		if (activeId >= 0 && pendingCount < pendingIds.length) {
			pendingIds[pendingCount] = activeId;
			context.suspend(activeId);
			activeId = -1;
			pendingCount++;
		}
	}

	// scripts: the entry that holds the turn runs alone; the others wait for it to end or release it
	public final boolean canRun(int entryId) {
		return activeId < 0 || activeId == entryId;
	}

	/**
	 * Only the holder frees the turn; when an entry that does not hold the turn ends, activeId
	 * stays as it is.
	 */
	public final void entryEnded(int entryId) {
		if (activeId == entryId) {
			activeId = -1;
		}
	}
}
