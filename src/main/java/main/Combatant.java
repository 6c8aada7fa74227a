/*
 * Abstract battle actor on top of Target that keeps live stats, a saved copy of them, three timed
 * effect slots and a numeric state driving its animations. Each update runs the base update,
 * detects hits when that reports true, advances effect timers, moves with collision clamping
 * against the map layer's sprites, steps the state machine, and then, while the world screen is
 * active, calls the subclass tick and skill cooldowns. setState picks an animation from
 * stateAnimations, and updateState moves on when animations finish or the unit lands. start loads
 * the sheet through Effects and snapshots attack and range; dispose releases that sheet.
 */
package main;

import app.merchant.WorldScreen;
import game.data.GameDataTables;
import app.event.Event;
import app.entity.Sprite;
import app.entity.Target;
import game.sprite.SpriteLoader;
import item.Entity;
import item.EquipInfo;
import javax.microedition.lcdui.Graphics;
import app.ui.BattleScreen;

public abstract class Combatant extends Target {

	
	/**
	 * Written only by setFacing; draw and move read flip instead.
	 */
	public byte facing;
	
	/**
	 * State to return to after state 5 ends: setState stores the state itself when its animation
	 * row is marked 1, and 0 otherwise.
	 */
	private byte resumeState;
	
	/**
	 * One row per state, indexed by the state number, so it must cover every state passed to
	 * setState (up to 19); [0] is the animation played, and [1] equal to 1 is passed to play as
	 * true.
	 */
	public byte[][] stateAnimations;
	
	/**
	 * Handed to the sheet's setBoxes in loadSprite.
	 */
	public short[][][] frameData;
	
	/**
	 * addEffect and addEffectOfType route types 0-1 to midEffect, 2 to shortEffect and 3-100 to
	 * longEffect, each slot holding at most one effect.
	 */
	private TimedState shortEffect, midEffect, longEffect;
	
	private long maxHealth;
	private short maxMana;
	
	/**
	 * setHealth keeps health within 0..maxHealth.
	 */
	private long health;
	private short mana;
	
	/**
	 * Their setters raise any value below 1 to 1.
	 */
	private short attack, defense, agility, speed;
	
	protected byte level;
	private long experience;
	
	protected byte rank;
	
	protected short damage, armor;
	
	protected short[] dropItems;
	protected short[] dropWeights;
	
	/**
	 * Snapshot from backupStats that restoreAttack and resetAttack return to, undoing boostAttack
	 * and reduceAttack.
	 */
	private short baseAttack; 
	
	/**
	 * Saved stats, set to the starting values by the data constructor; restoreStats copies them
	 * back into the live maxima and stats.
	 */
	private long conditionHP;
	private short conditionMP;
	private short conditionAttack, conditionDefense, conditionAgility, conditionSpeed;
	
	/**
	 * Range snapshot from backupStats that restoreBonusRange puts back after setBonusRange.
	 */
	private short bonusBackup = 0;
	/**
	 * Extra displacement added by the next move and then cleared.
	 */
	short bonusX = 0, bonusY = 0;
	
	public Skill[] skills;
	
	EquipInfo observer;
	
	int idleTicks=0;
	static short defaultSize=12;

	
	/**
	 * Millisecond accumulator that toggles visible every 100; it is shared by death blinking
	 * (state 10) and blinking under a short effect of type 2.
	 */
	int blinkTicks=0;
	
	/**
	 * Counts time in state 10; past 1000 the unit is hidden and enters state 11.
	 */
	int fadeTicks=0;
	
	boolean visible=true;
	
	/**
	 * comboCount rises when states 13-16 finish, and is reset by state 17 or when comboTimer
	 * reaches 800 in addComboTime.
	 */
	public int comboCount=0;
	public int comboTimer=0;
	
	public TimedState pendingEffect;
	
	private int lastDamage;

	/**
	 * While set, knockBack does nothing.
	 */
	private boolean frozen;
	
	public int rage=0;
	
	/**
	 * onReady runs before any subclass constructor body, so an override sees subclass fields still
	 * at their defaults.
	 */
	public Combatant(byte team, boolean main, short colID, short mask, short width, short height, short offsetX, short offsetY) {
		
		super(team, main, colID, mask, width, height, offsetX, offsetY);
		

		setActive(true);
		

		enabled=true;
		

		onReady();
		

		counting=true;

	}
	
