/*
 * Runs the player character on top of Combatant. start builds the state table and the 20 skill
 * upgrades. onReady builds the pooled popups, animators, pets and full-screen overlay, so it must
 * run before update, tick, draw or releaseResources. Each frame tick turns keys and touches into
 * jumps, moves, combo attacks and skill-slot uses, update counts down timers, and updateState
 * steps the multi-frame skill states 20 to 30. The main task and up to three side tasks hear about
 * items gained, kills and dialogue. save and load share one fixed byte layout.
 */
package main;

import app.merchant.WorldScreen;
import game.data.GameDataTables;
import app.event.Event;
import app.entity.Item;
import app.entity.Sprite;
import app.entity.Target;
import game.sprite.SpriteLoader;
import util.RandomUtil;
import item.EquipInfo;
import item.Entity;
import item.Inventory;
import item.WeaponItem;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import task.Task;
import app.ui.ItemScreen;
import app.ui.SkillSlot;

/**
 * Player character: levelling, skill points, money and reputation, held tasks, pets, damage
 * popups and save/load. The field facing is used as the level throughout this class.
 */
public final class Hero extends Combatant {
	/**
	 * Experience still needed for the next level, recomputed by restoreStats from the level. At
	 * level 10 that is (100000 + 7500 - 250) / 10 = 10725.
	 */
	private long expNeeded;
	/**
	 * Indexed by the overlay content's frame index while its sequence is 0, so that sequence must
	 * have at most seven frames.
	 */
	private static int[] overlayColors;
	private ShadowSprite walkAnimator;
	private ShadowSprite attackAnimator;
	private ShadowSprite skillAnimator;
	private Item effectSprite;
	/**
	 * Ten number popups made in onReady, shared by damage, heal and mana. When all ten are active,
	 * findFreeBullet returns null and the popup is skipped.
	 */
	private Bullet[] bullets;
	private long reputation = 0L;
	/**
	 * Hits landed within the combo window. It returns to 0 once hitComboTimer, which
	 * incrementCombo sets to 1500 ms, runs out in update.
	 */
	public int hitCombo = 0;
	public int hitComboTimer = 0;
	/**
	 * Kept within 0 to 99999 by setMoney.
	 */
	private long money = 0L;
	
	private Inventory inventory;
	private Missile[] pets;
	
	private ItemScreen overlay;
	private boolean showOverlay;
	/**
	 * The single main task, returned by getMainTask. It may be null.
	 */
	private Task weapon;
	/**
	 * Three side-task slots. acceptSideTask fills the first null one, and failTask and removeTask
	 * shift later entries down, so held tasks stay packed at the front.
	 */
	private Task[] accessories;
	/**
	 * When set and the hero is on the ground, the attack input calls its applyTo instead of
	 * attacking. update clears it each time super.update returns true.
	 */
	private Projectile pendingAction;
	private int effectTicks = 0;
	private SpriteLoader frontSprite;
	private SpriteLoader backSprite;
	/**
	 * Four quick slots, each holding a Skill or a WeaponItem or null. save tells them apart by
	 * checking for Entity.
	 */
	private Renderable[] skillSlots;
	private int skillPoints = 0;
	public boolean guarded = false;
	/**
	 * Repeat counter shared by states 22, 27 and 29. Each loop sets it back to 0 when it ends, so
	 * the next loop starts from zero.
	 */
	private int animStep = 0;
	/**
	 * Twenty upgrades, one per table entry. restoreStats applies each of them on top of the level
	 * stats.
	 */
	private SkillUpgrade[] items;
	private String lastMessage;
	/**
	 * Armed by the first down input. A second down within 1000 ms, while on the ground, turns on
	 * invincible. tick clears the arming when the window runs out.
	 */
	private boolean waitingForTap = false;
	private int tapTimer = 0;
	// set by the double-down dodge, cleared after 4 updates
	private boolean invincible = false;
	// nothing sets it: the summoned swords of state 24 always fly off on frame 7
	private boolean skillLocked = false;

	/**
	 * Forwards everything to Combatant except unused, which this constructor does not store.
	 */
	public Hero(short id, String name, String desc, long hp, short mana, short attack, short defense, short agility, short speed, byte level, byte sheetId, byte sheetVariant, short walkSpeed, long exp, byte effectType, short effectChance, byte unused, short money, short[] dropItems, short[] dropWeights) {
		super(id, name, desc, hp, mana, attack, defense, agility, speed, level, sheetId, sheetVariant, walkSpeed, exp, effectType, effectChance, money, dropItems, dropWeights);
	}

	public final void start(byte space, short mapIndex, short dest, short fallbackX, short fallbackY) {
		// 31 rows, one more than 30, the highest state this class sets.
		this.stateAnimations = (new byte[][] { { 0, 1 }, { 1, 1 }, { 2, 0 }, { 3, 1 }, { 4, 1 }, { 5, 0 }, { 5, 0 }, { 6, 0 }, { 7, 0 }, { 8, 0 }, { 7, 1 }, { 0, 0 }, { 9, 0 }, { 10, 0 }, { 11, 0 }, { 12, 0 }, { 13, 0 }, { 14, 0 }, { 0, 0 }, { 0, 0 }, { 20, 0 }, { 15, 0 }, { 16, 0 }, { 17, 0 }, { 19, 0 }, { 22, 0 }, { 24, 0 }, { 24, 0 }, { 24, 0 }, { 23, 0 }, { 21, 0 } });
		this.frameData = (new short[][][] { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null });
		this.setLayer((byte) 3);
		this.skillSlots = new Renderable[4];
		for (int j = 0; j < 4; j++) {
			this.skillSlots[j] = null;
		}
		// facing is set after super.start, so whatever super.start leaves there is replaced by the
		// start level 10. The 3000 stored here lasts only until the first restoreStats.
		super.start(space, mapIndex, dest, fallbackX, fallbackY);
		this.facing = 10;
		this.expNeeded = this.facing * this.facing * 30;
		this.inventory = new Inventory();
		this.inventory.init();
		this.accessories = new Task[3];
		this.items = new SkillUpgrade[20];
		// Each upgrade comes from the shared table and is linked to this hero with setPlayer
		// before restoreStats can call applyEffect on it.
		for (int i = 0; i < this.items.length; i++) {
			this.items[i] = GameDataTables.getInstance().getSkillPoint((short) i);
			this.items[i].setPlayer(this);
		}
	}

	public final void setFacing(byte facing) {
		// restoreStats runs before the refill, so the health and mana maxima are those of the new
		// level.
		super.setFacing(facing);
		this.restoreStats();
		this.setHealth(this.getMaxHealth());
		this.setMana(this.getMaxMana());
	}

	public final void restoreStats() {
		// The level values go into the saved stats, which super.restoreStats makes the live ones.
		this.setSavedHealth((long) ((25 * this.facing * this.facing - 25 * this.facing + 3000) / 10));
		this.setSavedAttack((short) ((this.facing * this.facing - this.facing + 100)));
		this.setSavedDefense((short) ((5 * this.facing * this.facing - 5 * this.facing + 100) / 10));
		this.setSavedAgility((short) ((5 * this.facing * this.facing - 5 * this.facing + 600) / 10));
		this.setSavedSpeed((short) ((2 * this.facing + 348)));
		this.setRange((short) ((2 * this.facing - 2)));
		// At level 1 this gives (100 + 75 - 25) / 10 = 15, and the stats above give health 300,
		// attack 100, defense 10, agility 60, speed 350 and range 0.
		this.expNeeded = (100 * this.facing * this.facing * this.facing + 75 * this.facing * this.facing - 25 * this.facing) / 10;
		
		// items stays null until start fills it, so a restoreStats before then keeps only the
		// level values.
		if(items != null) {
			for (int i = 0; i < items.length; i++) {
				if(items[i] != null) {
					this.items[i].applyEffect();
				}
			}
		}
		
		super.restoreStats();
	}

