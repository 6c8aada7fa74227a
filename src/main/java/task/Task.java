/*
 * Holds one quest's fixed definition, passed to the constructor, together with its runtime state:
 * opened, state, progress, and the elapsed time of a timed quest. Game events raise progress
 * through onProgress, onKill, onDialogue and addProgress, and accept also counts matching items
 * already held. Reaching goal calls complete, which sets state 2 and runs the quest's "_2" script.
 * submit checks bag room, takes handed-in items, grants rewards and runs "_1". setPlayer must be
 * called before accept, submit or onProgress, which use that Hero. save and load store only the
 * runtime fields.
 */
package task;

import app.merchant.WorldScreen;

import item.ConsumableItem;
import item.EquipInfo;
import item.Entity;

import game.data.GameDataTables;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import main.Hero;

/**
 * A task moves through states 0 (not accepted), 1 (accepted), 2 (goal reached) and 3 (submitted).
 * Type selects what counts as progress: 0 items, 1 kills, 3 dialogue. Type 2 moves only through
 * addProgress.
 */
public final class Task {
    private byte type;

    private short taskId;

    private String title;
    private String description;

    private short npcId, followId;

    private short targetId;

    private short goal;
    /**
     * A value of 0 or less means the quest is untimed.
     */
    private int timeLimit; /* time limit, ms */

    private long expReward;
    private short goldReward;
    private short itemId;
    private short itemCount;
    private short extraItemId;
    private short extraItemCount;

    private boolean special;
    private short reputationReward;

    private boolean resetOnSubmit;
    private boolean opened;
    private byte state;

    /**
     * Clamped at goal by every progress path.
     */
    private short progress;

    private Hero player;

    /**
     * Milliseconds spent in state 1, counted by tickTimer.
     */
    private int elapsedTime;

    public Task() {
    }

    public Task(byte taskType, short taskId, String taskTitle, String taskDescription,
                short npcId, short targetNpcId, short targetId, short goal,
                long expReward, short goldAmount, short itemId, short itemCount,
                short extraItemId, short extraItemCount, short repeatable,
                short timeLimit, boolean isSpecial, short reputationAmount) {
        this.type = taskType;
        this.taskId = taskId;
        this.title = taskTitle;
        this.description = taskDescription;
        this.npcId = npcId;
        this.followId = targetNpcId;

        this.targetId = targetId;

        this.goal = goal;
        // Seconds are converted to milliseconds, so 90 becomes 90000. tickTimer and getTimeText
        // both work in milliseconds.
        this.timeLimit = timeLimit * 1000;

        this.expReward = expReward;
        this.goldReward = goldAmount;
        this.itemId = itemId;
        this.itemCount = itemCount;
        this.extraItemId = extraItemId;
        this.extraItemCount = extraItemCount;

        // Only the value 1 makes the quest reset on submit.
        if (repeatable == 1) {
            this.resetOnSubmit = true;
        } else {
            this.resetOnSubmit = false;
        }

        this.opened = false;
        this.state = 0;

        this.special = isSpecial;
        this.reputationReward = reputationAmount;
    }

    public final short getTaskId() {
        return taskId;
    }

    public final void setPlayer(Hero hero) {
        this.player = hero;
    }

    public final void clearTexts() {
        this.title = null;
        this.description = null;
    }

    public final short getItemTarget() {
        if (type == 0) {
            return targetId;
        }
        return -1;
    }

    public final short getTargetId() {
        return targetId;
    }

    public final byte getState() {
        return state;
    }

    private void complete() {
        state = 2;

        WorldScreen.getInstance().startScript("task" + taskId + "_2");

        // With a negative followId, completion either ends the special quest or removes this task
        // from the world player's list. With a non-negative followId, neither call is made.
        if (followId < 0) {
            if (special) {
                WorldScreen.getInstance().getPlayer().completeSpecial();
            } else {
                WorldScreen.getInstance().getPlayer().removeTask(taskId);
            }
        }
        WorldScreen.getInstance().refreshPanel();
    }