	/**
	 * Builds a unit from data with all Target geometry zero; petIndex and formIndex go into cols
	 * and rows, the key used by loadSprite and dispose, and health and mana start full.
	 */
	public Combatant(short type, String title, String desc,  long max_health, short max_mana, short current_att, short current_defense,
			short current_agility, short current_speed, byte level, byte petIndex, byte formIndex, short range,
			long experience, byte rank, short dmg, short armor, short[] offsets, short[] frames) {
		

		super((byte)0, true, (short)0, (short) 0, (short)0, (short)0, (short)0, (short)0);
		

		characterRef=type;
		this.label=title;
		name=desc;
		
		maxHealth=max_health;
		maxMana=max_mana;
		
		health=maxHealth;
		mana=max_mana;
		
		attack=current_att;
		defense=current_defense;
		agility=current_agility;
		speed=current_speed;
		
		this.level=level;
		
		this.cols=petIndex;
		this.rows=formIndex;
		this.range=range;
		
		this.experience=experience;
		
		this.rank=rank;
		
		this.damage=dmg;
		this.armor=armor;
		
		this.dropItems=offsets;
		this.dropWeights=frames;
		
		conditionHP=maxHealth;
		conditionMP=max_mana;
		
		this.conditionAttack = attack;
		this.conditionDefense = defense;
		this.conditionAgility = agility;
		this.conditionSpeed = speed;
		
	}
	
	/**
	 * The order matters: the sheet must be loaded before setMode and play, and backupStats runs
	 * last so baseAttack and bonusBackup capture the current attack and range.
	 */
	public void start(byte mode, short wx, short wy, short screenX, short screenY) {
		
		flip=mode;
		
		done=false;
		

		setPosition(wx, wy, depth);
		
		setSize(screenX, screenY, thickness);
		

		setActive(true);
		
		enabled=true;
		

		loadSprite();
		
		setMode((short)cols);
		play(0, true);
		
		onReady();
		
		counting=true;
		

		backupStats();
	}
	
	/**
	 * Acquires the shared sheet keyed by cols and rows; dispose releases the same pair.
	 */
	public void loadSprite() {

		SpriteLoader spr= Effects.acquire(cols, rows);
		
		spr.setBoxes(frameData);
		

		setSheet(spr);
		
	}
	
	public void onReady() {
		
	}
	
	public void setFacing(byte facing) { this.facing = facing; }
	
	public final void setMaxHealth(long hp) { maxHealth=hp; }
	
	/**
	 * Example: with maxHealth 100, setHealth(130) stores 100 and setHealth(-5) stores 0.
	 */
	public final void setHealth(long hp) {
		
		if (hp>maxHealth) {
			health=maxHealth;
			return;
		} else if (hp<0) {
			health=0;
			return;
		}
	
		health=hp;
	}
	
	public final void setMaxMana(short mp) { maxMana=mp; }
	
	/**
	 * Caps at maxMana, e.g. with maxMana 30, setMana(45) stores 30.
	 */
	public final void setMana(short mp) {
		
		if (mp>maxMana) { mana=maxMana; return; }

		mana=mp;
		
	}
	
	public final void setAttack(short att) { 

		if (att>0) { attack=att; return; }
		
		attack=1;
		
	}
	
	public final void setDefense(short def) { if (def>0) defense=def; else defense=1; }
	
	public final void setSpeed(short spd) { if (spd>0) speed=spd; else speed=1; }
	
	public final void setAgility(short agi) { if (agi>0) agility=agi; else agility=1; }
	
	/**
	 * Health and mana saved values are stored as given; the other saved setters raise values below
	 * 1 to 1.
	 */
	public final void setSavedHealth(long hp) { conditionHP=hp; }
	
	public final void setSavedMaxMana(short mp) { conditionMP=mp; }
	
	public final void setSavedAttack(short att) { if (att>0) conditionAttack=att; else conditionAttack=1; }
	
	public final void setSavedDefense(short def) { if (def>0) conditionDefense=def; else conditionDefense=1; }
	
	public final void setSavedSpeed(short spd) { if (spd>0) conditionSpeed=spd; else conditionSpeed=1; }
	
	public final void setSavedAgility(short agi) { if (agi>0) conditionAgility=agi; else conditionAgility=1; }
	
