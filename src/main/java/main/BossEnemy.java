/*
 * Drives a boss enemy through a state machine in which `think` picks an attack by distance and
 * chance, `performAction` starts it, and `updateState` moves it on each tick. There are three
 * special attacks: a hidden controller missile dropped at the target's x, two summoned minions,
 * and a 200-pixel teleport. The inherited missile handles the ranged shot. `start` must run before
 * any other method, because it builds the animation table, the controller and the minions that the
 * rest of the class reads without null checks.
 */
package main;

import app.merchant.WorldScreen;
import game.data.GameDataTables;

public final class BossEnemy extends Enemy {
    /**
     * Two pooled helpers created once in `start`; a minion in state 11 counts as gone, so both
     * begin dismissed and are only repositioned and reset when summoned.
     */
    private SpecialCharacter[] minions;
    /**
     * Hidden missile used by state 14; while it is active, action 2 is refused, so only one drop
     * can be in flight at a time.
     */
    private Missile controller;
    
    public BossEnemy(final short id, final String name, final String desc, final long hp, final short mana, final short attack, final short defense, final short agility, final short speed, final byte level, final byte sheetId, final byte sheetVariant, final short walkSpeed, final long exp, final byte effectType, final short effectChance, final byte unused, final short money, final short[] dropItems, final short[] dropWeights) {
        super(id, name, desc, hp, mana, attack, defense, agility, speed, level, sheetId, sheetVariant, walkSpeed, exp, effectType, effectChance, unused, money, dropItems, dropWeights);
    }
    
    /**
     * Sets up animations, AI tuning, the ranged missile, the controller and the minions; `dispose`
     * relies on all of them existing.
     */
    public final void start(final byte id_anim, final short hp, final short cx, final short cy, final short radius) {
        super.start(id_anim, hp, cx, cy, radius);
        // One row per state number from 0 to 17, so the row at index 14 is the one used while in
        // state 14; adding a state means adding a row in the same position.
        super.stateAnimations = new byte[][] {
			new byte[] {0, 1},
			new byte[] {1, 1},
			new byte[] { 0, 0},
			new byte[] { 0, 1},
			new byte[] { 0, 1},
			new byte[] { 3, 0},
			new byte[] { 3, 0},
			new byte[] { 4, 0},
			new byte[] { 5, 0},
			new byte[] { 6, 0},
			new byte[] { 5, 1},
			new byte[] { 0, 0},
			new byte[] { 0, 0},
			new byte[] { 2, 0},
			new byte[] { 8, 0},
			new byte[] { 9, 0},
			new byte[] { 10, 0},
			new byte[] { 11, 0},

		};
        this.setRanges((short)50, (short)100, (short)400, (short)200);
        this.setChances(50, 70, 10);
        this.setAiState((byte)0);
        // Creates the inherited missile that state 13 fires and action 1 checks; without it,
        // `super.missile.active` in `performAction` fails.
        this.createMissile((byte)9);
        this.controller = new Missile(this, false, (short)240);
        this.controller.setGrid((byte)11, (byte)0);
        this.controller.setSheet(Effects.acquire((byte)11, (byte)0));
        // The controller's layer is set twice in a row, so the value it keeps is layer 2 from the
        // last call.
        this.controller.setLayer(this.getLayer());
        this.controller.setVisible(false);
        this.controller.setActive(false);
        this.controller.setEnabled(false);
        this.controller.setLayer((byte)2);
        this.minions = new SpecialCharacter[2];
        for (int i = 0; i < this.minions.length; ++i) {
            // Both minions come from the same character table entry, 34, and the cast assumes that
            // entry is a `SpecialCharacter`.
            this.minions[i] = (SpecialCharacter)GameDataTables.getInstance().getCharacter((short)34);
            this.minions[i].start((byte)0, (short)0, (short)0, (short)32, (short)100);
            // Parking each minion in state 11 makes `anyMinionAlive` return false until state 15
            // resets them.
            this.minions[i].setState((byte)11);
        }
    }
    
    /**
     * Deactivates the inherited missile before clearing it, then releases the controller and both
     * minions; it expects `start` to have run, since `minions` is read without a null check.
     */
    public final void dispose() {
        super.dispose();
        if (super.missile != null) {
            super.missile.deactivate();
        }
        this.clearMissile();
        if (this.controller != null) {
            this.controller.dispose();
            this.controller = null;
        }
        for (int i = 0; i < this.minions.length; ++i) {
            this.minions[i].dispose();
            this.minions[i] = null;
        }
        this.minions = null;
    }
    
