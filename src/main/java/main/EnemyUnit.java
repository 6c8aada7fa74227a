/*
 * Runs one enemy's combat routine as a small state machine. start installs a per-state animation
 * table, ranges and chances, and for level 0 builds a two-member squad that waits in state 11.
 * think applies the current aiState's movement on every call and then picks actions by distance
 * band: level 0 does this only after thinkTimer reaches 1000, while level 1 rolls on every call.
 * updateState moves each action state on once its animation finishes, usually back to state 0. It
 * also handles knockback sliding, the death fade and blinking. Every transition in this class goes
 * through enterState except the squad members' own setState calls.
 */
package main;

import app.merchant.WorldScreen;
import game.data.GameDataTables;
import app.entity.Sprite;
import util.RandomUtil;
import javax.microedition.lcdui.Graphics;
import app.ui.FontUtil;

public final class EnemyUnit extends Enemy {
    /**
     * Horizontal reach of the middle distance band in think, between inAttackRange and chaseRange;
     * it is fixed at 200 and nothing here changes it.
     */
    private int sightRangeX;
    /**
     * Set only when level is 0, otherwise null; it is read only on paths reachable at level 0
     * (type 2 actions and states 24 and 25).
     */
    private Enemy[] squad;

    public EnemyUnit(short id, String name, String desc, long hp, short mana, short attack,
                     short defense, short agility, short speed, byte level, byte sheetId,
                     byte sheetVariant, short walkSpeed, long exp, byte effectType, short effectChance,
                     byte unused, short money, short[] dropItems, short[] dropWeights) {

        super(id, name, desc, hp, mana, attack, defense, agility, speed, level, sheetId,
                sheetVariant, walkSpeed, exp, effectType, effectChance, unused, money,
                dropItems, dropWeights);

        this.sightRangeX = 200;
    }

    public final void start(byte direction, short startX, short startY,
                            short zoneId, short areaId) {

        super.start(direction, startX, startY, zoneId, areaId);

        // Row n is the entry for state n, so the 31 rows cover states 0 to 30; the superclass
        // reads them through stateAnimations.
        byte[][] anims = {
                {0, 1}, {1, 1}, {0, 0}, {0, 1},
                {0, 1}, {3, 0}, {3, 0}, {4, 0},
                {5, 0}, {6, 0}, {5, 1}, {0, 0},
                {0, 0}, {2, 0}, {2, 0}, {2, 0},
                {2, 0}, {2, 0}, {0, 0}, {0, 0},
                {8, 0}, {9, 0}, {10,0}, {11,0},
                {12,0}, {13,0}, {0, 0}, {0, 0},
                {0, 0}, {0, 0}, {0, 0}
        };
        this.stateAnimations = anims;

        this.setRanges((short) 50, (short) 100, (short) 400, (short) 200);
        this.setChances(50, 70, 10);
        // AI state 0 matches no movement case in think, so the unit starts out standing.
        this.setAiState((byte) 0);

        if (this.level == 0) {
            this.squad = new Enemy[2];
            for (int i = 0; i < this.squad.length; i++) {
                // Each member comes from character table entry 8; the cast means that entry must
                // be an Enemy.
                Enemy clone = (Enemy) GameDataTables.getInstance().getCharacter((short) 8);
                this.squad[i] = clone;
                // Members start at this unit's position and direction, then are parked in state 11
                // until state 24 places them.
                clone.start(direction, startX, startY, zoneId, areaId);
                this.squad[i].setState((byte) 11);
            }
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.level == 0) {
            // Returning early while invisible is what makes the blinking in states 9, 10 and
            // effect state 2 show.
            if (!this.visible) {
                return;
            }
            int outlineColor = 0;
            // White fill (0xFFFFFF) on a black outline, anchored by 17 = Graphics.HCENTER |
            // Graphics.TOP.
            int fillColor = 16777215;
            int anchor = 17;
            // Text top is half the unit's height plus one font line above y, so the label sits
            // just above the sprite.
            FontUtil.drawOutlinedString(g, this.label, fillColor, outlineColor,
                    x, y - this.height / 2 - FontUtil.lineHeight, anchor);

            y += this.getHeight() / 2;
            // Only a flip value of 4 becomes paint flag 2; every other value paints unflipped.
            int flip = (this.flip == 4) ? 2 : 0;
            this.sheet.getCell(this.sequence, this.frameIndex)
                    .paint(g, x, y, (byte) flip);
        } else {
            super.draw(g, x, y);
        }
    }

    public final void dispose() {
        // Squad members are disposed and dropped along with this unit, so a later draw or update
        // must not touch squad.
        super.dispose();
        if (this.squad != null) {
            for (int i = 0; i < this.squad.length; i++) {
                this.squad[i].dispose();
                this.squad[i] = null;
            }
            this.squad = null;
        }
    }