	/**
	 * Current health and mana are left as they are; the observer recomputes from the restored
	 * values before the snapshot is retaken.
	 */
	public void restoreStats() {
		
		maxHealth=conditionHP;
		maxMana=conditionMP;
		setAttack(conditionAttack);
		setDefense(conditionDefense);
		setSpeed(conditionSpeed);
		setAgility(conditionAgility);
		
		if (observer!=null) observer.refresh(this);
		

		backupStats();

	}
	
	public final void setExperience(long exp) {
		experience=exp;
	}
	
	public final long getExperience() {
		return experience;
	}
	
	public final void backupStats() {
		baseAttack=attack;
		bonusBackup=range;
	}
	
	/**
	 * Integer math compounds on repeated calls: attack 50 boosted 20% becomes 60, while attack 3
	 * boosted 20% stays 3.
	 */
	public final void boostAttack(int percent) {
		attack+=attack*percent/100;
	}
	
	public final void restoreAttack() {
		attack=baseAttack;
	}
	
	public final void setRange(short value) { range=value; }
	
	public final void setBonusRange(int value) { range=(short)value; }
	
	public final void restoreBonusRange() { range=bonusBackup; }
	
	/**
	 * Example: attack 60 reduced by 50% becomes 30.
	 */
	public final void reduceAttack(int percent) {
		attack-=attack*percent/100;
	}
	
	public final void resetAttack() {
		attack=baseAttack;
	}
	
	/**
	 * Returns -1 when the slot is empty; the getLongEffectState below works the same way.
	 */
	public final byte getShortEffectState() {
		if (shortEffect!=null) return shortEffect.getType();
		return -1;
	}
	
	public final byte getLongEffectState() {
		if (longEffect!=null) return longEffect.getType();
		return -1;
	}
	
	/**
	 * Timers pause while the world screen is inactive; a slot is emptied once its effect's update
	 * returns true.
	 */
	public void updateEffects(int elapsedTimeS) {
		
		if (!WorldScreen.getInstance().active) return;
		
		if (shortEffect!=null) {

			if (shortEffect.update(elapsedTimeS)) shortEffect=null;
			
		}
		
		if (midEffect!=null) {

			if (midEffect.update(elapsedTimeS)) midEffect=null;
		}
		
		if (longEffect!=null) {

			if (longEffect.update(elapsedTimeS)) longEffect=null;
		}
		
	}
	
	public final void refreshEffects() {
		
		if (shortEffect!=null) shortEffect.refresh();
		if (midEffect!=null) midEffect.refresh();
		if (longEffect!=null) longEffect.refresh();
		
	}
	
	/**
	 * The owner is set on the argument even when its type is then rejected; the slot keeps a copy,
	 * and the old occupant's remove runs before the new apply.
	 */
	public final void addEffect(TimedState effect) {
		
		byte type=effect.getType();
		
		effect.setOwner(this);
		
		if (type<0 || type>100) { return; }
		
		// types below 2 use the mid slot, 2 the short slot, the rest the long slot
		if (type<2) {
			if (midEffect!=null) { midEffect.remove(); midEffect=null; }
			midEffect=new TimedState(effect);
			midEffect.apply();
			return;
		} else if (type==2) {
			if (shortEffect!=null) { shortEffect.remove(); shortEffect=null; }
			shortEffect=new TimedState(effect);
			shortEffect.apply();
			return;
		}
		
		if (longEffect!=null) { longEffect.remove(); longEffect=null; }
		longEffect=new TimedState(effect);
		longEffect.apply();
		
	}
	
	/**
	 * Each effect's remove runs before its slot is emptied.
	 */
	public final void clearEffects() {
		
		if (shortEffect!=null) { shortEffect.remove(); shortEffect=null; }
		if (midEffect!=null) { midEffect.remove(); midEffect=null; }
		if (longEffect!=null) { longEffect.remove(); longEffect=null; }
		
	}
	
	/**
	 * Same routing as addEffect, but the effect is built from this unit and the three parameters.
	 */
	public final void addEffectOfType(byte type, int param1, int param2, int param3) {
		
		if (type<0 || type>100) return;
		
		if (type<2) {
			if (midEffect!=null) { midEffect.remove(); midEffect=null; }
			midEffect=new TimedState(this, type, param1, param2, param3);
			midEffect.apply();
			return;
		} else if (type==2) {
			if (shortEffect!=null) { shortEffect.remove(); shortEffect=null; }
			shortEffect=new TimedState(this, type, param1, param2, param3);
			shortEffect.apply();
			return;
		}
		
		if (longEffect!=null) { longEffect.remove(); longEffect=null; }
		longEffect=new TimedState(this, type, param1, param2, param3);
		longEffect.apply();
		
	}
	