    /**
     * Starts an attack chosen by `think` or state 9 and always ends by turning toward the target.
     * Ids 2, 3 and 4 have two branches. When the long effect state is 5, they become a coin flip
     * between `pause` and `strikeRanged`. Otherwise each needs its own resource to be free: id 2
     * needs an idle controller and id 3 needs every minion gone. Id 4 has no such check.
     */
    private void performAction(final int id) {
        switch (id) {
            case 2: {
                if (this.getLongEffectState() != 5) {
                    if (this.controller.active) {
                        break;
                    }
                    this.freeze();
                    this.setState((byte)14);
                    break;
                }
                else {
                    final int rnd;
                    // Only values from 1 to 49 strike; 0 and anything from 50 up pause instead.
                    if ((rnd = util.RandomUtil.randomRange(0, 100)) <= 0 || rnd >= 50) {
                        this.pause();
                        break;
                    }
                    this.strikeRanged();
                    break;
                }
            }
            case 3: {
                if (this.getLongEffectState() != 5) {
                    // No new summon while either minion is still out; the boss just faces the
                    // target.
                    if (this.anyMinionAlive()) {
                        break;
                    }
                    this.freeze();
                    this.setState((byte)15);
                    break;
                }
                else {
                    final int rnd;
                    if ((rnd = util.RandomUtil.randomRange(0, 100)) <= 0 || rnd >= 50) {
                        this.pause();
                        break;
                    }
                    this.strikeRanged();
                    break;
                }
            }
            case 1: {
                // Only enters the wind-up state 13 while the missile is idle; the shot itself
                // leaves when that animation ends.
                if (!super.missile.active) {
                    this.setState((byte)13);
                    break;
                }
                break;
            }
            case 4: {
                if (this.getLongEffectState() != 5) {
                    this.freeze();
                    this.setState((byte)16);
                    break;
                }
                final int rnd;
                if ((rnd = util.RandomUtil.randomRange(0, 100)) <= 0 || rnd >= 50) {
                    this.pause();
                    break;
                }
                this.strikeRanged();
                break;
            }
        }
        this.faceTarget();
    }
    
    /**
     * Wrapping the base setter lets every state change fill in a missing target with the player
     * first, so states 14 and 15, which read `target.getX()`, have one.
     */
    public final void setState(final byte state) {
        if (super.target == null) {
            super.target = WorldScreen.getInstance().getPlayer();
        }
        super.setState(state);
        // Returning to idle (state 0) also clears the AI sub-state and lifts the freeze set by the
        // attacks, so `think` starts afresh.
        if (state == 0) {
            this.aiState = 0;
            this.unfreeze();
        }
    }
    