    /**
     * Only an accepted, timed task counts time. With a 60 s limit and a deltaTime of 50, it fails
     * after 1,200 ticks: state resets to 0, failTask is reported, and the title is shown with a
     * failure message.
     */
    public final void tickTimer(int deltaTime) {
        if (state == 1) {
            if (timeLimit > 0) {
                elapsedTime += deltaTime;

                if (elapsedTime >= timeLimit) {
                    elapsedTime = 0;
                    reset();

                    WorldScreen.getInstance().getPlayer().failTask(taskId);
                    WorldScreen.getInstance().showMessage(title + "^" + "任务失败！");
                }
            }
        }
    }

    /**
     * Called from accept, so items picked up before accepting count. It adds the held count of
     * every slot holding targetId and stops at the first slot that brings progress up to goal.
     */
    private void countHeldItems() {
        if (state == 1) {
            if (type == 0) { /* item task: count the items held */
                Entity[] items = player.getInventory().getSlots();
                for (int i = 0; i < items.length; ++i) {
                    if (items[i] != null && items[i].getId() == targetId) {
                        progress += player.getInventory().getItemCount(i);
                        if (progress >= goal) {
                            progress = goal;

                            complete();
                            WorldScreen.getInstance().onTaskDone(targetId);
                            break;
                        }
                    }
                }
            }
        }
    }

    public final short getNpcId() {
        return npcId;
    }

    public final short getFollowId() {
        return followId;
    }

    public final void onProgress(Entity entity, int value) {
        if (state == 1) {
            // Equipment entities never count. For item tasks, value is the amount just gained.
            if (entity instanceof EquipInfo) return;
            if (type == 0 && entity.getId() == targetId) {
                progress += value;

                if (progress >= goal) {
                    progress = goal;

                    complete();
                    WorldScreen.getInstance().onTaskDone(targetId);
                }
            }
        }
    }

    public final void onKill(short characterId) {
        if (state == 1) {
            if (type == 1 && characterId == targetId) {
                progress++;

                if (progress >= goal) {
                    progress = goal;

                    complete();
                }
            }
        }
    }