	public final long getMaxHealth() { return maxHealth; }
	
	public final long getHealth() { return health; }
	
	public final short getMaxMana() { return maxMana; }
	
	public final short getMana() { return mana; }
	
	public final short getAttack() { return attack; }
	
	public final short getDefense() { return defense; }
	
	public final short getSpeed() { return speed; }
	
	public final short getAgility() { return agility; }
	
	public final long getSavedHealth() { return conditionHP; }
	
	public final short getSavedMaxMana() { return conditionMP; }
	
	public final short getSavedAttack() { return conditionAttack; }
	
	public final short getSavedSpeed() { return conditionSpeed; }
	
	public final short getSavedAgility() { return conditionAgility; }
	
	/**
	 * Drawn half a height lower; the paint argument is 2 for a CombatUnit with flip 4 or any other
	 * unit with flip 3, and 0 otherwise.
	 */
	public void draw(Graphics g, int x, int y) {
		
		if (!visible) return;
	
		y+=(getHeight()/2);
		
		if (isHidden()==true) return;
		
		int t=0;
		

		if (this instanceof CombatUnit) {
			
			if (flip==4) {

				t=2;
			}
			
		} else {
			
			if (flip==3) {

				t=2;
			}
			
		}
		
		sheet.getCell(sequence, frameIndex).paint(g, x, y, (byte)t);
		
	}
	
	/**
	 * Re-entering the current state does nothing, except for 5 and 6, which restart their
	 * animation; on the ground, any state other than 1 or 8 stops horizontal motion.
	 */
	public void setState(byte state) {
		if (this.kind==state && this.kind!=5 && this.kind!=6) return;
		this.kind=state;
		// combat: the dead (11, hidden until a respawn resets it) block no one
		solid=(state!=11);
		
		if (state!=8 && state!=1 && !airborne) { movable=false; speedX=0; }
		
		if (stateAnimations[state]!=null) {
			
			boolean noLoop=(stateAnimations[state][1]==1);
			
			play(stateAnimations[state][0], noLoop);
			
			// remember the state so it can be resumed after an interruption
			if (noLoop==false) resumeState=0;
			else resumeState=this.kind;
			
		} else play(0, true);
		
	}
	
	public final byte getState() { return kind; }
	
	public final void clearResumeState() { resumeState=7; }
	
	public final byte getResumeState() { return resumeState; }
	