    /**
     * State 13 lunges forward over its first four frames, then retreats; facing comes after the
     * state change so the lunge goes toward the target.
     */
    public final void strikeRanged() {
        this.enterState((byte) 13);
        this.faceTarget();
    }

    public final void enterState(byte state) {
        // Fills target lazily with the player, so updateState and think can read it after any
        // transition.
        if (this.target == null) {
            this.target = WorldScreen.getInstance().getPlayer();
        }
        super.setState(state);
        // Returning to state 0 always resets aiState and lifts a freeze, such as the ones set on
        // entering state 20 or state 9.
        if (state == 0) {
            this.aiState = 0;
            this.unfreeze();
        }
    }

    public final void updateState(int dt) {
        int roll;
        switch (this.getState()) {
            case 4:
                // Falling (4) waits for landing, then plays the landing state 12, which returns to
                // 0.
                if (!this.airborne) {
                    this.idleTicks = 0;
                    this.enterState((byte) 12);
                }
                break;
            case 5:
                if (this.isAnimationDone()) {
                    // The resume state applies only if it is 7, which launches the unit backward
                    // (speedX -4) into the air; any other resume state is replaced at once by
                    // state 0.
                    this.enterState(this.getResumeState());
                    if (this.getState() == 7) {
                        this.movable = true;
                        this.speedX = -4;
                        this.counter = 0;
                        this.airborne = true;
                    } else {
                        this.enterState((byte) 0);
                    }
                }
                break;
            case 6:
                if (this.isAnimationDone()) {
                    this.enterState((byte) 7);
                }
                break;
            case 7:
                if (!this.airborne) {
                    this.enterState((byte) 8);
                }
                break;
            case 8:
                // Slides to a stop by 2 per call. From 5 it goes 3, 1, then -1 is clamped to 0;
                // from -4 it goes -2, 0, and movable is cleared on the next call through the last
                // branch.
                if (this.speedX > 0) {
                    this.speedX -= 2;
                    if (this.speedX < 0) {
                        this.speedX = 0;
                        this.movable = false;
                    }
                } else if (this.speedX < 0) {
                    this.speedX += 2;
                    if (this.speedX > 0) {
                        this.speedX = 0;
                        this.movable = false;
                    }
                } else {
                    this.movable = false;
                    this.speedX = 0;
                }
                if (this.isAnimationDone()) {
                    this.speedX = 0;
                    this.movable = false;
                    // Health at or below zero leads to the death fade (10); otherwise the unit is
                    // frozen in recovery (9).
                    if (this.getHealth() <= 0L) {
                        this.enterState((byte) 10);
                        this.onDeath();
                    } else {
                        this.enterState((byte) 9);
                        this.freeze();
                    }
                }
                break;
            case 9:
                if (this.isAnimationDone()) {
                    if (this.level == 0) {
                        this.freeze();
                        // Rolls 1-29 strike, 31-59 dash, 61-99 reposition. A roll of 0, 30 or 60
                        // picks nothing, so the unit stays frozen in 9 and rolls again on the next
                        // call.
                        roll = RandomUtil.randomRange(0, 100);
                        if (roll > 0 && roll < 30) {
                            this.strikeRanged();
                        } else if (roll > 30 && roll < 60) {
                            this.chooseAction(0);
                        } else if (roll > 60 && roll < 100) {
                            this.chooseAction(1);
                        }
                    } else {
                        this.enterState((byte) 0);
                    }
                }
                break;
            case 10:
                // blinkTicks toggles visibility every 100 dt; fadeTicks ends the fade after more
                // than 1000. With dt 50 that is a toggle every second call and state 11 on the
                // 21st call.
                this.blinkTicks += dt;
                this.fadeTicks += dt;
                if (this.blinkTicks >= 100) {
                    this.blinkTicks = 0;
                    this.visible = !this.visible;
                }
                if (this.fadeTicks > 1000) {
                    this.visible = false;
                    this.enterState((byte) 11);
                }
                break;
            case 12:
                if (this.isAnimationDone()) {
                    this.enterState((byte) 0);
                }
                break;
            case 13:
                if (this.getFrameIndex() < 4) {
                    this.movable = true;
                    // For frames 0 to 3 the lunge offset shrinks 8, 6, 4, 2, then it stops.
                    this.speedX = (short) (8 - 2 * this.getFrameIndex());
                } else {
                    this.movable = false;
                    this.speedX = 0;
                }
                // A finished lunge goes idle and then retreats.
                if (this.isAnimationDone()) {
                    this.enterState((byte) 0);
                    this.retreat();
                }
                break;
            case 14:
                if (this.isAnimationDone()) {
                    this.enterState((byte) 0);
                    // States 14 to 16 each add one to comboCount and restart comboTimer; state 17
                    // clears the count instead.
                    this.comboTimer = 0;
                    this.comboCount++;
                }
                break;
            case 15:
                if (this.isAnimationDone()) {
                    this.enterState((byte) 0);
                    this.comboTimer = 0;
                    this.comboCount++;
                }
                break;
            case 16:
                if (this.isAnimationDone()) {
                    this.enterState((byte) 0);
                    this.comboTimer = 0;
                    this.comboCount++;
                }
                break;
            case 17:
                if (this.isAnimationDone()) {
                    this.enterState((byte) 0);
                    this.comboTimer = 0;
                    this.comboCount = 0;
                }
                break;
            case 20:
                // For frames 6 to 9 the unit dashes with offset 40 (frame index, as in state 13).
                if (this.getFrameIndex() > 5 && this.getFrameIndex() < 10) {
                    this.movable = true;
                    this.speedX = 40;
                } else {
                    this.movable = false;
                    this.speedX = 0;
                }
                // After the dash, engageTarget either lunges again or retreats.
                if (this.isAnimationDone()) {
                    this.enterState((byte) 0);
                    this.engageTarget();
                }
                break;
            case 21:
                if (this.isAnimationDone()) {
                    Sprite player = WorldScreen.getInstance().getPlayer();
                    // The unit jumps 40 to one side of the player, chosen by the player's
                    // direction (3 or 4); for any other direction it keeps its position.
                    if (player.getDirection() == 3) {
                        this.moveTo((short) (player.getX() + 40), this.getY(), this.getZ());
                    } else if (player.getDirection() == 4) {
                        this.moveTo((short) (player.getX() - 40), this.getY(), this.getZ());
                    }
                    this.faceTarget();
                    // A roll of 0 picks state 22 and any other value picks 23; both end through
                    // engageTarget.
                    if (RandomUtil.randomRange(0, 1) == 0) {
                        this.enterState((byte) 22);
                    } else {
                        this.enterState((byte) 23);
                    }
                }
                break;
            case 22:
                if (this.isAnimationDone()) {
                    this.enterState((byte) 0);
                    this.engageTarget();
                }
                break;
            case 23:
                if (this.isAnimationDone()) {
                    this.enterState((byte) 0);
                    this.engageTarget();
                }
                break;
            case 24:
                if (this.isAnimationDone()) {
                    this.enterState((byte) 25);
                    // Members are placed 40 units to each side of this unit, joined to its
                    // controller and landing (state 12) while it plays 25.
                    for (int i = 0; i < this.squad.length; i++) {
                        if (i == 0) {
                            this.squad[i].moveTo((short) (this.getX() + 40), this.getY(), this.getZ());
                        } else {
                            this.squad[i].moveTo((short) (this.getX() - 40), this.getY(), this.getZ());
                        }
                        this.squad[i].setMapLayer(this.getMapLayer());
                        this.getMapLayer().removeSprite(this.squad[i]);
                        this.getMapLayer().addSprite(this.squad[i]);
                        this.squad[i].reset();
                        // the members drop in (land, state 12): their table has no state 25
                        this.squad[i].setState((byte) 12);
                    }
                }
                break;
            case 25:
                if (this.isAnimationDone()) {
                    this.enterState((byte) 0);
                }
                break;
        }

        // Checked after the switch so that an unplanned fall while idle (0) or in state 1 switches
        // to falling (4), which then waits for landing.
        if (this.airborne && this.counter > 0 &&
                (this.getState() == 0 || this.getState() == 1)) {
            this.enterState((byte) 4);
        }

        // States 10 and 11 keep their own visibility. Short effect state 2 blinks using the same
        // blinkTicks as state 10. Any other case forces the unit visible.
        if (this.getState() == 10 || this.getState() == 11) {
        } else if (this.getShortEffectState() == 2) {
            this.blinkTicks += dt;
            if (this.blinkTicks >= 100) {
                this.blinkTicks = 0;
                this.visible = !this.visible;
            }
        } else {
            this.blinkTicks = 0;
            this.visible = true;
        }
    }