    /**
     * Returns true whenever the dialogue matched an accepted type-3 task, even if the goal is not
     * yet reached.
     */
    public final boolean onDialogue(short dialogueId) {
        if (state == 1) {
            if (type == 3 && dialogueId == targetId) {
                progress++;

                if (progress >= goal) {
                    progress = goal;

                    complete();
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Unlike the other progress methods, this checks neither state nor type. Each call adds one
     * and clamps at goal.
     */
    public final void addProgress() {
        progress++;

        if (progress >= goal) {
            progress = goal;
            complete();
        }
    }

    public final void accept() {
        // The "_0" script runs before the state changes to 1 and held items are counted.
        WorldScreen.getInstance().startScript("task" + taskId + "_0");

        state = 1; // set state to accepted
        countHeldItems();
        WorldScreen.getInstance().showMessage("接受任务^" + title);
        WorldScreen.getInstance().refreshPanel();
    }

    public final void submit() {
        // Both room checks run before anything changes, so a full bag leaves the task and the
        // inventory untouched.
        if (itemId > 0 && itemCount > 0) {
            if (!player.hasRoom(GameDataTables.getInstance().getItem(itemId), itemCount)) {
                WorldScreen.getInstance().showMessage("背包空间不足，无法提交任务！");
                return;
            }
        }

        if (extraItemId > 0 && extraItemCount > 0) {
            if (!player.hasRoom(GameDataTables.getInstance().getEquip(extraItemId), extraItemCount)) {
                WorldScreen.getInstance().showMessage("背包空间不足，无法提交任务！");
                return;
            }
        }

        if (type == 0) {
            // For item tasks, goal units of targetId are handed in (removed) when the task is
            // submitted.
            player.getInventory().remove(GameDataTables.getInstance().getItem(targetId), goal);
        }


        // With resetOnSubmit the state goes straight back to 0. Rewards are still given below.
        state = 3;
        if (resetOnSubmit) {
            reset();
        }

        // Script "_1" runs after the state update, so it sees 3, or 0 for a resetting quest.
        WorldScreen.getInstance().startScript("task" + taskId + "_1");

        // Each reward is given only when positive. Item rewards come from the item table, and
        // extra rewards from the equipment table.
        if (expReward > 0) {
            player.gainExp(expReward);
        }

        if (goldReward > 0) {
            player.addMoney(goldReward);
        }

        if (reputationReward > 0) {
            player.addReputation(reputationReward);
        }

        if (itemId > 0 && itemCount > 0) {
            player.addEntityCount(GameDataTables.getInstance().getItem(itemId), itemCount);
        }

        if (extraItemId > 0 && extraItemCount > 0) {
            player.addEntityCount(GameDataTables.getInstance().getEquip(extraItemId), extraItemCount);
        }

        WorldScreen.getInstance().refreshPanel();
    }

    public final void announceComplete() {
        WorldScreen.getInstance().showMessage("完成任务:" + title +
                "^" + "恭喜您获得：" + "^" + getRewardText());
    }

    public final boolean isOpened() {
        return opened;
    }

    public final void open() {
        opened = true;

        WorldScreen.getInstance().showMessage("开启任务:" + title);
        WorldScreen.getInstance().refreshPanel();
    }

    public final String getTitle() {
        return title;
    }

    public final String describe() {
        String returnText;

        returnText = getProgressText() + "^";
        if (timeLimit > 0) {
            returnText += getTimeText() + "^";
        }
        returnText = returnText + description + "^";
        returnText = returnText + getRewardText();

        return returnText;
    }

    public final String getTimeText() {
        String returnText = "";

        // Shows remaining time as minutes:seconds without zero padding. With 125000 ms left, 125 s
        // gives "时间 2:5".
        if (timeLimit > 0) {
            returnText = returnText + "时间 " +
                    (timeLimit - elapsedTime) / 1000 / 60 + ":" +
                    (timeLimit - elapsedTime) / 1000 % 60;
        }

        return returnText;
    }

    public final String getProgressText() {
        String returnText = "";

        switch (type) {
            case 0: {
                returnText = GameDataTables.getInstance().getItem(targetId).getName() + " ";
                break;
            }
            case 1: {
                returnText = GameDataTables.getInstance().getCharacterName(targetId) + " ";
                break;
            }
            case 2: {
                returnText = title;
                break;
            }
            case 3: {
                returnText = "对话" + GameDataTables.getInstance().getNpcName(targetId) + " ";
            }
            default:
                break;
        }

        // Appends progress/goal. An item task at 3 of 5 gives the item name, a space and "3/5",
        // while type 2 puts "3/5" right after the title with no space.
        returnText = returnText + progress + "/" + goal;

        return returnText;
    }

    private String getRewardText() {
        String returnText;

        // Lists only positive rewards, each ending in "^". reputationReward is granted in submit
        // but is not listed here.
        returnText = "奖励:^";
        if (expReward > 0) {
            returnText = returnText + "经验 " + expReward + "^";
        }
        if (goldReward > 0) {
            returnText = returnText + "金钱 " + goldReward + "^";
        }
        if (itemId > 0 && itemCount > 0) {
            returnText = returnText + GameDataTables.getInstance().getItem(itemId).getName() +
                    " x" + itemCount + "^";
        }
        if (extraItemId > 0 && extraItemCount > 0) {
            returnText = returnText + GameDataTables.getInstance().getEquipName(extraItemId) +
                    " x" + extraItemCount + "^";
        }

        return returnText;
    }

    private void reset() {
        // opened is left as it was.
        state = 0;

        progress = 0;
        elapsedTime = 0;
    }

    public final boolean isSpecial() {
        return special;
    }

    public final void save(DataOutputStream out) {
        try {
            // Writes 8 bytes in the order boolean, byte, short, int, which load must read back in
            // the same order. An IOException is ignored.
            out.writeBoolean(opened);
            out.writeByte(state);
            out.writeShort(progress);
            out.writeInt(elapsedTime);
        } catch (IOException e) {
        }
    }

    public final void load(DataInputStream in) {
        try {
            // If a read fails, the fields read before it keep their new values and the rest keep
            // their old ones.
            opened = in.readBoolean();
            state = in.readByte();
            progress = in.readShort();
            elapsedTime = in.readInt();
        } catch (IOException e) {
        }
    }

    public final byte getType() {
        return type;
    }

}