	/**
	 * The planned step is speedX plus bonusX across and the counter plus bonusY down (no counter
	 * in state 5); after an animation advance, the current frame's box replaces both, with x
	 * negated when flip is 3.
	 */
	public void move(boolean animationUpdated) {
		
		short leftDst=getSpeedX();
		short alterDstY=0;
		short[][][] area=null;
		
		// Long effect type 4 halves horizontal speed, e.g. 6 becomes 3.
		if (getLongEffectState()==4) leftDst/=2;
		
		short alterDstX=(short) (leftDst+bonusX);
		
		if (kind!=5) alterDstY=getCounter();
		
		alterDstY=(short) (alterDstY+bonusY);
		
		bonusX=bonusY=0;
		
		if (animationUpdated==true) {
			
			area=getBoxes();
			
			if (area!=null) {
				if (area[sequence]!=null) {
					if (area[sequence][frameIndex]!=null) {
						
						if (area!=null) {
							if (area[sequence]!=null) {
								if (area[sequence][frameIndex]!=null) {
									
									if (flip==3) alterDstX=(short) -(area[sequence][frameIndex][0]);
									else alterDstX=(area[sequence][frameIndex][0]);
									
									alterDstY=(area[sequence][frameIndex][1]);
								}
							}
						}
						
					}
				}
			}
				
		}
		
		Sprite[] spriteList=null;
		
		spriteList = mapLayer.getSprites();

		int rangeX=0, rangeY=0;
		

		// Scanning stops at the first null entry, so the list must be packed from the front.
		for (int i=0; i<spriteList.length; i++) {
			
			if (spriteList[i]==null) break;
			if (spriteList[i].equals(this)) continue;
			
			// Sprites that are not solid never block; a Hero picks up Pickups it touches and takes
			// a touching Projectile only when canMove allows it.
			if (spriteList[i].isSolid()==false) {
				
				if (this instanceof Hero) {
					

					if (spriteList[i] instanceof Pickup) {

						if (BattleScreen.collides(this, spriteList[i])==true) {
			
							((Pickup)spriteList[i]).onTouch((Hero)this);
							
						}
						
					} else if (spriteList[i] instanceof Projectile) {
						
						if (BattleScreen.collides(this, spriteList[i])==true) {
							
							Projectile pj=(Projectile)spriteList[i];
							
							Hero summoner=(Hero)this;

							if (summoner.canMove()) {
								summoner.setPendingAction(pj);
								pj.spent=true;
							}
							
						}
						
					}
					
				}
				
				continue;
			}
			
			// Items of kind other than 0 never block, and for a CombatUnit no item blocks.
			if (spriteList[i] instanceof app.entity.Item && (((app.entity.Item)spriteList[i]).kind!=0 || this instanceof CombatUnit)) continue;
			
			// clampX returns how far the unit may go toward the other sprite; with no planned
			// horizontal step, that result becomes the step itself.
			if (alterDstX!=0) rangeX=BattleScreen.clampX(this, spriteList[i], alterDstX);
			else alterDstX=(short) (rangeX=BattleScreen.clampX(this, spriteList[i], alterDstX));
			
			if (alterDstY!=0) rangeY=BattleScreen.clampY(this, spriteList[i], alterDstY);

			// Blocked across: the step is cut and horizontal motion stops, e.g. a planned 8 with
			// room for 3 moves 3 and sets speedX to 0.
			if (Math.abs(rangeX)<Math.abs(alterDstX)) {
				alterDstX=(short)rangeX;

				movable=false;
				speedX=0;
			}
			
			if (Math.abs(rangeY)<Math.abs(alterDstY)) {
				
				// Being clamped to zero vertical motion while airborne counts as landing.
				if (rangeY==0 && airborne==true) {

					tryRelease();
				}
				
				// blocked while moving up: vertical speed drops to zero
				if (rangeY<0 && alterDstY<0) counter-=counter;
				
				alterDstY=(short)rangeY;
			}
			
			rangeY=rangeX=0; //reset the partial rangeX/rangeY
		}
		
		// Any vertical motion left marks the unit airborne, so it stays airborne until a clamp
		// cuts the fall to zero.
		if (alterDstY!=0) airborne=true;
		
		setPosition((short)(posX+alterDstX), (short)(posY+alterDstY), depth);
		
	}
	
	/**
	 * Outside state 7 the unit lands at once and stops; in state 7 a fast enough fall bounces, and
	 * true is returned only for a bounce.
	 */
	public boolean tryRelease() {
		
		if (kind!=7) {
			airborne=false;
			idleTicks=0;
			counter=0;
			
			movable=false;
			speedX=0;

			return false;
		}
		
		if (counter>2) {//make the character bounce upwards
			
			// Example: counter 12 becomes -2 (upward); a counter of 2 or less lands instead.
			counter=(short) (-counter/6);
			
			return true;
		}

		airborne=false;
		idleTicks=0;
		counter=0;
		
		return false;
	}
	
	/**
	 * Hit stop or a frozen world pauses movement only, while states and effect timers still
	 * advance; false is returned whenever the world screen is inactive.
	 */
	public boolean update(int dt) {
		
		boolean canUpdate=super.update(dt);
		

		if (canUpdate==true) detectHits();

		

		updateEffects(dt);
		
		if (WorldScreen.getInstance().getHitStop() <= 0 && WorldScreen.getInstance().isWorldFrozen()==false) move(canUpdate);

		updateState(dt);
		
		if (WorldScreen.getInstance().active) {

			tick(dt);
			

			updateSkills(dt);
		} else canUpdate=false;
		
		return canUpdate;
	}
	
	public abstract void tick(int dt);
		
	public void onHit(Sprite t, int power) { }
	
	public void handleEvent(Event event) { }
	
