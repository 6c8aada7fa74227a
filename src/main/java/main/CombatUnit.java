/*
 * Drives an enemy fighter. tick() does nothing during hit-stop or a world freeze, runs think()
 * while the animation state is 0 to 3, and respawns the unit at home from state 11. think()
 * applies the current movement mode on every call, then once per accumulated second rolls whether
 * to strike, retreat, chase, move on or idle. Attacks finish in updateState(), which ends the
 * attack animation, launches the level 2 missile and may retreat. Incoming events reach
 * handleEvent(), which rolls damage and picks a reaction using the effect sprites built in
 * onReady(), while onHit() sends events back to a touching hero.
 */
package main;

import javax.microedition.lcdui.Graphics;

import app.merchant.WorldScreen;
import app.entity.Sprite;
import app.entity.Target;
import app.event.Event;
import util.RandomUtil;
import app.ui.FontUtil;

public class CombatUnit extends Combatant
{
    /**
     * Movement mode read by think(): 1 walks toward the target, 2 and 3 turn around only when
     * blocked, 4 patrols, and 0 or any other value adds no movement.
     */
    protected byte   aiState;
    /**
     * Horizontal and vertical half-sizes of the box tested by inAttackRange(); start() sets 60 by
     * 5, or 150 by 5 at levels 2 and 4.
     */
    protected short  attackRangeX;
    protected short  attackRangeY;
    /**
     * Horizontal distance within which think() starts a chase, and only when the target's y equals
     * this unit's y exactly.
     */
    protected short  chaseRange;
    /**
     * Stored by setRanges() as 120, or 200 at levels 2 and 4.
     */
    protected short  fleeRange;
    /**
     * Respawn point used by tick() once the state 11 wait ends.
     */
    protected short  homeX;
    protected short  homeY;
    /**
     * Milliseconds accumulated by think(); each time it reaches 1000 it is zeroed and one decision
     * is rolled.
     */
    int              thinkTimer;
    /**
     * Percent threshold for strikeRanged() in think(); a roll passes only when above 0 and below
     * this value.
     */
    protected int    attackChance;
    /**
     * Chance that a finished attack in updateState() is followed by retreat().
     */
    private int      counterChance;
    /**
     * Compared in think() to decide whether approach() runs when the target is neither in attack
     * range nor in chase range.
     */
    protected int    fleeChance;
    /**
     * Set on the first tick() and cleared by dispose(); the AI, drop and reward code dereference
     * it.
     */
    Hero             target;
    /**
     * X seen on the previous reverseIfBlocked() call; an unchanged x counts as blocked.
     */
    private short    lastX;
    /**
     * Hit-effect sprites built in onReady() and played by handleEvent(), which uses them without
     * null checks.
     */
    ShadowSprite     bodyAnim;
    ShadowSprite     shadowAnim;
    /**
     * Milliseconds spent in state 11; set back to 0 on respawn.
     */
    private long     deathTimer;
    boolean          chasing; // read by patrol() only; no code sets it
    /**
     * Created in start() only for level 2 units, so it stays null at other levels.
     */
    Missile          missile;

    public CombatUnit(short id, String name, String desc, long hp, short mana, short attack, short defense, short agility, short speed, byte level, byte sheetId, byte sheetVariant, short walkSpeed, long exp, byte effectType, short effectChance, byte unused, short money, short[] dropItems, short[] dropWeights)
    {
        super(id, name, desc, hp, mana, attack, defense, agility, speed, level, sheetId, sheetVariant, walkSpeed, exp, effectType, effectChance, money, dropItems, dropWeights);
    }