	public final void addSkillPoints(int value) {
		this.skillPoints += value;
		WorldScreen.getInstance().showMessage("技能点+" + value);
	}

	public final void gainExp(long gain) {
		if (gain <= 0) return;
		// At level 99 or above, experience is thrown away and held at 0.
		if (this.facing < 99) {
			this.setExperience(this.getExperience() + gain);
			boolean isOver = false;
			// One gain can cross several levels. From level 1 with 0 experience, a gain of 40
			// passes 15, leaving 25 at level 2. Level 2 needs (800 + 300 - 50) / 10 = 105, so the
			// loop stops there.
			while (this.getExperience() >= this.expNeeded) {
				this.setExperience(this.getExperience() - this.expNeeded);
				// setFacing also recomputes expNeeded, so the next loop test uses the new level's
				// threshold.
				this.setFacing((byte) (this.facing + 1));
				isOver = true;
				this.addSkillPoints(1);
				this.lastMessage = "等级+1";
				WorldScreen.getInstance().showMessage(this.lastMessage);
			}
			// The level-up effect plays once after the loop, however many levels were gained. It
			// needs skillAnimator from onReady.
			if (isOver) {
				this.skillAnimator.activate(0);
				this.skillAnimator.setActive(true);
				this.skillAnimator.setDirection((byte) 4);
				WorldScreen.getInstance().setHitStop(200);
			}
		} else {
			this.setExperience(0L);
		}
		WorldScreen.getInstance().showMessage("经验+"+gain);
	}

	public final void setState(byte state) {
		super.setState(state);
		// Entering state 12 restarts the walk animator at frame 0.
		if (this.getState() == 12) {
			this.walkAnimator.activate(0);
		}
		// Skill states 20 and up keep the freeze that useSkillSlot set. Any state below 20 lifts
		// it.
		if (state < 20) {
			this.unfreeze();
		}
	}

	private void jumpOrAttack() {
		// idleTicks counts jumps since it was last lowered. 0 gives a first jump and 1 gives a
		// second, with the attack animator. At 2 or more a press does nothing.
		if (this.idleTicks == 0) {
			// A first jump taken while already airborne shows walk-animator frame 1, not frame 0.
			if (this.airborne) this.idleTicks = (byte) 1;
			this.walkAnimator.activate(this.idleTicks);
			this.bonusY -= 40;
			// Long effect state 4 halves the upward counter, so the jump is lower.
			if (this.getLongEffectState() == 4) {
				this.counter = (short) (-Combatant.defaultSize / 2);
            } else {
				this.counter = (short) -Combatant.defaultSize;
            }
			this.airborne = true;
			this.setState((byte) 2);
			this.idleTicks++;
		} else  if (this.idleTicks == 1) {
			this.attackAnimator.activate(this.idleTicks);
			this.bonusY -= 40;
			if (this.getLongEffectState() == 4) {
				this.counter = (short) (-Combatant.defaultSize / 2);
            } else {
				this.counter = (short) -Combatant.defaultSize;
            }
			this.airborne = true;
			this.setState((byte) 3);
			this.idleTicks++;
		}
	}

	/**
	 * Counts down only while the hero is in use; it needs onReady for effectSprite and start for
	 * accessories.
	 */
	public final boolean update(int ms) {
		boolean end = super.update(ms);
		// The status effect sprite animates only in states 0 and 1, the same states in which draw
		// paints it.
		if (this.getState() == 0 || this.getState() == 1) {
			this.effectSprite.update(ms);
		}

		// The dodge lasts four calls to update, whatever ms is.
		if (this.invincible) {
			this.effectTicks++;
			if (this.effectTicks >= 4) {
				this.effectTicks = 0;
				this.invincible = false;
			}
		} 

		if (end) {
			// The combo window counts down only on updates where super.update returned true.
			if (this.hitComboTimer > 0) {
				this.hitComboTimer -= ms;
				if (this.hitComboTimer <= 0) {
					this.hitComboTimer = 0;
					this.hitCombo = 0;
				}
			}
			this.pendingAction = null;
		}
		
		if (this.showOverlay) {
			this.overlay.update(ms);
		}
		
		// Each held task's timer advances by the same ms as the hero.
		if (this.weapon != null) {
			this.weapon.tickTimer(ms);
		}
		for (int i = 0; i < this.accessories.length; i++) {
			if (this.accessories[i] != null) {
				this.accessories[i].tickTimer(ms);
			}
		}

		return end;
	}

	public final void onCommand(int cmdId) {
		super.onCommand(cmdId);
	}