	/**
	 * Commands 3 and 4 set speed to range, face flip 3 or 4 and start walking (state 1) unless
	 * already in 1, 4 or 12 or airborne.
	 */
	public void onCommand(int type) {
		switch (type) {
			case 1:
				setPhase((byte)1);
				

				setState((byte)2);
				break;
				
			case 2:
				setPhase((byte)2);
				break;
				
			case 3: {

				speedX=range; 
				
				setPhase((byte)3);
				
				setFlip((byte)3);
				
				movable=true;
			
				Object event=null;
				if (kind!=1 && kind!=12 && kind!=4 && airborne==false) setState((byte)1);
			}
				
				break;
				
			case 4: {

				speedX=range; 
				
				setPhase((byte)4);
				
				setFlip((byte)4);
				
				movable=true;
				

				Object event=null;
				if (kind!=1 && kind!=12 && kind!=4 && airborne==false) setState((byte)1);
			}
				break;
				
			default: break;
		}
	}
	
	/**
	 * Damage is at least 1, so 0 still costs 1 health; at zero health, any format except 1
	 * launches into state 7, which updateState carries through 8 into 10 and onDeath.
	 */
	public void takeDamage(byte format, int damage, Target origin) {
		
		if ( !WorldScreen.getInstance().active ) return;
		
		int val=Math.max(1, damage);
		
		setHealth(health-val);
		

		if (health<=0 && format!=1) knockBack(-1, -10, (byte)7);
		
		EventLog log = WorldScreen.getInstance().getHud().getEventLog();
		
		if (log!=null) {
			log.setSource(this);
			// Format 2 passes true to the log's setAmount.
			if (format==2) log.setAmount(val, true);
			else log.setAmount(val, false);
			log.show();
		}
		
	}
	
	/**
	 * vy goes into the vertical counter, where negative values move up, so (-1, -10) throws the
	 * unit upward.
	 */
	public void knockBack(int vx, int vy, byte newState) {
		if (frozen) return;
		
		setState(newState);
		movable=true; 
		speedX=(short)vx;
		counter=(short)vy;
		
		airborne=true; 
		
	}
	
	/**
	 * Heals at least 1, capped by setHealth.
	 */
	public void heal(short val) {
		val=(short) Math.max(1, val);
		setHealth(health+val);
	}
	
	public void restoreMana(short val) {
		val=(short) Math.max(1, val);
		setMana((short) (mana+val));
	}
	
	/**
	 * Only activated skills count down their cooldowns.
	 */
	public void updateSkills(int dt) {
		
		if (skills!=null) {
			for (int i=0; i<skills.length; i++) {
				
				if ( skills[i] !=null) {
					if ( skills[i].activated ) skills[i].reduceCooldown(dt);
				}
				
			}
		}
		
	}
	
	/**
	 * Out-of-range indices give null; skills must be non-null.
	 */
	public final Skill getSkill(int index) {
		if (index<skills.length && index>=0) return skills[index];
		else return null;
	}

	/**
	 * Releases the sheet acquired in loadSprite and drops the pending effect and skills.
	 */
	public void dispose() {
		
		super.dispose();
		
		Effects.release(cols, rows);

		mapLayer=null;
		
		if (skills!=null) {
			for (int i=0; i<skills.length; i++) skills[i]=null;
			skills=null;
		}
		
		if (pendingEffect!=null) {
			pendingEffect.dispose();
			pendingEffect=null;
		}

	}
	