    /**
     * Picks level-dependent ranges, roll chances and animation tables before super.start(), then
     * after it chooses pendingEffect from rank. It ends with approach(), so a new unit begins in
     * aiState 3 moving along its facing.
     */
    public void start(byte state, short homeX, short homeY, short range, short spawnOffset)
    {
        this.homeX = homeX;
        this.homeY = homeY;
        setRanges((short) 60, (short) 5, (short) 150, (short) 120);
        // Levels 2 and 4 share the wider reach; level 3 differs from the default only by a lower
        // third chance below.
        if (this.level == 2)
        {
            setRanges((short) 150, (short) 5, (short) 240, (short) 200);
        }
        if (this.level == 4)
        {
            setRanges((short) 150, (short) 5, (short) 240, (short) 200);
        }
        if (this.level == 2)
        {
            setChances(50, 50, 50);
        } else if (this.level == 3)
        {
            setChances(50, 50, 25);
        } else
        {
            setChances(50, 50, 60);
        }
        // Level 4 gets 21 rows so index 20, its wind-up state, has an entry; the other table stops
        // at index 17.
        if (this.level == 4)
        {
            this.stateAnimations = new byte[][]{{0, 1}, {1, 1}, {0, 0}, {0, 0}, {0, 1}, {3, 0}, {7, 0}, {4, 1}, {5, 0}, {6, 0}, {9, 0}, {0, 0}, {0, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 0}, {0, 1}, {0, 1}, {8, 0}};
        } else
        {
            this.stateAnimations = new byte[][]{{0, 1}, {1, 1}, {0, 0}, {0, 0}, {0, 1}, {3, 0}, {7, 0}, {4, 1}, {5, 0}, {6, 0}, {5, 1}, {0, 0}, {0, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 0}};
        }
        this.frameData = new short[][][]{null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
        setLayer((byte) (1 + 1));
        super.start(state, homeX, homeY, range, spawnOffset);
        // Rank 3 gets a TimedState with extra non-zero arguments, other ranks from 0 to 7 get
        // zeros, and ranks outside 0 to 7 leave pendingEffect as it was.
        if (this.rank == 3)
        {
            this.pendingEffect = new TimedState(this, this.rank, 5000, 2000, 10);
        } else if (this.rank >= 0 && this.rank <= 7)
        {
            this.pendingEffect = new TimedState(this, this.rank, 5000, 0, 0);
        }
        if (this.level == 2)
        {
            createMissile((byte) 8);
        }
        // The state byte also sets the first facing; approach() turns a facing of 0 into 3, the
        // facing toward smaller x.
        setFlip(state);
        approach();
    }

    /**
     * Builds the projectile with a travel range of 240 and sheet serialNo; the final setLayer(2)
     * overrides both the constructor's layer 4 and the owner's layer set just before.
     */
    public final void createMissile(byte serialNo)
    {
        this.missile = new Missile(this, true, (short) 240);
        this.missile.setGrid(serialNo, (byte) 0);
        this.missile.setSheet(Effects.acquire(serialNo, (byte) 0));
        this.missile.setLayer(this.getLayer());
        this.missile.syncOnStart = false;
        this.missile.syncEachFrame = false;
        ShadowSprite comp = this.missile;
        comp.flatShadow = false;
        this.missile.setLayer((byte) 2);
    }

    public final void setFacing(byte move)
    {
        super.setFacing(move);
    }

    /**
     * Each transition through here also resets the animation state to 0, so a decision cancels the
     * current animation; retreat() and flee() assign aiState directly and skip that reset.
     */
    public final void setAiState(byte aiState)
    {
        this.aiState = aiState;
        setState((byte) 0);
    }

    /**
     * Awards twice getExperience(), rolls one drop against cumulative weights, then pays armor as
     * money. The bounds are strict: with weights {30, 20} a roll of 10 drops item 0, 40 drops item
     * 1, and 0, 30, or 50 and above drop nothing. Tasks are notified only when health is at or
     * below 0.
     */
    public final void onDeath()
    {
        this.target.gainExp(getExperience() << 1);
        int chance = RandomUtil.randomRange(0, 100);
        int min = 0;
        for (int i = 0; i < this.dropItems.length; ++i)
        {
            if (chance > min && chance < min + this.dropWeights[i])
            {
                WorldScreen.getInstance().dropItemAt(this.dropItems[i], this.getX(), this.getY(), this.getFlip() == 4, true);
            }
            min += this.dropWeights[i];
        }
        this.target.addMoney((long) this.armor);
        if (this.getHealth() <= 0L)
        {
            this.target.notifyTasks(this);
        }
    }

    /**
     * After the superclass draw, a visible and unhidden unit gets a 40 pixel health bar and its
     * label above it, drawn with the clip widened to the 320 by 240 screen. The fill scales with
     * health, so 30 of 120 health fills 10 pixels.
     */
    public void draw(Graphics g, int scrollX, int scrollY)
    {
        super.draw(g, scrollX, scrollY);
        if (!this.visible)
        {
            return;
        }
        if (this.isHidden())
        {
            return;
        }
        g.setClip(0, 0, 320, 240);
        g.setColor(16711680);
        g.fillRect(scrollX - 20, scrollY - this.height / 2, (int) (40L * this.getHealth() / this.getMaxHealth()), 5);
        g.setColor(0);
        g.drawRect(scrollX - 20, scrollY - this.height / 2, 40, 5);
        g.setColor(0);
        FontUtil.drawOutlinedString(g, this.label, 16777215, 0, scrollX, scrollY - this.height / 2 - FontUtil.lineHeight, Graphics.HCENTER | Graphics.TOP);
    }

    public void tick(int delta)
    {
        // Returning here also stops the missile update, so projectiles pause with the world.
        if (WorldScreen.getInstance().getHitStop() > 0 || WorldScreen.getInstance().isWorldFrozen())
        {
            return;
        }
        // Looked up again after dispose() cleared it.
        if (this.target == null)
        {
            this.target = WorldScreen.getInstance().getPlayer();
        }
        // Only states 0 to 3 run the AI, so a unit in an attack state such as 13 or 20 or a hit
        // state such as 5 to 7 makes no decisions until its state changes elsewhere.
        switch (getState())
        {
            case 0:
            case 1:
            case 2:
            case 3:
                think(delta);
                break;
            // State 11 waits 90000 ms of accumulated ticks, then resets and respawns at home.
            case 11:
                this.deathTimer += (long) delta;
                if (this.deathTimer >= 90000L)
                {
                    this.deathTimer = 0L;
                    reset();
                    setPosition(this.homeX, this.homeY, getDepth());
                    setAiState((byte) 0);
                }
                break;
        }
        // Runs in every state, including state 11, so a fired missile finishes its flight after
        // the unit dies.
        updateMissile(delta);
    }

    /**
     * The second argument becomes counterChance, the retreat chance after an attack in
     * updateState().
     */
    public final void setChances(int attack, int aggro, int flee)
    {
        this.attackChance = attack;
        this.counterChance = aggro;
        this.fleeChance = flee;
    }

    /**
     * The second argument is the vertical half-size of the attack box checked by inAttackRange().
     */
    public final void setRanges(short attack, short patrol, short chase, short flee)
    {
        this.attackRangeX = attack;
        this.attackRangeY = patrol;
        this.chaseRange = chase;
        this.fleeRange = flee;
    }

    /**
     * The decision block returns early from each branch, so a target inside attack range is never
     * tested for a chase.
     */
    public void think(int delta)
    {
        int chance;
        switch (this.aiState)
        {
            case 1:
                walkTowardTarget();
                break;
            case 2:
                reverseIfBlocked();
                break;
            case 3:
                pause();
                break;
            case 4:
                patrol();
        }
        // Delta accumulates across calls, so with 50 ms ticks a decision happens every 20th call.
        this.thinkTimer += delta;
        if (this.thinkTimer >= 1000)
        {
            this.thinkTimer = 0;
            if (inAttackRange(this.target))
            {
                // A roll of 0 never attacks. The same roll is reused for the second check, so with
                // attackChance 50, rolls 51 to 69 retreat and everything else idles facing the
                // target.
                if ((chance = RandomUtil.randomRange(0, 100)) > 0 && chance < this.attackChance)
                {
                    strikeRanged();
                    return;
                }
                if (chance > 50 && chance < 70)
                {
                    retreat();
                    return;
                }
                setAiState((byte) 0);
                faceTarget();
                return;
            }
            // The chase test needs identical y, so a target one pixel off vertically is never
            // chased and falls through to the approach roll.
            if (Math.abs(this.target.getX() - this.getX()) <= this.chaseRange && this.target.getY() == this.getY())
            {
                startChase();
                return;
            }
            // A fresh roll: with fleeChance 60, rolls 1 to 59 start approach() and the rest idle
            // in aiState 0.
            if ((chance = RandomUtil.randomRange(0, 100)) > 0 && chance < this.fleeChance)
            {
                approach();
                return;
            }
            setAiState((byte) 0);
        }
    }

    /**
     * Equal x counts as the target being on the larger-x side, giving facing 4.
     */
    public final void faceTarget()
    {
        if (this.target.getX() < this.getX())
        {
            setFlip((byte) 3);
        } else
        {
            setFlip((byte) 4);
        }
    }

    /**
     * The facing doubles as the move command: 3 moves toward smaller x and 4 toward larger x, as
     * in walkTowardTarget().
     */
    public final void approach()
    {
        setAiState((byte) 3);
        if (this.getFlip() == 0)
        {
            setFlip((byte) 3);
        }
        onCommand((int) this.getFlip());
    }

    public final void startChase()
    {
        setAiState((byte) 1);
        walkTowardTarget();
    }

    /**
     * Level 2 starts no new attack while its missile is in flight. Level 4 enters wind-up state 20
     * and other levels go straight to state 13; updateState() ends both, and for level 4 it sets
     * movable again.
     */
    public void strikeRanged()
    {
        if (this.level == 2 && this.missile.active)
        {
            return;
        }
        faceTarget();
        if (this.level == 4)
        {
            setState((byte) 20);
        } else
        {
            setState((byte) 13);
        }
        this.movable = false;
        this.speedX = 0;
    }

    /**
     * Same movement as aiState 2: turn around only when blocked.
     */
    public void pause()
    {
        reverseIfBlocked();
    }

    /**
     * Assigns aiState 4 directly, so unlike setAiState() the animation state is not reset.
     */
    public final void flee()
    {
        onCommand((int) this.getFlip());
        this.aiState = 4;
    }

    /**
     * With chasing false, a target farther than attackRangeX horizontally makes each call issue
     * the command opposite the current facing, and a facing of 0 gets command 4; within that
     * distance the unit keeps moving along its facing.
     */
    public void patrol()
    {
        if (this.chasing)
        {
            if (!reverseIfBlocked())
            {
                if (Math.abs(this.target.getX() - this.getX()) > this.chaseRange)
                {
                    walkTowardTarget();
                    return;
                }
                onCommand((int) this.getFlip());
            }
        } else if (Math.abs(this.target.getX() - this.getX()) > this.attackRangeX)
        {
            if (this.getFlip() == 4)
            {
                onCommand(3);
                return;
            }
            onCommand(4);
        } else
        {
            onCommand((int) this.getFlip());
        }
    }

    /**
     * Issues no command when both x values are equal.
     */
    public final void walkTowardTarget()
    {
        if (this.target.getX() < this.getX())
        {
            onCommand(3);
        } else if (this.target.getX() > this.getX())
        {
            onCommand(4);
        }
    }

    /**
     * Turns around when canPlaceHere() is true or x is unchanged since the previous call,
     * returning true in that case. lastX updates on every call, so two calls at the same x in a
     * row count as blocked; a facing of 0 reports blocked without issuing any command.
     */
    public boolean reverseIfBlocked()
    {
        boolean blocked = false;
        if (this.canPlaceHere() || this.getX() == this.lastX)
        {
            if (this.getFlip() == 3)
            {
                onCommand(4);
            } else if (this.getFlip() == 4)
            {
                onCommand(3);
            }
            blocked = true;
        }
        this.lastX = this.getX();
        return blocked;
    }

    /**
     * Moves away from the target and sets aiState 2, so later think() calls keep walking and only
     * turn around when blocked; equal x issues no command.
     */
    public final void retreat()
    {
        this.aiState = 2;
        if (this.target.getX() > this.getX())
        {
            onCommand(3);
        } else if (this.target.getX() < this.getX())
        {
            onCommand(4);
        }
    }

    /**
     * Inclusive box: with the defaults 60 and 5, a target 60 away horizontally and 5 vertically is
     * in range, but 6 vertically is not.
     */
    public final boolean inAttackRange(Sprite other)
    {
        if (Math.abs(other.getX() - this.getX()) <= this.attackRangeX && Math.abs(other.getY() - this.getY()) <= this.attackRangeY)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Same test as inAttackRange() but with a caller-chosen horizontal reach and a fixed vertical
     * reach of 200.
     */
    public final boolean isWithin(Sprite other, int horizontalRange)
    {
        if (Math.abs(other.getX() - this.getX()) <= horizontalRange && Math.abs(other.getY() - this.getY()) <= 200)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Resolves attack animations once canAct() reports they may end. Level 4 turns wind-up 20 into
     * strike 13 with a dash of 3 times attackSpeed. Level 2 fires its missile when 13 ends. Each
     * level may then retreat on a counterChance roll.
     */
    public void updateState(int animFrame)
    {
        int chance;
        if (this.level == 4)
        {
            switch (this.getState())
            {
                case 13:
                    // Kept true on every frame of state 13 so the dash speed set when state 20
                    // ends keeps moving the unit.
                    this.movable = true;
                    if (this.isLastFrame())
                    {
                        setState((byte) 0);
                        if ((chance = RandomUtil.randomRange(0, 100)) > 0 && chance < this.counterChance)
                        {
                            this.retreat();
                        }
                    }
                    break;
                case 20:
                    if (this.isLastFrame())
                    {
                        this.setState((byte) 13);
                        // range is the Combatant field; a value of 4 gives a dash speed of 12.
                        this.speedX = (short) (3 * this.range);
                        // The dash keeps the current facing.
                        this.setFlip(this.getFlip());
                        this.movable = true;
                    }
                    break;
            }
        } else if (this.level == 2)
        {
            switch (this.getState())
            {
                case 13:
                    if (this.isLastFrame())
                    {
                        setState((byte) 0);
                        // Fires only when the attack animation ends; strikeRanged() then refuses
                        // new attacks until the missile deactivates.
                        this.fireMissile();
                        if ((chance = RandomUtil.randomRange(0, 100)) > 0 && chance < this.counterChance)
                        {
                            this.retreat();
                        }
                    }
            }
        } else
        {
            switch (this.getState())
            {
                case 13:
                    if (this.isLastFrame())
                    {
                        setState((byte) 0);
                        if ((chance = RandomUtil.randomRange(0, 100)) > 0 && chance < this.counterChance)
                        {
                            this.retreat();
                        }
                    }
            }
        }
        // The superclass update runs afterward, seeing any state change made above.
        super.updateState(animFrame);
    }

    /**
     * Deactivates the missile before clearMissile() disposes and nulls it, then releases both
     * effect sprites and the target; a later tick() fetches the target again.
     */
    public void dispose()
    {
        super.dispose();
        CombatUnit self = this;
        if (self.missile != null)
        {
            self.missile.deactivate();
        }
        self.clearMissile();
        if (self.bodyAnim != null)
        {
            self.bodyAnim.dispose();
            self.bodyAnim = null;
        }
        if (self.shadowAnim != null)
        {
            self.shadowAnim.dispose();
            self.shadowAnim = null;
        }
        self.target = null;
    }

    /**
     * Frozen units ignore hits. Callers pass negative knockback, so bonusX moves away from the
     * attacker: attacker at x 100, unit at 120 and knockback -1 give bonusX += 1. Every path lands
     * in state 5, clearing the resume state when the unit is dead or was in or returning to state
     * 7; speed and counter are zeroed and movement is locked.
     */
    public void takeHit(Combatant attacker, int knockback)
    {
        if (!this.isFrozen())
        {
            if (attacker.getX() < this.getX())
            {
                this.bonusX -= knockback;
            } else
            {
                this.bonusX += knockback;
            }
            this.bonusY = (short) this.bonusY;
            if (this.getHealth() > 0L)
            {
                if (this.getState() != 7 && this.getResumeState() != 7)
                {
                    setState((byte) 5);
                } else
                {
                    setState((byte) 5);
                    clearResumeState();
                }
            } else
            {
                setState((byte) 5);
                clearResumeState();
            }
            this.speedX = 0;
            this.counter = 0;
            this.movable = false;
        }
    }

    /**
     * Enters the given knockdown state with horizontal speed speedX and vertical speed stored in
     * counter, marks the unit airborne, and clears the resume state once health is gone.
     * handleEvent() passes negative vertical values such as -18.
     */
    public void knockBack(int speedX, int speedY, byte knockdown)
    {
        if (!this.isFrozen())
        {
            setState(knockdown);
            this.movable = true;
            this.speedX = (short) speedX;
            this.counter = (short) speedY;
            this.airborne = true;
            if (this.getHealth() <= 0L)
            {
                this.clearResumeState();
            }
        }
    }

    /**
     * Type 0 is a touch reaction with no damage. Other types roll damage within plus or minus a
     * tenth, so 50 becomes 45 to 55. A critical happens when the roll from 1 to 999 is below 100
     * plus the source's speed. It adds agility per mille and uses hit type 2 with weight 4.
     */
    public void handleEvent(Event ev)
    {
        // The source is cast to Combatant, so every event sent here must carry a Combatant source.
        Combatant source = (Combatant) ev.getSource();
        if (ev.getType() == 0)
        {
            // Only source states 13 and 14 react; any other state just turns the effect sprites to
            // the source's facing.
            switch (source.getState())
            {
                case 13:
                    this.setBodyFrame(3);
                    this.spawnEffect();
                    this.takeHit(source, -1);
                    this.setHitStop(80);
                    break;
                case 14:
                    this.setBodyFrame(0);
                    this.spawnEffect();
                    this.takeHit(source, -1);
                    this.setHitStop(50);
            }
            this.bodyAnim.setDirection(source.getFlip());
            this.shadowAnim.setDirection(source.getFlip());
            return;
        }
        int damage = source.getLastDamage();
        // Integer tenths: damage 50 varies by up to 5 either way, while damage below 10 gets no
        // variation.
        damage += RandomUtil.randomBetween(-damage / 10, damage / 10);
        int roll;
        int hitWeight;
        // With source speed 20, rolls 1 to 119 are critical, roughly 12 percent of the range.
        if ((roll = RandomUtil.randomBetween(0, 1000)) > 0 && roll < 100 + source.getSpeed())
        {
            // A critical makes every screen shake below four times stronger.
            hitWeight = 4;
            // crit damage is the agility stat (暴击伤害 in the menu)
            damage += damage * source.getAgility() / 1000;
            super.takeDamage((byte) 2, damage, source);
        } else
        {
            hitWeight = 1;
            super.takeDamage((byte) 0, damage, source);
        }
        // Turns to face the attacker unless the unit hit itself.
        if (source != this)
        {
            if (source.getX() < this.getX())
            {
                this.setFlip((byte) 3);
            } else
            {
                this.setFlip((byte) 4);
            }
        }
        // Type 1 picks a reaction from the attacker's state; other states take the damage with no
        // extra reaction.
        if (ev.getType() == 1)
        {
            switch (source.getState())
            {
                case 13:
                    this.takeHit(source, -1);
                    WorldScreen.getInstance().shake(hitWeight, 0);
                    break;
                case 14:
                    this.takeHit(source, -1);
                    WorldScreen.getInstance().shake(hitWeight, 0);
                    break;
                case 15:
                    this.setBodyFrame(0);
                    this.spawnEffect();
                    this.knockBack(-1, -18, (byte) 7);
                    WorldScreen.getInstance().shake(0, hitWeight);
                    this.setHitStop(50);
                    break;
                case 16:
                    this.shadowAnim.activate(0);
                    this.setBodyFrame(0);
                    this.spawnEffect();
                    // A grounded attacker in state 16 launches the unit, while an airborne one
                    // only pushes it back by 6.
                    if (!source.airborne)
                    {
                        this.knockBack(-2, -10, (byte) 6);
                    } else
                    {
                        this.takeHit(source, -6);
                    }
                    WorldScreen.getInstance().shake(0, hitWeight << 1);
                    this.setHitStop(80);
                    break;
                case 17:
                    this.shadowAnim.activate(0);
                    this.setBodyFrame(1);
                    this.spawnEffect();
                    this.knockBack(-4, -16, (byte) 6);
                    // Shifts scale the shake: a critical state 17 hit gives 4 << 2 = 16, a normal
                    // one 4.
                    WorldScreen.getInstance().shake(0, hitWeight << 2);
                    this.setHitStop(120);
                    break;
                case 22:
                    this.shadowAnim.activate(0);
                    this.setBodyFrame(2);
                    this.spawnEffect();
                    this.knockBack(0, -9, (byte) 6);
                    WorldScreen.getInstance().shake(0, hitWeight << 2);
                    this.setHitStop(150);
                    break;
                case 23:
                    this.shadowAnim.activate(0);
                    this.setBodyFrame(2);
                    this.spawnEffect();
                    this.knockBack(0, -4, (byte) 5);
                    WorldScreen.getInstance().shake(0, hitWeight << 2);
                    break;
                case 29:
                    this.shadowAnim.activate(0);
                    this.setBodyFrame(2);
                    this.spawnEffect();
                    this.knockBack(0, -8, (byte) 6);
                    WorldScreen.getInstance().shake(0, hitWeight);
                    break;
            }
        } else if (ev.getType() == 5)
        {
            switch (source.getState())
            {
                case 23:
                    this.shadowAnim.activate(0);
                    this.setBodyFrame(2);
                    this.spawnEffect();
                    this.knockBack(-14, -6, (byte) 6);
                    WorldScreen.getInstance().shake(0, hitWeight << 2);
                    this.setHitStop(100);
            }
        } else if (ev.getType() == 2)
        {
            this.knockBack(-4, -16, (byte) 6);
            this.shadowAnim.activate(0);
            this.setBodyFrame(2);
            this.spawnEffect();
            this.addEffectOfType((byte) 2, 500, 0, 0);
            WorldScreen.getInstance().shake(0, 1);
            this.setHitStop(70);
        }
        // The effect sprites take the attacker's facing; state 29 hits then override it with a
        // random 3 or 4.
        this.bodyAnim.setDirection(source.getFlip());
        this.shadowAnim.setDirection(source.getFlip());
        if (ev.getType() == 1 && source.getState() == 29)
        {
            byte dir = (byte) RandomUtil.randomBetween(3, 4);
            this.bodyAnim.setDirection(dir);
            this.shadowAnim.setDirection(dir);
        }
    }

    /**
     * Reacts only to a movable hero. Each contact adds 20 rage while rage is below 200, so 190
     * becomes 210. attackType 1 also shakes the screen. The local target shadows the field, so
     * when a 0 to 100 roll is below damage, pendingEffect goes to the touching hero, who then
     * receives a type 0 event with this unit as source.
     */
    public final void onHit(Sprite source, int attackType)
    {
        if (source instanceof Hero)
        {
            Hero hero = (Hero) source;
            Combatant target = hero;
            if (hero.canMove())
            {
                Event ev;
                if (attackType == 1)
                {
                    WorldScreen.getInstance().shake(0, 1);
                    ev = new Event((short) 0, this);
                    if (this.rage < 200)
                    {
                        this.rage += 20;
                    }
                } else
                {
                    ev = new Event((short) 0, this);
                    if (this.rage < 200)
                    {
                        this.rage += 20;
                    }
                }
                if (RandomUtil.randomRange(0, 100) < this.damage)
                {
                    target.addEffect(this.pendingEffect);
                }
                source.handleEvent(ev);
            }
        }
    }

    /**
     * Builds the two effect sprites from sheets 3 and 4 with flat shadows; handleEvent() and
     * setBodyFrame() use them without null checks, so this must run before any hit.
     */
    public final void onReady()
    {
        this.bodyAnim = new ShadowSprite(this, false, false);
        this.bodyAnim.setSheet(Effects.acquire((byte) 3, (byte) 0));
        this.bodyAnim.setLayer(this.getLayer());
        this.bodyAnim.syncOnStart = false;
        this.bodyAnim.syncEachFrame = false;
        this.bodyAnim.flatShadow = true;
        this.shadowAnim = new ShadowSprite(this, false, false);
        this.shadowAnim.setSheet(Effects.acquire((byte) 4, (byte) 0));
        this.shadowAnim.setLayer(this.getLayer());
        this.shadowAnim.syncOnStart = false;
        this.shadowAnim.syncEachFrame = false;
        this.shadowAnim.flatShadow = true;
    }

    public final void takeDamage(byte hitType, int amount, Target source)
    {
        super.takeDamage(hitType, amount, source);
    }

    /**
     * Takes a sprite from the world pool and does nothing when the pool is empty; the animation
     * index is the player's equipment level, or 0 without equipment.
     */
    public final void spawnEffect()
    {
        ShadowSprite pooledEffect;
        if ((pooledEffect = WorldScreen.getInstance().getPool().obtain()) != null)
        {
            CombatUnit self = this;
            pooledEffect.owner = self;
            pooledEffect.setLayer(self.getLayer());
            if (WorldScreen.getInstance().getPlayer().getEquipment() != null)
            {
                pooledEffect.activate(WorldScreen.getInstance().getPlayer().getEquipment().level());
            } else
            {
                pooledEffect.activate(0);
            }
        }
    }

    /**
     * Sets velocityX to 5 when facing 4 and -5 otherwise; relies on the missile built by
     * createMissile().
     */
    public final void fireMissile()
    {
        this.missile.activate(0);
        if (this.getFlip() == 4)
        {
            this.missile.velocityX = 5;
        } else
        {
            this.missile.velocityX = -5;
        }
        this.missile.setDirection(this.getFlip());
    }

    public final void clearMissile()
    {
        if (this.missile != null)
        {
            this.missile.dispose();
            this.missile = null;
        }
    }

    /**
     * Units without a missile, or with one not in flight, do nothing here.
     */
    public final void updateMissile(int delta)
    {
        if (this.missile != null && this.missile.active)
        {
            this.missile.update(delta);
        }
    }

    /**
     * Sets the world's hit-stop to the points value. Frozen units cause none.
     */
    public final void setHitStop(int points)
    {
        if (!this.isFrozen())
        {
            WorldScreen.getInstance().setHitStop(points);
        }
    }

    /**
     * Frozen units skip the body effect.
     */
    public final void setBodyFrame(int frame)
    {
        if (!this.isFrozen())
        {
            this.bodyAnim.activate(frame);
        }
    }

    /**
     * Kind 11 is not drawn. The dot marks the scaled centre: origin 10, x 200, width 20 and scale
     * 10 give 10 + 210 / 10 = 31. fillArc starts at dotX - 5 with size 5, so the dot sits just up
     * and left of that point.
     */
    public final void drawOnMinimap(Graphics g, int originX, int originY, int scaleX, int scaleY)
    {
        if (this.kind != 11)
        {
            int dotX = originX + (this.getX() + this.getWidth() / 2) / scaleX;
            int dotY = originY + (this.getY() + this.getHeight() / 2) / scaleY;
            g.setColor(255);
            g.fillArc(dotX - 5, dotY - 5, 5, 5, 0, 360);
        }
    }
}