	/**
	 * States 0 to 4 take all inputs. The combo attack states 13 to 17 take only tryInteract, so
	 * the next attack can be chained.
	 */
	public final void tick(int ms) {
		switch (this.getState()) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			this.addComboTime(ms);
			// Movement and dodge inputs are read only when tryInteract handled nothing. Touch
			// regions are rectangles around the hero on a 320 by 240 screen: above the hero for
			// up, below for down, left and right of it for moving.
			if (!tryInteract()) {
				if (GameCanvas.isKeyPressed(16448) || WorldScreen.getInstance().touchAInRect(this.getScreenX() - this.getWidth()/2, 0, this.getWidth(), this.getScreenY() - this.getHeight()/2)) { //up
					jumpOrAttack();
				} else if (GameCanvas.isKeyPressed(36864) || WorldScreen.getInstance().touchAInRect(this.getScreenX() - this.getWidth()/2, this.getScreenY() + this.getHeight()/2, this.getWidth(), 240-(this.getScreenY() + this.getHeight()/2))) { //down
					// Down while waiting counts as the second tap only on the ground. A second tap
					// in the air keeps the window open.
					if(waitingForTap){
						if(!airborne){
							invincible = true;
							tapTimer = 0;
							waitingForTap = false;
						}
					}else{
						waitingForTap = true;
					}
				} else if (GameCanvas.isKeyHeld(65792) || WorldScreen.getInstance().touchBInRect(0, this.getScreenY() - this.getHeight()/2, this.getScreenX()-this.getWidth()/2, 240-(this.getScreenY() - this.getHeight()/2))) { //left
					// Long effect state 7 swaps the move commands 3 and 4 between left and right.
					if (this.getLongEffectState() != 7) {
						super.onCommand(3);
					} else  {
						super.onCommand(4);
					}
				} else if (GameCanvas.isKeyHeld(132096) || WorldScreen.getInstance().touchBInRect(this.getScreenX()+this.getWidth()/2, this.getScreenY() - this.getHeight()/2, 320-(this.getScreenX()+this.getWidth()/2), 240-(this.getScreenY() - this.getHeight()/2))) { //right
					if (this.getLongEffectState() == 7) {
						super.onCommand(3);
					} else {
						super.onCommand(4);
					}
				}
			}
			// Stops a ground walk when its direction is released. The phase compared is the
			// command that direction sends (3 or 4, swapped under long effect state 7), so
			// releasing one direction does not stop a walk in the other.
			if (!this.airborne && this.getState() == 1) {
				if (!(GameCanvas.isKeyHeld(65792) || WorldScreen.getInstance().touchBInRect(0, this.getScreenY() - this.getHeight()/2, this.getScreenX()-this.getWidth()/2, 240-(this.getScreenY() - this.getHeight()/2)))) { //left
					if (this.getLongEffectState() == 7) {
						if (this.getPhase() == 4) {
							this.movable = false;
							this.setState((byte) 0);
						}
					} else {
						if (this.getPhase() == 3) {
							this.movable = false;
							this.setState((byte) 0);
						}
					}
				}
				if (!(GameCanvas.isKeyHeld(132096) || WorldScreen.getInstance().touchBInRect(this.getScreenX()+this.getWidth()/2, this.getScreenY() - this.getHeight()/2, 320-(this.getScreenX()+this.getWidth()/2), 240-(this.getScreenY() - this.getHeight()/2)))) { //right
					if (this.getLongEffectState() == 7) {
						if (this.getPhase() == 3) {
							this.movable = false;
							this.setState((byte) 0);
						}
					} else  {
						if (this.getPhase() == 4) {
							this.movable = false;
							this.setState((byte) 0);
						}
					}
				}
				// Holding down while walking stops the walk at once.
				if (GameCanvas.isKeyHeld(36864)) { //down
					this.movable = false;
					this.setState((byte) 0);
				}
			}
			// The tap window is 1000 ms. A down input after that arms it again.
			if(waitingForTap){
				tapTimer += ms;
				if(tapTimer > 1000){
					tapTimer = 0;
					waitingForTap = false;
				}
			}
			break;
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			this.tryInteract();
			break;
		}
	}

	private boolean tryInteract() {
		// Attack input: the key, a touch on the hero's own rectangle, or a monster hit test.
		// setLastDamage is given the attack value before any branch is taken.
		if (GameCanvas.isKeyHeld(262656) || WorldScreen.getInstance().touchBInRect(this.getScreenX()-this.getWidth()/2, this.getScreenY()-this.getHeight()/2, this.getWidth(), this.getHeight()) || WorldScreen.getInstance().hitTestMonster()) {
			this.setLastDamage((int) getAttack());
			if (this.airborne) {
				// On map type 0 attacks are off. Input is cleared and false returned, so tick goes
				// on to read movement.
				if (WorldScreen.getInstance().getMapType() == 0) {
					WorldScreen.getInstance().clearInput();
					return false;
				} else {
					// An air attack resets the ground combo to its start.
					this.comboCount = 0;
					this.comboTimer = 0;
					this.setState((byte) 16);
				}
			} else {
				// On the ground, a pending action takes the place of the attack and sends the hero
				// to state 0 first.
				if (this.pendingAction != null) {
					this.setState((byte) 0);
					this.pendingAction.applyTo(this);
					return true;
				} else {
					if (WorldScreen.getInstance().getMapType() == 0) {
						WorldScreen.getInstance().clearInput();
						return false;
					} else {
						// comboCount 0 to 4 picks states 13 to 17. Any other count starts no
						// attack, but the input is still consumed.
						switch (this.comboCount) {
						case 0:
							this.triggerSkill(0);
							break;
						case 1:
							this.triggerSkill(1);
							break;
						case 2:
							this.triggerSkill(2);
							break;
						case 3:
							this.triggerSkill(3);
							break;
						case 4:
							this.triggerSkill(4);
							break;
						}
					}
				}
			}
			WorldScreen.getInstance().clearInput();
			return true;
		} else if (GameCanvas.isKeyPressed(32) || WorldScreen.getInstance().touchAInRect(0, 0, this.getScreenX() - this.getWidth()/2, this.getScreenY() - this.getHeight()/2)) {
			this.jumpOrAttack();
			if (this.getLongEffectState() == 7) {
				super.onCommand(4);
			} else {
				super.onCommand(3);
			}
			return true;
		} else if (GameCanvas.isKeyPressed(128) || WorldScreen.getInstance().touchAInRect(this.getScreenX() + this.getWidth()/2, 0, 320-(this.getScreenX() + this.getWidth()/2), this.getScreenY() - this.getHeight()/2)) {
			this.jumpOrAttack();
			if (this.getLongEffectState() == 7) {
				super.onCommand(3);
			} else {
				super.onCommand(4);
			}
			return true;
		} else if (GameCanvas.isKeyPressed(2048) || Hero.isSlotTriggered(0)) { //slot1
			// If the slot use fails, the input falls through to return false, so tick still reads
			// movement.
			if (this.useSkillSlot(0)) return true;
		} else if (GameCanvas.isKeyPressed(8192) || Hero.isSlotTriggered(1)) { //slot2
			if (this.useSkillSlot(1)) return true;
		} else if (GameCanvas.isKeyPressed(4) || Hero.isSlotTriggered(2)) { //slot3
			// Slots 3 and 4 are refused on map type 0. Slots 1 and 2 work there.
			if (WorldScreen.getInstance().getMapType() == 0) return false;
			if (this.useSkillSlot(2)) return true;
		} else if (GameCanvas.isKeyPressed(8) || Hero.isSlotTriggered(3)) { //slot4
			if (WorldScreen.getInstance().getMapType() == 0) return false;
			if (this.useSkillSlot(3)) return true;
		}
		return false;
	}

	public static boolean isSlotTriggered(int id) {
		SkillSlot[] slots = WorldScreen.getInstance().getOverlay().getSlots();
		// A touch counts only inside a slot that exists in the overlay.
		return (slots[id] != null && WorldScreen.getInstance().touchAInRect(slots[id].getX(), slots[id].getY(), slots[id].getWidth(), slots[id].getHeight()));
	}

	private void triggerSkill(int comboIndex) {
		// comboIndex 0 to 4 maps to states 13 to 17.
		this.setState((byte) (13 + comboIndex));
	}

	public final void draw(Graphics g, int mapX, int mapY) {
		if (!this.visible) return;

		byte mirror = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		// flip 3 draws mirrored. handleEvent sets it when the killer is to the left.
		if (this.flip == 3) {
			mirror = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		}
		// Both body sheets are drawn at the same cell, anchored at half the height below mapY,
		// front first and then back.
		frontSprite.getCell(this.sequence, this.frameIndex).paint(g, mapX, mapY + this.getHeight()/2, mirror);
		backSprite.getCell(this.sequence, this.frameIndex).paint(g, mapX, mapY + this.getHeight()/2, mirror);
		super.draw(g, mapX, mapY);
		// The status effect shows only while standing or walking and only once setPendingEffect
		// has given it a sheet.
		if (this.pendingEffect != null && (this.getState() == 0 || this.getState() == 1)) {
			this.effectSprite.setDirection(this.getDirection());
			this.effectSprite.paint(g, mapX, mapY + this.getHeight()/2);
		}
	}

	public final long getReputation() {
		return this.reputation;
	}

	public final int getSkillPoints() {
		return this.skillPoints;
	}

	public final void setSkillPoints(int pts) {
		this.skillPoints = pts;
	}

	public final void decrementSkillPoints() {
		this.skillPoints--;
	}

	public final long getExpNeeded() {
		return this.expNeeded;
	}

	/**
	 * The hero's own dispose does nothing. releaseResources is the call that frees the hero.
	 */
	public final void dispose() {}

	/**
	 * It needs both start and onReady to have run, since pets, inventory and items are used
	 * without null checks. Afterwards the hero must not be updated or drawn again.
	 */
	public final void releaseResources() {
		super.dispose();
		if (this.bullets != null) {
			for (int i = 0; i < this.bullets.length; i++) {
				this.bullets[i].release();
				this.bullets[i] = null;
			}
			this.bullets = null;
		}
		if (this.walkAnimator != null) {
			this.walkAnimator.dispose();
			this.walkAnimator = null;
		}
		if (this.overlay != null) {
			this.overlay.release();
			this.overlay = null;
		}
		if (this.attackAnimator != null) {
			this.attackAnimator.dispose();
			this.attackAnimator = null;
		}
		if (this.skillAnimator != null) {
			this.skillAnimator.dispose();
			this.skillAnimator = null;
		}
		if (this.effectSprite != null) {
			this.effectSprite.dispose();
			this.effectSprite = null;
		}
		for (int i = 0; i < this.pets.length; i++) {
			if (this.pets[i] != null) {
				this.pets[i].dispose();
				this.pets[i] = null;
			}
		}
		this.pets = null;
		this.inventory.clear();
		this.inventory = null;
		if (this.weapon != null) {
			this.weapon.clearTexts();
			this.weapon = null;
		}
		// Every held side task's texts are cleared, as the main task's are.
		for (int i = 0; i < this.accessories.length; i++) {
			if (this.accessories[i] != null) {
				this.accessories[i].clearTexts();
				this.accessories[i] = null;
			}
		}
		this.accessories = null;
		for (int i = 0; i < 4; i++) {
			this.skillSlots[i] = null;
		}
		this.skillSlots = null;
		for (int i = 0; i < this.items.length; i++) {
			this.items[i].clearReferences();
			this.items[i] = null;
		}
		this.items = null;
	}

	public final void onReady() {
		super.onReady();

		// All ten popups start hidden and disabled. fire in takeDamage, heal and restoreMana
		// brings one out.
		this.bullets = new Bullet[10];
		for (int i = 0; i < this.bullets.length; i++) {
			this.bullets[i] = new Bullet(this);
			this.bullets[i].setMapLayer(this.getMapLayer());
			this.bullets[i].setVisible(false);
			this.bullets[i].setEnabled(false);
		}

		// spawn walk animation
		this.walkAnimator = new ShadowSprite(this, false, false);
		this.walkAnimator.setGrid((byte) 1, (byte) 0);
		// The walk and attack animators use the same effect sheet, 1. The skill animator below
		// uses 13.
		this.walkAnimator.setSheet(Effects.acquire((byte) 1, (byte) 0));
		this.walkAnimator.setMapLayer(this.getMapLayer());
		this.walkAnimator.setVisible(false);
		this.walkAnimator.setEnabled(false);

		// spawn attack animation
		this.attackAnimator = new ShadowSprite(this, false, false);
		this.attackAnimator.setGrid((byte) 1, (byte) 0);
		this.attackAnimator.setSheet(Effects.acquire((byte) 1, (byte) 0));
		this.attackAnimator.setMapLayer(this.getMapLayer());
		this.attackAnimator.setVisible(false);
		this.attackAnimator.setEnabled(false);

		// spawn skill animation
		this.skillAnimator = new ShadowSprite(this, true, false);
		this.skillAnimator.setGrid((byte) 13, (byte) 0);
		this.skillAnimator.setSheet(Effects.acquire((byte) 13, (byte) 0));
		this.skillAnimator.setMapLayer(this.getMapLayer());
		this.skillAnimator.setVisible(false);
		this.skillAnimator.setEnabled(false);

		// spawn effect
		this.effectSprite = new Item((byte) 0, true, (short) 0, (short) 0, (short) 0, (short) 240, (short) 320, (short) 0);
		Image img = null;
		try {img = Image.createImage("/Effect/161.png");}catch (IOException e) {}
		SpriteLoader tmp1 = SpriteLoader.loadSheet("/Effect/16.sprite", img);
		this.effectSprite.setSheet(tmp1);
		this.effectSprite.play(0, true);

		Item skillSprite = new Item((byte) 0, true, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
		skillSprite.setSheet(Effects.acquire((byte) 7, (byte) 0));
		// Centred on a 320 by 240 screen. States 25 to 28 show it and drawOverlay paints it.
		this.overlay = new ItemScreen(160, 120, 320, 240);
		this.overlay.setContent(skillSprite);

		// spawn hero's pets
		this.pets = new Missile[3];
		for (int i = 0; i < this.pets.length; i++) {
			this.pets[i] = new Missile(this, true, (short) 360);
			this.pets[i].setGrid((byte) 6, (byte) 0);
			this.pets[i].setSheet(Effects.acquire((byte) 6, (byte) 0));
			this.pets[i].setMapLayer(this.getMapLayer());
			this.pets[i].setVisible(false);
			this.pets[i].setEnabled(false);
			this.pets[i].setEnabled(false);
			this.pets[i].setLayer((byte) 2);
		}
		
		// The body sheets follow the equipment id, or 0 with no equipment.
		if (this.observer != null)  {
			this.frontSprite = Effects.frontSprite(this.observer.getId());
			this.backSprite = Effects.backSprite(this.observer.getId());
		} else {
			this.frontSprite = Effects.frontSprite(0);
			this.backSprite = Effects.backSprite(0);
		}
	}

	public final void resetSkills() {
		// setFacing(1) also resets the stats and refills health and mana to level 1 values.
		this.setFacing((byte) 1);
		this.setExperience(0L);
		for (int i = 0; i < this.skills.length; i++) {
			this.skills[i].setCooldownRemaining(0L);
		}
	}

	public final void onHit(Sprite event, int value) {
		if (event instanceof CombatUnit) {
			CombatUnit owner2 = (CombatUnit) event;
			// A target that cannot move takes no hit, no rage and no combo.
			if (!owner2.canMove()) return;

			Event masterEvent;
			// value 2 sends event 5, value 1 sends event 1, and anything else sends event 0. Only
			// values 1 and 2 count toward the combo.
			if (value == 2) {
				masterEvent = new Event((short) 5, this);
				// Starting from 0 in steps of 20, rage stops at 200.
				if (this.rage < 200) {
					this.rage += 20; //add rage every attack
				}
				this.incrementCombo();
			} else if (value == 1) {
				masterEvent = new Event((short) 1, this);
				if (this.rage < 200) {
					this.rage += 20; //add rage every attack
				}
				this.incrementCombo();
			} else {
				masterEvent = new Event((short) 0, this);
				if (this.rage < 200) {
					this.rage += 20; //add rage every attack
				}
			}
			// damage is used here as the percent chance, 0..100, of applying the pending status
			// effect, which the hero has only after setPendingEffect.
			if (this.pendingEffect != null && RandomUtil.randomRange(0, 100) < this.damage) {
				owner2.addEffect(this.pendingEffect);
			}
			event.handleEvent(masterEvent);
		}
	}

	public final void handleEvent(Event event) {
		// the double-down dodge: no hit lands while it lasts
		if (this.invincible) return;
		WorldScreen.getInstance().clearInput();
		switch (event.getType()) {
		// Event 6 always sends the hero to state 5. When the hero was in or returning to state 7,
		// the saved resume state is also cleared.
		case 6:
			if (this.getState() != 7 && this.getResumeState() != 7) {
				this.setState((byte) 5);
			} else {
				this.setState((byte) 5);
				this.clearResumeState();
			}

            this.speedX = 0;
			this.counter = 0;
			break;
		case 0:
		case 1:
			// Event source must be a Target. Its hit damage goes through takeDamage, which acts
			// only while a battle is active.
			final Target attacker = (Target) (event.getSource());
			this.takeDamage((byte) 0, attacker.getHitDamage(), attacker);
			this.speedX = 0;
			this.counter = 0;
			if (this.getHealth() > 0L) {
				if (this.getState() != 7 && this.getResumeState() != 7) {
					this.setState((byte) 5);
				} else {
					this.setState((byte) 5);
					this.clearResumeState();
				}

				// A survivor gets short effect 2 for 1000 ms. canMove reports false while it
				// lasts.
				this.addEffectOfType((byte) 2, 1000, 0, 0);
			} else {
				// A killing blow turns the hero to face the attacker and throws it back into the
				// air in state 7.
				if (attacker != this) {
					if (attacker.getX() < this.getX()) {
						this.setFlip((byte) 3);
					} else {
						this.setFlip((byte) 4);
					}
				}
				this.setState((byte) 7);
				this.movable = true;
				this.speedX = -8;
				this.counter = -10;
				this.airborne = true;
				this.addEffectOfType((byte) 2, 1000, 0, 0);
			}
			break;
		default:
			break;
		}
	}

	private boolean useSkillSlot(int slot) {
		// freeze comes before the slot check, so an empty or refused slot also leaves the hero
		// frozen until a state below 20 is set.
		this.freeze();
		if (this.skillSlots[slot] != null) {
			// The slot's accepts decides whether it is used. Slot 0 also marks the hero guarded.
			if (this.skillSlots[slot].accepts(this)) {
				if (slot == 0) {
					this.guarded = true;
				}
				WorldScreen.getInstance().clearInput();
				return true;
			} 
		}
		return false;
	}

	public final void updateState(int a) {
		switch (this.getState()) {
		case 20:
			// The skill states run in chains: 21 goes to 22 and then 23; 25 goes to 26, 27, 28, 29
			// and 30; 20, 23, 24 and 30 end in state 0.
			if (this.isLastFrame()) {
				this.setState((byte) 0);
			}
			break;
		case 22:
			if (this.isLastFrame()) {
				animStep++;
				// This first setState(23) is always replaced by the branch below. With tier 3,
				// animStep goes 1, 2, 3, so state 22 plays three times before 23.
				this.setState((byte) 23);
				if (animStep < this.skills[2].tier) {
					this.setState((byte) 22);
				} else {
					animStep = 0;
					this.setState((byte) 23);
				}
			}
			break;
		case 23:
			if (this.isLastFrame()) {
				this.setState((byte) 0);
			}
			break;
		case 21:
			// Frame 2 starts a white flash and later frames clear it. The world stays frozen until
			// the last frame.
			if (this.getAnimFrame() == 2) {
				WorldScreen.getInstance().setFade(200, 0, 0xFFFFFF, 0xFFFFFF);
			} else if (this.getAnimFrame() > 2) {
				WorldScreen.getInstance().setFade(1, 0, 0, 0);
			}
			WorldScreen.getInstance().freezeWorld();
			if (this.isLastFrame()) {
				WorldScreen.getInstance().unfreezeWorld();
				this.setState((byte) 22);
			}
			break;
		case 24:
			if (this.getAnimFrame() == 2) {
				WorldScreen.getInstance().setFade(200, 0, 0xFFFFFF, 0xFFFFFF);
				// Frame 2 launches pet 0, 50 pixels behind the facing side, drifting that way at
				// 2.
				if (!this.pets[0].active) {
					this.pets[0].activate(0);
					this.pets[0].setMode((byte) 0);
					if (this.getDirection() == 4) {
						this.pets[0].velocityX = -2;
						this.pets[0].setPosition((short) (this.pets[0].getX()-50), this.pets[0].getY());
					} else {
						this.pets[0].velocityX = 2;
						this.pets[0].setPosition((short) (this.pets[0].getX()+50), this.pets[0].getY());
					}
					this.pets[0].setDirection(this.getDirection());
				}
			} else if (this.getAnimFrame() > 2 && this.getAnimFrame() < 6) {
				if (this.getAnimFrame() == 3) {
					WorldScreen.getInstance().setFade(200, 0, 0xFFFFFF, 0xFFFFFF);
					// A second summon appears only at tier 2, placed from pet 0's position and 100
					// higher.
					if (this.skills[3].tier == 2 && !this.pets[1].active) {
						this.pets[1].activate(0);
						this.pets[1].setMode((byte) 0);
						if (this.getDirection() == 4) {
							this.pets[1].velocityX = -2;
							this.pets[1].setPosition((short) (this.pets[0].getX()-50), (short) (this.pets[0].getY()-100));
						} else {
							this.pets[1].velocityX = 2;
							this.pets[1].setPosition((short) (this.pets[0].getX()+50), (short) (this.pets[0].getY()-100));
						}
						this.pets[1].setDirection(this.getDirection());
					}
				}
				WorldScreen.getInstance().setFade(1, 0, 0, 0);
			} else if (this.getAnimFrame() == 6) {
				WorldScreen.getInstance().setFade(1, 0, 0, 0);
				// Frame 6 stops every summon in place.
				for (int i = 0; i < this.pets.length; i++) {
					this.pets[i].velocityX = 0;
				}
			} else if (this.getAnimFrame() == 7 && !this.skillLocked) {
				WorldScreen.getInstance().setCameraOffset(-4, 0);
				for (int i = 0; i < this.pets.length; i++) {
					// Frame 7 turns the summons around. They switch to mode 1 and fly at 50 toward
					// the facing side, while the camera offset and flash are set.
					this.pets[i].setMode((byte) 1);
					this.pets[i].velocityX = 50;
					if (this.getDirection() == 4) {
						this.pets[i].velocityX = 50;
					} else {
						this.pets[i].velocityX = -50;
					}
				}
				WorldScreen.getInstance().flashScreen();
			}
			// The world is frozen before frame 7 and released from frame 7 on, so enemies resume
			// as the swords fly.
			if (this.getAnimFrame() < 7) {
				WorldScreen.getInstance().freezeWorld();
			} else {
				WorldScreen.getInstance().unfreezeWorld();
			}
			if (this.isLastFrame()) {
				this.setState((byte) 0);
			}
			break;
		case 25:
			if (this.getAnimFrame() == 2) {
				WorldScreen.getInstance().setFade(200, 0, 0xFFFFFF, 0xFFFFFF);
			} else if (this.getAnimFrame() > 2) {
				WorldScreen.getInstance().setFade(1, 0, 0, 0);
			}
			WorldScreen.getInstance().freezeWorld();
			if (this.isLastFrame()) {
				this.setState((byte) 26);
				// Overlay sequence 0 starts, and drawOverlay tints the screen through
				// overlayColors.
				this.overlay.setState(0, false);
				this.showOverlay = true;
			}
			break;
		case 26:
			if (this.overlay.getContent().isLastFrame()) {
				this.setState((byte) 27);
			}
			break;
		case 28: 
			if (this.overlay.getContent().isLastFrame()) {
				WorldScreen.getInstance().unfreezeWorld();
				this.showOverlay = false;
				this.setState((byte) 29);
			}
			break;
		case 27:
			if (this.overlay.getContent().isLastFrame()) {
				// Plays skills[4].tier random blasts. Each picks a sequence from randomRange(2,
				// 11) and a position from randomRange(20, 300) and randomRange(60, 240), and calls
				// detectHits. Then sequence 1 plays centred.
				if (this.animStep < this.skills[4].tier) {
					int rndBomb = RandomUtil.randomRange(2, 11);
					this.overlay.setState(rndBomb, false);
					int rndX = RandomUtil.randomRange(20, 300);
					int rndY = RandomUtil.randomRange(60, 240);
					this.overlay.setPosition(rndX, rndY);
					this.animStep++;
					this.setState((byte) 27);
					this.detectHits();
				} else {
					animStep = 0;
					this.overlay.setState(1, false);
					this.overlay.setPosition(160, 120);
					this.setState((byte) 28);
				}
			}
			break;
		case 29:
			if (this.isLastFrame()) {
				// animStep was reset when state 27 ended, so state 29 makes another tier hits of
				// its own.
				if (this.animStep < this.skills[4].tier) {
					this.animStep++;
					this.setState((byte) 29);
					this.detectHits();
				} else {
					animStep = 0;
					this.setState((byte) 30);
				}
			}
			break;
		case 30:
			if (this.isLastFrame()) {
				this.setState((byte) 0);
			}
			break;
		}
		super.updateState(a);
	}

	/**
	 * Calls dispose on the pets, the active damage bullets and the active
	 * animators; ShadowSprite.dispose is empty, so they keep their sheets. Expects onReady to have run.
	 */
	public final void releaseBullets() {
		for (int i = 0; i < this.pets.length; i++) {
			if (this.pets[i] != null) {
				this.pets[i].dispose();
			}
		}
		for (int i = 0; i < this.bullets.length; i++) {
			if (this.bullets[i].active) {
				this.bullets[i].dispose();
			}
		}
		if (this.walkAnimator.active) {
			this.walkAnimator.dispose();
		}
		if (this.attackAnimator.active) {
			this.attackAnimator.dispose();
		}
		if (this.skillAnimator.active) {
			this.skillAnimator.dispose();
		}
	}

	public final void incrementCombo() {
		// Each hit restarts the 1500 ms window instead of adding to it.
		this.hitComboTimer = 1500;
		this.hitCombo++;
		WorldScreen.getInstance().showCombo();
	}

	private void setMoney(long amt) {
		this.money = amt;
		// 99990 plus 20 is stored as 99999. Spending more than is held leaves 0.
		if (amt < 0) {
			this.money = 0;
		} else if (amt > 99999) {
			this.money = 99999;
		} else {
			this.money = amt;
		}
	}

	public final void spendMoney(long value) {
		this.setMoney(this.money - value);
		WorldScreen.getInstance().getMenuScreen().refreshSlots();
	}

	public final void addReputation(long gain) {
		// Gains of zero or less are ignored without a message.
		if (gain <= 0) return;
		this.reputation += gain;
		WorldScreen.getInstance().showMessage("声望+"+gain);
	}

	public final void addMoney(long value) {
		if (value <= 0) return;
		this.setMoney(this.money + value);
		WorldScreen.getInstance().showMessage("金钱+"+value);
		WorldScreen.getInstance().getMenuScreen().refreshSlots();
	}

	public final long getMoney() {
		return this.money;
	}

	public final Inventory getInventory() {
		return this.inventory;
	}

	/**
	 * Whether count of e fit in the bag, without changing it.
	 */
	public final boolean hasRoom(Entity e, int count) {
		return this.inventory.hasRoom(e, count);
	}

	public final boolean addEntity(Entity e) {
		boolean flag = false;
		// Held tasks hear about the item only when the bag accepted it, counted as one.
		if ((flag = this.inventory.add(e))) {
			if (this.weapon != null) {
				this.weapon.onProgress(e, 1);
			}
			for (int i = 0; i < this.accessories.length; i++) {
				if (this.accessories[i] != null) {
					this.accessories[i].onProgress(e, 1);
				}
			}
		}
		return flag;
	}

	public final boolean removeEntity(Entity e, int count) {
		// Tasks are not told about removals.
		boolean flag = this.inventory.remove(e, count);
		return flag;
	}

	public final boolean addEntityCount(Entity item2, int count) {
		boolean flag = false;
		if ((flag = this.inventory.addCount(item2, count))) {
			if (this.weapon != null) {
				this.weapon.onProgress(item2, count);
			}
			for (int i = 0; i < this.accessories.length; i++) {
				if (this.accessories[i] != null) {
					this.accessories[i].onProgress(item2, count);
				}
			}
		}
		return flag;
	}

	public final boolean addItemById(short id) {
		Entity e = GameDataTables.getInstance().getItem(id);
		// Unlike addEntityCount, this adds silently and reports nothing to the tasks.
		return this.inventory.addCount(e, 1);
	}

	public final Task getMainTask() {
		return this.weapon;
	}

	public final Task[] getSideTasks() {
		return this.accessories;
	}

	/**
	 * Counts a held task as open unless its state is 2.
	 */
	public final boolean hasOpenTask(short taskId) {
		boolean flag = false;
		if (this.weapon != null && this.weapon.getTaskId() == taskId && this.weapon.getState() != 2) flag = true;
		if (this.accessories != null) {
			for (int i = 0; i < this.accessories.length; i++) {
				if (this.accessories[i] != null && this.accessories[i].getTaskId() == taskId && this.accessories[i].getState() != 2) flag = true;
			}
		}
		return flag;
	}

	/**
	 * True when the main task was given by this NPC or is handed in to it.
	 */
	public final boolean hasNpcTasks(NpcInfo npc) {
		return this.weapon != null && (this.weapon.getNpcId() == npc.getId() || this.weapon.getFollowId() == npc.getId());
	}

	public final boolean hasTask(Task task) {
		// Only side tasks are checked, matched by task id. The main task is not included.
		boolean flag = false;
		if (this.accessories != null) {
			for (int i = 0; i < this.accessories.length; i++) {
				if (this.accessories[i] != null && this.accessories[i].getTaskId() == task.getTaskId()) flag = true;
			}
		}
		return flag;
	}

	public final boolean failTask(short taskId) {
		boolean flag = false;
		// Removes the first match and shifts the rest down. [A, B, C] with A failed becomes [B, C,
		// null].
		for (int i = 0; i < this.accessories.length; i++) {
			if (this.accessories[i] != null && this.accessories[i].getTaskId() == taskId) {
				this.accessories[i] = null;
				for (int j = i; j < this.accessories.length-1; j++) {
					this.accessories[j] = this.accessories[j + 1];
				}
				this.accessories[this.accessories.length - 1] = null;
				flag = true;
				break;
			}
		}
		return flag;
	}

	public final void acceptMainTask(short taskId) {
		// Replaces any current main task without a check.
		this.weapon = GameDataTables.getInstance().getTask(taskId);
		this.weapon.setPlayer(this);
		this.weapon.accept();
	}

	public final boolean acceptSideTask(short taskId) {
		// Returns false when all three slots are held.
		boolean flag = false;
		for (int i = 0; i < this.accessories.length; i++) {
			if (this.accessories[i] == null) {
				this.accessories[i] = GameDataTables.getInstance().getTask(taskId);
				this.accessories[i].setPlayer(this);
				this.accessories[i].accept();
				flag = true;
				break;
			}
		}
		return flag;
	}

	public final void completeSpecial() {
		// Both this and refreshMainTask submit the main task, which must not be null.
		this.weapon.submit();
	}

	public final void refreshMainTask() {
		this.weapon.submit();
	}

	/**
	 * Like failTask but submits the task first.
	 */
	public final boolean removeTask(short taskId) {
		boolean flag = false;
		for (int i = 0; i < this.accessories.length; i++) {
			if (this.accessories[i] != null && this.accessories[i].getTaskId() == taskId) {
				this.accessories[i].submit();
				this.accessories[i] = null;
				for (int j = i; j < this.accessories.length-1; j++) {
					this.accessories[j] = this.accessories[j + 1];
				}
				this.accessories[this.accessories.length - 1] = null;
				flag = true;
				break;
			}
		}
		return flag;
	}

	public final void notifyTasks(CombatUnit obj) {
		// Each held task receives the kill by the target's character reference.
		if (this.weapon != null) this.weapon.onKill(obj.getCharacterRef());
		for (int i = 0; i < accessories.length; i++) {
			if (this.accessories[i] != null) this.accessories[i].onKill(obj.getCharacterRef());
		}
	}

	public final boolean hitByProjectile(Projectile actor) {
		boolean flag = false;
		// The main task gets the dialogue first, then side tasks in slot order. The first one to
		// return true ends the search.
		if (this.weapon != null) { 
			flag = this.weapon.onDialogue(actor.getCharacterRef());
			if (flag) return flag;
		}
		for (int i = 0; i < this.accessories.length; i++) {
			if (this.accessories[i] != null) {
				flag = this.accessories[i].onDialogue(actor.getCharacterRef());
				if (flag) return flag;
			}
		}
		return flag;
	}

	public final boolean isTaskActive(short itemId) {
		boolean flag = false;
		// A task counts only in state 1 and when its item target matches.
		if (this.weapon != null && this.weapon.getItemTarget() == itemId && this.weapon.getState() == 1) flag = true;
		for (int i = 0; i < this.accessories.length; i++) {
			if (this.accessories[i] != null && this.accessories[i].getItemTarget() == itemId && this.accessories[i].getState() == 1) flag = true;
		}
		return flag;
	}

	public final void setPendingAction(Projectile life) {
		this.pendingAction = life;
	}

	public final Projectile getPendingAction() {
		return this.pendingAction;
	}

	public final boolean followsTask(Projectile life) {
		boolean flag = false;
		if (this.weapon != null && life != null && this.weapon.getFollowId() == life.getCharacterRef()) flag = true;
		return flag;
	}

	public final void setEquipment(EquipInfo cs) {
		this.observer = cs;
		// Sheets already loaded are released through Effects.clear before those for the new id are
		// fetched. cs must not be null.
		if (this.frontSprite != null) {
			Effects.clear();
			this.frontSprite = null;
			this.backSprite = null;
		}
		this.frontSprite = Effects.frontSprite(this.observer.getId());
		this.backSprite = Effects.backSprite(this.observer.getId());
	}

	public final void setPendingEffect(TimedState status) {
		super.setPendingEffect(status);
		int rnd = 1;
		// Types 3 to 6 choose image digits 1 to 4, and any other type uses 1. Type 5 loads
		// "/Effect/163.png".
		if (status.getType() == 3) {
			rnd = 1;
		} else if (status.getType() == 4) {
			rnd = 2;
		} else if (status.getType() == 5) {
			rnd = 3;
		} else if (status.getType() == 6) {
			rnd = 4;
		}
		Image img = null;
		try {img = Image.createImage("/Effect/16"+rnd+".png");}catch (IOException e) {}
		SpriteLoader tmp1 = SpriteLoader.loadSheet("/Effect/16.sprite", img);
		this.effectSprite.setSheet(tmp1);
		this.effectSprite.play(0, true);
	}

	public final EquipInfo getEquipment() {
		return this.observer;
	}

	public final void equipSkill(int slot, int skillNo) {
		// slot picks the skill and skillNo picks the quick slot it goes in.
		this.skillSlots[skillNo] = this.skills[slot];
		WorldScreen.getInstance().getOverlay().refresh();
		WorldScreen.getInstance().hideOverlay();
		WorldScreen.getInstance().refreshOverlay();
	}

	public final void equipItem(WeaponItem item, int skillNo) {
		this.skillSlots[skillNo] = item;
		WorldScreen.getInstance().getOverlay().refresh();
		WorldScreen.getInstance().hideOverlay();
		WorldScreen.getInstance().refreshOverlay();
	}

	public final Renderable getSkillSlot(int slot) {
		return this.skillSlots[slot];
	}

	public final void updatePets(int a) {
		for (int i = 0; i < this.pets.length; i++) {
			if (this.pets[i] != null && this.pets[i].active) {
				this.pets[i].update(a);
			}
		}
	}

	static {
		Hero.overlayColors = new int[] {16110333, 11965944, 8282822, 4465538, 590659, 590659, 590659};
	}

	public final void drawOverlay(Graphics g) {
		if (this.showOverlay) {
			// Sequence 0 tints by frame from overlayColors and turns white on its last frame.
			// Sequence 1 flashes white on frame 4, and blast sequences on frame 2. Every other
			// frame is black.
			if (this.overlay.getContent().getSequence() == 0) {
				WorldScreen.setOverlayColor(g, Hero.overlayColors[this.overlay.getContent().getFrameIndex()]);
				if (this.overlay.getContent().isLastFrame()) {
					WorldScreen.setOverlayColor(g, 0xffffff);
				}
			} else {
				if ((this.overlay.getContent().getSequence() == 1 && this.overlay.getContent().getFrameIndex() == 4) || (this.overlay.getContent().getSequence() > 1 && this.overlay.getContent().getFrameIndex() == 2)) {
					WorldScreen.setOverlayColor(g, 0xffffff);
				} else {
					WorldScreen.setOverlayColor(g, 0);
				}
			}
			this.overlay.paint(g);
		}
	}

	/**
	 * The body sheet id, the one the hero's sprite is acquired with.
	 */
	public final byte getAppearanceId() {
		return this.cols;
	}

	public final SpriteLoader getFrontSprite() {
		return this.frontSprite;
	}

	public final SkillUpgrade getItem(int id) {
		return this.items[id];
	}

	public final SkillUpgrade[] getItems() {
		return this.items;
	}
	
	public final int sumItemCounts() {
		int sum = 0;
		for (int i = 0; i < this.items.length; i++) {
			// Adds the levels of all 20 upgrades.
			sum += this.items[i].getLevel();
		}
		return sum;
	}

	/**
	 * The base damage is split over the skill's hits (Skill.getEffectCount, at least 1).
	 */
	public final int calcDamage(int a, int b) {
		int tmp = super.calcDamage(a, b);
		// Integer division: 100 split over 3 hits gives 33 per hit.
		return (int) (tmp / this.skills[a].getEffectCount());
	}
	
	public final int calcDamageFrom(Skill skill) {
		int tmp = super.calcDamageFrom(skill);
		tmp = (int) (tmp / skill.getEffectCount()); 
		setLastDamage(tmp);
		return tmp;
	}

	public final void drawOnMinimap(Graphics g, int x, int y, int width, int height) {
		// width and height are scale divisors, not sizes. A centre at x 640 with width 16 lands 40
		// pixels right of x.
		int x0 = x + (this.getX()+this.getWidth()/2)/width;
		int y0 = y + (this.getY()+this.getHeight()/2)/height;
		
		g.setColor(0xff0000);
		// The 5 by 5 dot sits up and to the left, ending at the scaled point.
		g.fillArc(x0-5, y0-5, 5, 5, 0, 360);
	}
	

	/**
	 * The field order here must match load exactly. An empty skill slot is written as -1 and -1; a
	 * hero without a main task writes task id -1, as an empty side task does. Write errors are silently ignored.
	 */
	public final void save(DataOutputStream dos) {
		try {
			dos.writeByte(this.facing);
			for (int i = 0; i < this.items.length; i++) {
				this.items[i].save(dos);
			}
			dos.writeShort(this.skillPoints);
			dos.writeLong(this.money);
			dos.writeLong(this.reputation);
			dos.writeLong(this.getHealth());
			dos.writeShort(this.getMana());
			dos.writeLong(this.getExperience());
			for (int i = 0; i < this.skills.length; i++) {
				dos.writeLong(this.skills[i].getCooldownRemaining());	
			}
			for (int i = 0; i < this.skillSlots.length; i++) {
				if (this.skillSlots[i] != null) {
					if (this.skillSlots[i] instanceof Entity) {
						Entity item = (Entity) this.skillSlots[i];
						dos.writeByte(0);
						dos.writeShort(item.getId());
					} else {
						Skill skill = (Skill) this.skillSlots[i];
						dos.writeByte(1);
						dos.writeShort(skill.skillId);
					}
				} else {
					dos.writeByte(-1);
					dos.writeShort(-1);
				}
			}
			dos.writeByte(WorldScreen.getInstance().getMapType());
			dos.writeByte(WorldScreen.getInstance().getMapVariant());
			dos.writeShort(this.getX());
			dos.writeShort(this.getY());
			if (this.observer != null) {
				dos.writeByte(observer.getId());
				this.observer.save(dos);
			} else {
				dos.writeByte(-1);
				EquipInfo.writeEmpty(dos);
			}
			
			// Every task in the table is written in table order, not only held ones. The held ids
			// follow after the flags.
			Task[] tasks = GameDataTables.getInstance().getTasks();
			for (int i = 0; i < tasks.length; i++) {
				tasks[i].save(dos);
			}

			boolean[] flags = SaveManager.getFlags();
			for (int i = 0; i < flags.length; i++) {
				dos.writeBoolean(flags[i]);
			}

			if (this.weapon == null) {
				dos.writeShort(-1);
			} else {
				dos.writeShort(this.weapon.getTaskId());
			}
			for (int i = 0; i < this.accessories.length; i++) {
				if (this.accessories[i] != null) {
					dos.writeShort(this.accessories[i].getTaskId());
				} else {
					dos.writeShort(-1);
				}
			}
			this.inventory.save(dos);
		} catch (IOException e) {}
	}

	public final void load(DataInputStream dis) {
		try {
			this.facing = dis.readByte();
			// setFacing refills health and mana here, but the saved values read below replace
			// them.
			this.setFacing(this.facing);
			for (int i = 0; i < this.items.length; i++) {
				// Upgrades load after the level is set. The final restoreStats applies them with
				// their loaded levels.
				this.items[i].load(dis);
			}
			this.skillPoints = dis.readShort();
			this.money = dis.readLong();
			this.reputation = dis.readLong();
			this.setHealth(dis.readLong());
			this.setMana(dis.readShort());
			this.setExperience(dis.readLong());
			for (int i = 0; i < this.skills.length; i++) {
				this.skills[i].setCooldownRemaining(dis.readLong());
			}
			for (int i = 0; i < this.skillSlots.length; i++) {
				byte a = dis.readByte();
				short id = dis.readShort();
				if (a == 0) {
					Entity item = GameDataTables.getInstance().getItem(id);
					// A slot of type 0 must hold an id whose table entry is a WeaponItem, or the
					// cast fails.
					this.skillSlots[i] = (WeaponItem) item;
				} else if (a == 1) {
					this.skillSlots[i] = this.skills[id];
				} else {
					// a slot empty in the save is emptied (a load from the menu replaces the game in play)
					this.skillSlots[i] = null;
				}
			}
			WorldScreen.getInstance().setMapType(dis.readByte());
			WorldScreen.getInstance().setMapVariant(dis.readByte());
			this.setX(dis.readShort());
			this.setY(dis.readShort());
			byte id;
			// The equipment id byte must match save: -1 means none, and its empty record is still
			// read so the stream stays aligned.
			if ((id = dis.readByte()) != -1) {
				EquipInfo equip = GameDataTables.getInstance().getEquip((short) id);
				equip.load(dis);
				equip.attach(this);
			} else {
				EquipInfo.readEmpty(dis);
				this.observer = null;
			}
			Task[] tasks = GameDataTables.getInstance().getTasks();
			for (int i = 0; i < tasks.length; i++) {
				tasks[i].load(dis);
			}
			boolean[] flags = SaveManager.getFlags();
			for (int i = 0; i < flags.length; i++) {
				SaveManager.setFlag(i, dis.readBoolean());
			}
			short taskId;
			// A saved weapon id of -1 means no main task.
			if ((taskId = dis.readShort()) != -1) {
				// Held tasks are only re-linked with setPlayer. Their states came from the table
				// load above.
				this.weapon = GameDataTables.getInstance().getTask(taskId);
				this.weapon.setPlayer(this);
			} else {
				this.weapon = null;
			}
			for (int i = 0; i < this.accessories.length; i++) {
				if ((taskId = dis.readShort()) != -1) {
					this.accessories[i] = GameDataTables.getInstance().getTask(taskId);
					this.accessories[i].setPlayer(this);
				} else {
					this.accessories[i] = null;
				}
			}
			this.inventory.load(dis);
			// The last step rebuilds the level stats from facing and the loaded upgrades.
			this.restoreStats();
		} catch (IOException e) {}
	}

	/**
	 * Movement is blocked in states 8, 10 and 11, while the short effect is 2 (blinking), or while
	 * frozen.
	 */
	public final boolean canMove() {
		if (!(this.getState() == 8 || this.getState() == 10 || this.getState() == 11 || this.getShortEffectState() == 2 || this.isFrozen())) return true;
		return false;
	}

	private Bullet findFreeBullet() {
		// Returns the first inactive popup, or null when all ten are active.
		for (int i = 0; i < this.bullets.length; i++) {
			if (!this.bullets[i].active) return this.bullets[i];
		}
		return null;
	}
	
	public final void takeDamage(byte type, int n, Target attacker) {
		// Damage applies only while a battle is active, and at least 1 is taken. Input is cleared
		// either way.
		if (WorldScreen.getInstance().battleActive) {
			n = Math.max(1, n);
			this.setHealth(this.getHealth() - n);
			// At zero health the hero is knocked into state 7 before the popup fires.
			if (this.getHealth() <= 0) {
				this.knockBack(-1, -10, (byte) 7);
			}
			Bullet tmpBullet;
			if ((tmpBullet = this.findFreeBullet()) != null) {
				tmpBullet.owner = this;
				// Popup type 0 is damage, 1 is heal (in heal) and 2 is mana (in restoreMana).
				tmpBullet.fire((byte) 0, n);
			}
		}
		WorldScreen.getInstance().clearInput();
	}
	
	public final void heal(short n) {
		super.heal(n);
		Bullet tmpBullet;
		if ((tmpBullet = this.findFreeBullet()) != null) {
			tmpBullet.owner = this;
			tmpBullet.fire((byte) 1, (short) n);
		}
	}
	
	public final void restoreMana(short n) {
		super.restoreMana(n);
		Bullet tmpBullet;
		if ((tmpBullet = this.findFreeBullet()) != null) {
			tmpBullet.owner = this;
			tmpBullet.fire((byte) 2, (short) n);
		}
	}
}