	/**
	 * Chain of states: 2 or 3 falling go to 4, 4 lands into 12, 6 goes to 7, 7 lands into 8, 8
	 * slows to 9 or, at zero health, 10 with onDeath, and 10 fades into 11.
	 */
	public void updateState(int dt) {
		
		if (airborne==false) idleTicks=0;
		
		switch (kind) {
			
		case 2:
			if (airborne==true && counter>0) {
				setState((byte)4);
			}
			break;
			
		case 3:
			if (airborne==true && counter>0) {
				setState((byte)4);
			}
			break;
			
		case 4:
			
			if (airborne==false) {
				idleTicks=0;
				setState((byte)12);
			}
			break;
			
		case 5:

			// The resume state is entered first; if it is 7 the unit is thrown back with speed -4,
			// otherwise it ends in state 0.
			if (isAnimationDone()) {

				setState(resumeState); 
				
				if (kind==7) {

					movable=true;
					speedX=-4;
					counter=0;
					
					airborne=true;
					break;
				}
				
				setState((byte)0);
			}
			
			break;
			
		case 6: 
			
			if (isAnimationDone()) {
				setState((byte) 7);
			}
			
			break;
			
		case 7:
			if (airborne == false) {
				setState((byte) 8);
			}
			break;
			
		case 8:
				
			// Speed drops by 2 per update toward zero, e.g. 5, 3, 1, then 0 and movement stops.
			if (speedX>0) {
				speedX-=2;
				if (speedX<0) { speedX=0; movable=false; }
			} else if (speedX<0) {
				speedX+=2;
				if (speedX>0) { speedX=0; movable=false; }
			} else { movable=false; speedX=0; }
			
			if (isAnimationDone()) {

				speedX=0;
				movable=false;
				
				if (health<=0) {
					setState((byte)10);
					onDeath();
					break;
				}
				

				setState((byte)9);
			}
			
			break;
			
		case 9:
			if (isAnimationDone()) { setState((byte)0); }
			break;
			
		case 10:
			
			blinkTicks+=dt;
			fadeTicks+=dt;
			
			if (blinkTicks>=100) { blinkTicks=0; visible=!visible; }
			
			if (fadeTicks>1000) { visible=false; setState((byte)11); }
			
			break;
			
		case 12:
			if (isAnimationDone()) { setState((byte)0); }
			break;
			
		case 13: {

			// A CombatUnit never leaves state 13 here.
			boolean stageFinished=!(this instanceof CombatUnit) && isAnimationDone();
			
			if (stageFinished==true) { 
				
				setState((byte)0); 
				comboTimer=0; 
				comboCount++; 
			}
		}
			break;
			
		case 14:

			if (isAnimationDone()) {
				setState((byte)0); 
				comboTimer=0; 
				comboCount++; 
			}
			break;
		
		case 15:

			if (isAnimationDone()) {
				setState((byte)0); 
				comboTimer=0; 
				comboCount++; 
			}
			break;
			
		
		case 16:
			

			if (isAnimationDone()) {
				setState((byte)0); 
				comboTimer=0; 
				comboCount++; 
			}
			break;
			
		
		// Finishing state 17 ends the combo, clearing the count.
		case 17: 
			if (isAnimationDone()) { 
				setState((byte)0); 
				comboTimer=0; 
				comboCount=0;
			}
			break;
			
		case 18: //fall through
		case 19:

			if (isAnimationDone()) { 
				setState((byte)0); 
			}
			break;
			
		default: break;
		}
		
		// Falling while idle (0) or walking (1) switches to state 4.
		if (airborne==true && counter>0) {
			if (kind==0 || kind==1) setState((byte)4);
		}
		
		// In states 10 and 11 the death blink keeps control of visibility; otherwise the unit
		// blinks only while a short effect of type 2 is active.
		if (kind==10 || kind==11);
		else {
			
			if (getShortEffectState()==2) {
				
				blinkTicks+=dt;
				
				if (blinkTicks>=100) { blinkTicks=0; visible=!visible; }
				
			} else {
				
				blinkTicks=0;
				visible=true;
				
			}
			
		}

	}

	/**
	 * Health and mana return to their maxima, the state to 0, and all effect slots are cleared.
	 */
	public void reset() {
		
		blinkTicks=0;
		fadeTicks=0;
		visible=true;
		
		setHealth(maxHealth);
		setMana(maxMana);
		
		setState((byte)0);
		clearEffects();
		
	}
	
	/**
	 * Example: three calls of 300 reach 900, at least 800, so timer and count reset.
	 */
	public final void addComboTime(int dt) {
		
		comboTimer+=dt;
		

		if (comboTimer>=800) {
			
			comboTimer=0;
			comboCount=0;
			
		}
		
	}
	
	/**
	 * Knocked down (8), dying (10, 11) or under short effect type 2 blocks movement.
	 */
	public boolean canMove() {
		

		byte state=this.kind;
		

		if (state == 8 
				|| state == 10 
				|| state == 11 
				|| getShortEffectState()==2
				) return false;
		
		return true;
	}
	
	public short getHitDamage() { return attack; }
	
	/**
	 * The first effect is copied; later ones are merged into that copy.
	 */
	public void setPendingEffect(TimedState effect) { 
		
		if (pendingEffect==null) {
			pendingEffect=new TimedState(effect);
			return;
		}
		
		pendingEffect.merge(effect);
		
	}
	
	public final void setDamage(short dmg) { damage=dmg; }
	