    private boolean chooseAction(int type) {
        int roll;
        // Long effect state 5 replaces the requested action: rolls 1-49 strike, anything else
        // reverses. The unit does not turn, and the result is false.
        if (this.getLongEffectState() == 5) {
            if ((roll = RandomUtil.randomRange(0, 100)) > 0 && roll < 50) {
                this.strikeRanged();
            } else {
                this.reverseIfBlocked();
            }
            return false;
        }
        if (type == 0) {
            this.enterState((byte) 20);
            // The dash (20) freezes the unit; the freeze lifts when updateState returns it to
            // state 0.
            this.freeze();
        }
        if (type == 1) {
            this.enterState((byte) 21);
        }
        if (type == 2) {
            // the squad is called in again only once every member has reached state 11
            boolean allDead = true;
            for (int i = 0; i < this.squad.length; i++) {
                if (this.squad[i].getState() != 11) {
                    allDead = false;
                    break;
                }
            }
            // If any member is not in state 11, type 2 does nothing except turn toward the target,
            // and it still returns true.
            if (allDead) {
                this.enterState((byte) 24);
            }
        }
        this.faceTarget();
        return true;
    }

    public final void think(int dt) {
        int roll;
        // Movement for the current aiState runs on every call before any decision; 0 and unlisted
        // values do nothing.
        switch (this.aiState) {
            case 1:
                this.walkTowardTarget();
                break;
            case 2:
                this.reverseIfBlocked();
                break;
            case 3:
                this.pause();
                break;
            case 4:
                this.patrol();
                break;
        }

        if (this.level == 0) {
            // thinkTimer is only reset here, so level 0 decides at most once per 1000 of
            // accumulated timer.
            if (this.thinkTimer < 1000) {
                return;
            }
            this.thinkTimer = 0;
            // If attackChance were 50: rolls 1-49 strike, 51-59 summon the squad, 61-64 retreat
            // then dash, and 50, 60 and the rest retreat.
            if (this.inAttackRange(this.target)) {
                // The bands are open at both ends, so rolls equal to attackChance or attackChance
                // + 10 fall through to retreat.
                if ((roll = RandomUtil.randomRange(0, 100)) > 0 &&
                        roll < this.attackChance) {
                    this.strikeRanged();
                } else if (roll > this.attackChance &&
                        roll < this.attackChance + 10) {
                    this.chooseAction(2);
                } else if (roll > this.attackChance + 10 &&
                        roll < this.attackChance + 15) {
                    this.retreat();
                    this.chooseAction(0);
                } else {
                    this.retreat();
                }
            } else if (Math.abs(this.target.getX() - this.getX()) <= this.sightRangeX &&
                    Math.abs(this.target.getY() - this.getY()) <= this.attackRangeY) {
                // Sight band: 1-9 dash, 11-29 reposition, 31-49 summon, 51-89 chase; the boundary
                // values and 90 upward stop and face.
                if ((roll = RandomUtil.randomRange(0, 100)) > 0 && roll < 10) {
                    this.chooseAction(0);
                } else if (roll > 10 && roll < 30) {
                    this.chooseAction(1);
                } else if (roll > 30 && roll < 50) {
                    this.chooseAction(2);
                } else if (roll > 50 && roll < 90) {
                    this.startChase();
                } else {
                    this.setAiState((byte) 0);
                    this.faceTarget();
                }
            } else if (Math.abs(this.target.getX() - this.getX()) <= this.chaseRange &&
                    Math.abs(this.target.getY() - this.getY()) <= this.attackRangeY) {
                // The upper bounds include attackChance. If it were 10: 1-9 dash, 11-49
                // reposition, 51-69 summon, 70-99 chase, and 0, 10 and 50 stop and face.
                if ((roll = RandomUtil.randomRange(0, 100)) > 0 && roll < 10) {
                    this.chooseAction(0);
                } else if (roll > 10 && roll < 50) {
                    this.chooseAction(1);
                } else if (roll > 50 && roll < this.attackChance + 60) {
                    this.chooseAction(2);
                } else if (roll > 60 && roll < this.attackChance + 90) {
                    this.startChase();
                } else {
                    this.setAiState((byte) 0);
                    this.faceTarget();
                }
            } else if ((roll = RandomUtil.randomRange(0, 100)) > 0 &&
                    roll < this.fleeChance) {
                this.approach();
            } else {
                this.setAiState((byte) 0);
                this.faceTarget();
            }
        } else if (this.level == 1) {
            // Level 1 has no timer gate, so it rolls on every call. A 4% strike chance in attack
            // range and a 9% chase chance within chaseRange are its only actions; other levels
            // only move per aiState.
            if (this.inAttackRange(this.target)) {
                if ((roll = RandomUtil.randomRange(0, 100)) > 0 && roll < 5) {
                    this.strikeRanged();
                } else {
                    this.faceTarget();
                }
            } else if (Math.abs(this.target.getX() - this.getX()) <= this.chaseRange &&
                    Math.abs(this.target.getY() - this.getY()) <= this.attackRangeY) {
                if ((roll = RandomUtil.randomRange(0, 100)) > 0 && roll < 10) {
                    this.startChase();
                }
            }
        }
    }

    private void engageTarget() {
        // A target in state 5 draws another lunge toward it; otherwise the unit backs off.
        if (this.target.getState() == 5) {
            this.faceTarget();
            this.enterState((byte) 13);
        } else {
            // The roll result is discarded; only the retreat call acts.
            RandomUtil.randomRange(0, 100);
            this.retreat();
        }
    }
}