    /**
     * Moves the state machine on by one tick, mostly by waiting for an animation to finish before
     * taking the next step. It then handles falling from idle and the short-effect blink. States
     * 10 and 11 skip that blink handling, because the death fade drives visibility itself.
     */
    public final void updateState(final int timeElapsed) {
        switch (this.getState()) {
            case 4: {
                // Falling (state 4) lasts until the boss lands; state 12 then plays before idle.
                if (!this.airborne) {
                    this.setState((byte)12);
                    break;
                }
                break;
            }
            case 5: {
                super.movable = false;
                super.speedX = 0;
                if (this.isAnimationDone()) {
                    // When the stun ends, the boss goes back to the state it was in before. If
                    // that was state 7, it is relaunched leftward at speed -4 and stays airborne.
                    // Any other resume state is overridden to idle straight away.
                    this.setState(this.getResumeState());
                    if (this.getState() == 7) {
                        super.movable = true;
                        super.speedX = -4;
                        super.counter = 0;
                        this.airborne = true;
                        break;
                    }
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 6: {
                if (this.isAnimationDone()) {
                    this.setState((byte)7);
                    break;
                }
                break;
            }
            case 7: {
                if (!this.airborne) {
                    this.setState((byte)8);
                    break;
                }
                break;
            }
            case 8: {
                // Slides to a halt by 2 per tick, clamped at zero: a speed of 5 goes 3, 1, then
                // -1, which is clamped to 0 and stops movement; -4 goes -2, then 0.
                if (super.speedX > 0) {
                    super.speedX -= 4 / 2;
                    if (super.speedX < 0) {
                        super.speedX = 0;
                        super.movable = false;
                    }
                }
                else if (super.speedX < 0) {
                    super.speedX += 4 / 2;
                    if (super.speedX > 0) {
                        super.speedX = 0;
                        super.movable = false;
                    }
                }
                else {
                    super.movable = false;
                    super.speedX = 0;
                }
                if (this.isAnimationDone()) {
                    super.speedX = 0;
                    super.movable = false;
                    // When the landing animation ends, a dead boss starts the fade (state 10) and
                    // fires `onDeath`; a living one recovers frozen in state 9, and state 9 then
                    // forces a teleport.
                    if (this.getHealth() <= 0L) {
                        this.setState((byte)10);
                        this.onDeath();
                    }
                    else {
                        this.setState((byte)9);
                        this.freeze();
                    }
                    break;
                }
                break;
            }
            case 9: {
                if (this.isAnimationDone()) {
                    this.freeze();
                    this.performAction(4);
                    break;
                }
                break;
            }
            case 10: {
                // Death fade: visibility toggles every 100 ms, and after more than 1000 ms the
                // boss is hidden and parked in state 11.
                super.blinkTicks += timeElapsed;
                super.fadeTicks += timeElapsed;
                if (super.blinkTicks >= 100) {
                    super.blinkTicks = 0;
                    super.visible = !super.visible;
                }
                if (super.fadeTicks > 1000) {
                    super.visible = false;
                    this.setState((byte)11);
                    break;
                }
                break;
            }
            case 12: {
                if (this.isAnimationDone()) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 13: {
                if (this.isAnimationDone()) {
                    // The boss returns to idle before the missile is fired, so the shot leaves
                    // once the wind-up animation is over.
                    this.setState((byte)0);
                    this.fireMissile();
                    break;
                }
                break;
            }
            case 14: {
                // On animation frame 7 the controller is started once, at the target's x but at
                // the controller's own y, so it drops onto the target's column; the `active` check
                // stops a restart on later ticks of that frame.
                if (this.getAnimFrame() == 7 && !this.controller.active) {
                    this.controller.activate(0);
                    this.controller.setPosition(this.target.getX(), this.controller.getY());
                    this.controller.setDirection(this.getDirection());
                }
                // Shakes the screen while the controller shows frame 3, unless `timerStarted` is
                // set.
                if (this.controller.getAnimFrame() == 3 && !this.timerStarted) {
                    GameCanvas.getInstance().context.shake(0, -3);
                }
                if (this.isAnimationDone()) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 15: {
                // On frame 7, if both minions are gone, they are placed 60 pixels either side of
                // the target and centred vertically on the boss. For example, with a boss height
                // of 64 and a minion height of 32, y becomes y + 16. Each minion is removed from
                // and re-added to the boss's current layer before `reset` brings it back into
                // play.
                if (this.getAnimFrame() == 7 && !this.anyMinionAlive()) {
                    this.minions[0].setPosition((short)(this.target.getX() + 60), (short)(this.getY() - (this.minions[0].getHeight() - this.getHeight()) / 2), this.getZ());
                    this.minions[1].setPosition((short)(this.target.getX() - 60), (short)(this.getY() - (this.minions[1].getHeight() - this.getHeight()) / 2), this.getZ());
                    this.minions[0].setMapLayer(this.getMapLayer());
                    this.minions[1].setMapLayer(this.getMapLayer());
                    this.getLayer().removeSprite(this.minions[0]);
                    this.getLayer().addSprite(this.minions[0]);
                    this.getLayer().removeSprite(this.minions[1]);
                    this.getLayer().addSprite(this.minions[1]);
                    this.minions[0].reset();
                    this.minions[1].reset();
                }
                if (this.anyMinionAlive() && this.minions[0].getAnimFrame() == 3 && !this.timerStarted) {
                    GameCanvas.getInstance().context.shake(0, -3);
                }
                if (this.isAnimationDone()) {
                    this.setState((byte)0);
                    // Zeroing the think timer makes the boss wait a full 1000 ms before it picks
                    // its next move.
                    super.thinkTimer = 0;
                    this.spawnEffect();
                    break;
                }
                break;
            }
            case 16: {
                if (this.isAnimationDone()) {
                    this.setState((byte)17);
                    // Teleports 200 pixels: left when facing direction 3, right otherwise. It then
                    // keeps the boss 20 pixels inside the map. First it tries the mirrored spot
                    // 400 pixels the other way. If that is still out, it is pinned 40 pixels in.
                    // For example, with minX 0, x 150 and direction 3: 150 - 200 = -50, which is
                    // below 20, so x becomes 350.
                    if ((this.getDirection() == 3)) {
                        this.setX((short) (this.getX() - 200));
                    } else {
                        this.setX((short) (this.getX() + 200));
                    }
                    if (this.getX() < WorldScreen.getInstance().getMap().getMinX() + 20) {
                        this.setX((short)(this.getX() + 400));
                    }
                    if (this.getX() > WorldScreen.getInstance().getMap().getWorldWidth() - 20) {
                        this.setX((short)(this.getX() - 400));
                    }
                    if (this.getX() < WorldScreen.getInstance().getMap().getMinX() + 20) {
                        this.setX((short) (WorldScreen.getInstance().getMap().getMinX() + 40));
                    }
                    if (this.getX() > WorldScreen.getInstance().getMap().getWorldWidth() - 20) {
                        this.setX((short) (WorldScreen.getInstance().getMap().getWorldWidth() - 40)); // right edge
                    }
                }
                break;
            }
            case 17: {
                if (this.isAnimationDone()) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
        }
        // An airborne boss with a positive counter that is idle or walking is switched into the
        // falling state 4.
        if (super.airborne && super.counter > 0 && (this.getState() == 0 || this.getState() == 1)) {
            this.setState((byte)4);
        }
        if (this.getState() == 10 || this.getState() == 11) {
            return;
        }
        // The blink happens only while the short effect state is 2; any other value resets the
        // blink timer and forces the boss visible.
        if (this.getShortEffectState() != 2) {
            super.blinkTicks = 0;
            super.visible = true;
            return;
        }
        super.blinkTicks += timeElapsed;
        if (super.blinkTicks >= 100) {
            super.blinkTicks = 0;
            super.visible = !super.visible;
        }
    }
    
    /**
     * First runs the movement for the current AI sub-state. Then, once 1000 ms have built up in
     * `thinkTimer`, it picks an action from the distance to the target. Within 80: 1 to 29 is
     * action 2, 31 to 59 is action 3, and anything else spawns the effect. Within 150: 1 to 19 is
     * action 1, 21 to 39 is action 2, 41 to 59 is action 3, 61 to 89 spawns the effect, and the
     * rest goes idle facing the target. Within 220: 1 to 49 fires the missile, and the rest goes
     * idle. Farther away, the boss chases.
     */
    public final void think(final int nextUpdate) {
        switch (super.aiState) {

            case 3: {
                this.pause();
                break;
            }
            case 2: {
                this.pause();
                break;
            }
            case 1: {
                this.walkTowardTarget();
                break;
            }
            case 4: {
                this.patrol();
                break;
            }
        }
        if (super.thinkTimer >= 1000) {
            super.thinkTimer = 0;
            if (this.isWithin(super.target, 80)) {
                int rnd;
                if ((rnd = util.RandomUtil.randomRange(0, 100)) > 0 && rnd < 30) {
                    this.performAction(2);
                    return;
                }
                if (rnd > 30 && rnd < 60) {
                    this.performAction(3);
                    return;
                }
                this.spawnEffect();
                return;
            }
            else if (this.isWithin(super.target, 150)) {
                int rnd;
                if ((rnd = util.RandomUtil.randomRange(0, 100)) > 0 && rnd < 20) {
                    this.performAction(1);
                    return;
                }
                if (rnd > 20 && rnd < 40) {
                    this.performAction(2);
                    return;
                }
                if (rnd > 40 && rnd < 60) {
                    this.performAction(3);
                    return;
                }
                if (rnd > 60 && rnd < 90) {
                    this.spawnEffect();
                    return;
                }
                this.setAiState((byte)0);
                this.faceTarget();
                return;
            }
            else if (this.isWithin(super.target, 220)) {
                int rnd;
                if ((rnd = util.RandomUtil.randomRange(0, 100)) > 0 && rnd < 50) {
                    this.performAction(1);
                    return;
                }
                this.setAiState((byte)0);
                this.faceTarget();
                return;
            }
            else {
                this.startChase();
            }
        }
    }
    
    /**
     * A minion counts as present in any state other than 11, the parked state set in `start` and
     * used by the death fade.
     */
    private boolean anyMinionAlive() {
        if (this.minions[0].getState() != 11) {
            return true;
        }
        return this.minions[1].getState() != 11;
    }
}