	public final void clearPendingEffect() { 
		if (pendingEffect!=null) { 
			pendingEffect.dispose();
			pendingEffect=null;
		}
	}

	public void onDeath() { }
	
	/**
	 * Example with range 8 and x 100: at 120, 120-8=112 > 100, so the unit walks left and false is
	 * returned; at 105 it snaps to 100, goes to state 0 and returns true.
	 */
	public final boolean tryAction(int x) {
		
		boolean doAction=false;
		
		if (getX()>x) {

			if (getX() - range > x) {

				onCommand(3);
				
			} else {

				Object event=null;
				
				setState((byte)0);
				
				setX((short)x);
				
				doAction=true;
			}
						
		} else if (getX()<x) { //target is to the right

			if (getX() + range < x) {

				onCommand(4);
				
			} else {

				Object event=null;
				
				setState((byte)0);
				
				setX((short)x);
				
				doAction=true;
			}
						
		} else { //if the two X values equal, move on
			
			Object event=null;
			
			setState((byte)0);
			
			doAction=true;
			
		}
		
		return doAction;
	}

	public String toString() { return new StringBuffer().append(label).append(" ").append(name).toString(); }
	
	public final int getLastDamage() { return lastDamage; }
	
	public final void setLastDamage(int value) { lastDamage=value; }
	
	/**
	 * HP works out to (50/5)*5 = 50, so with defense 70 and mult 40: (70-50)*5*40/100 = 40;
	 * defense below 50 gives a negative value.
	 */
	public int calcDamage(int referenceLevel, int effectTarget) {
		
		final int CONSTANT=5; //used in the damage calculation formula
		
		int mult=GameDataTables.getInstance().getSkillLevel(referenceLevel, effectTarget, 2);
		
		int HP=(50/CONSTANT)*CONSTANT;
		

		int val=(defense-HP)*CONSTANT*mult/100;
		
		return val;

	}
	
	/**
	 * Same formula with the skill's effectTarget as multiplier; the result is also kept as
	 * lastDamage.
	 */
	public int calcDamageFrom(Skill ability) {
		int val=(defense-((50/5)*5))*5*ability.effectTarget/100;
		lastDamage=val;
		return val;
	}
	
	/**
	 * Shifts the unit by four times speedX (speedX 3 gives 12), fails if a solid sprite clamps the
	 * vertical counter to zero, then shifts back by the same amount.
	 */
	public final boolean canPlaceHere() {
		
		boolean canPlace=true;

		short dst=(short) (getSpeedX()<<2);
		

		short dstY=getCounter();
		

		Sprite[] list=null;
		
		list = mapLayer.getSprites();
		
		setPosition((short)(posX+dst), posY, depth);
		
		for (int i=0; i<list.length; i++) {
			
			if (list[i]==null) break;
			if (list[i].equals(this)) continue;

			if (list[i].isSolid()==false) continue; 
			
			if (dstY!=0 && BattleScreen.clampY(this, list[i], dstY)==0) canPlace=false;

		}
		
		setPosition((short)(posX-dst), posY, depth);
		
		return canPlace;
	}
	
	public final boolean isFrozen() { return frozen; }
	
	public final void freeze() { frozen=true; }
	
	public final void unfreeze() { frozen=false; }

	/**
	 * The center is scaled by the two divisors, e.g. x 400 and width 20 with divisor 10 give
	 * anchorX+41; the dot is drawn up and left of that point.
	 */
	public void drawOnMinimap(Graphics g, int anchorX, int anchorY, int targetWidthInPixels, int targetHeightInPixels) {
		
		int px=anchorX+(int)(getX()+getWidth()/2)/targetWidthInPixels;
		int py=anchorY+(int)(getY()+getHeight()/2)/targetHeightInPixels;
		
		g.setColor(0x00FF);
		
		g.fillArc(px-5, py-5, 5, 5, 0, 360);

	}
	
	/**
	 * A disabled unit is never hit, and only shape type 1 is tested, as a rectangle overlap.
	 */
	public final boolean hitTest(int x, int y, int width, int height, byte shapeType) {
		if (enabled==false) return false;
		
		if (shapeType==1) return BattleScreen.rectsOverlap(getLeft(), getTop(), getWidth(), getHeight(), x, y, width, height);
		else if (shapeType==2) return false;
		
		return false;
	}

}
