/*
 * Shared enemy behaviour on top of `CombatUnit`: drawing, the per-tick driver and the reaction to
 * hits. `tick` gates everything on the world's hit-stop and freeze, feeds time into `thinkTimer`
 * and calls the subclass's `think` only in the four idle or moving states. `handleEvent` turns an
 * event from a `Combatant` into damage, knock-back, screen shake and hit-stop, chosen by event
 * type and by the attacker's current state.
 */
package main;

import javax.microedition.lcdui.Graphics;

import app.event.Event;
import app.merchant.WorldScreen;
import app.ui.FontUtil;

public class Enemy extends CombatUnit {
    
    public Enemy(final short id, final String name, final String desc, final long hp, final short mana, final short attack, final short defense, final short agility, final short speed, final byte level, final byte sheetId, final byte sheetVariant, final short walkSpeed, final long exp, final byte effectType, final short effectChance, final byte unused, final short money, final short[] dropItems, final short[] dropWeights) {
        super(id, name, desc, hp, mana, attack, defense, agility, speed, level, sheetId, sheetVariant, walkSpeed, exp, effectType, effectChance, unused, money, dropItems, dropWeights);
    }
    
    /**
     * Level-0 enemies get a simple path: a name label and a single sprite cell. Every other level
     * uses the base drawing.
     */
    @Override
    public void draw(final Graphics g, int dx, int dy) {
        if (super.level == 0) {
            if (!super.visible) {
                return;
            }
            // The label is white with a black outline, drawn two text lines above the sprite's top
            // half; MIDP anchor 17 is HCENTER | TOP.
            FontUtil.drawOutlinedString(g, super.label, 16777215, 0, dx, dy - this.height / 2 - (FontUtil.lineHeight << 1), 17);
            dy += this.getHeight() / 2;
            byte op = 0;
            // Facing direction 3 draws the cell with transform 2 instead of unmirrored.
            if (super.flip == 3) {
                op = 2;
            }
            sheet.getCell(super.sequence, super.frameIndex).paint(g, dx, dy, op);
            return;
        }
        super.draw(g, dx, dy);
    }
    
    @Override
    public final void tick(int delta) {
        // While hit-stop is counting down or the world is frozen, enemies neither think nor move
        // their missiles, so hits read as a pause.
        if (WorldScreen.getInstance().getHitStop() > 0 || WorldScreen.getInstance().isWorldFrozen()) {
            return;
        }
        if (super.target == null) {
            super.target = GameCanvas.getInstance().context.getPlayer();
        }
        super.thinkTimer += delta;
        // Thinking runs only in states 0 to 3; in attack, hit and death states the state machine
        // alone moves the enemy.
        switch (this.getState()) {
            case 0:
            case 1:
            case 2:
            case 3: {
                this.think(delta);
                break;
            }
        }
        this.updateMissile(delta);
    }
    
    @Override
    public final void handleEvent(final Event e) {
        // The event source must be a `Combatant`; the cast fails for anything else.
        final Combatant src = (Combatant)e.getSource();
        // Type 0 only plays a reaction for attacker states 13 and 14 and turns to the attacker's
        // facing. It rolls no damage and returns early.
        if (e.getType() == 0) {
            switch (src.getState()) {
                case 13: {
                    this.setBodyFrame(3);
                    this.spawnEffect();
                    this.takeHit(src, -1);
                    this.setHitStop(80);
                    break;
                }
                case 14: {
                    this.setBodyFrame(0);
                    this.spawnEffect();
                    this.takeHit(src, -1);
                    this.setHitStop(50);
                    break;
                }
            }
            super.bodyAnim.setDirection(src.getFlip());
            super.shadowAnim.setDirection(src.getFlip());
            return;
        }
        int dmg = src.getLastDamage(); // as in CombatUnit
        // Damage varies by up to a tenth either way: 100 becomes somewhere from 90 to 110.
        dmg += util.RandomUtil.randomBetween(-(dmg / 10), dmg / 10);
        final int rnd = util.RandomUtil.randomBetween(0, 1000);
        int shake = 1;
        // Critical chance is roughly (100 + speed) in 1000; a critical adds agility per mille, so 200
        // with agility 500 deals 300.
        if (rnd > 0 && rnd < 100 + src.getSpeed()) {
            shake = 4;
            this.takeDamage((byte)2, dmg + dmg * src.getAgility() / 1000, src);
        }
        else {
            this.takeDamage((byte)0, dmg, src);
        }
        // Unless the enemy hurt itself, it turns toward the attacker: direction 3 when the
        // attacker is to its left, 4 otherwise.
        if (src != this) {
            if (src.getX() < this.getX()) {
                this.setDirection((byte)3);
            }
            else {
                this.setDirection((byte)4);
            }
        }
        if (e.getType() == 1) {
            switch (src.getState()) {
                case 13: {
                    this.takeHit(src, -1);
                    // Screen shake scales with `shake`, which is 1 normally and 4 on a critical;
                    // the heavier hits shift it, so `shake << 2` on a critical gives 16.
                    GameCanvas.getInstance().context.shake(shake, 0);
                    break;
                }
                case 14: {
                    this.takeHit(src, -1);
                    GameCanvas.getInstance().context.shake(shake, 0);
                    break;
                }
                case 15: {
                    this.setBodyFrame(0);
                    this.spawnEffect();
                    this.knockBack(-1, -16, (byte)7);
                    GameCanvas.getInstance().context.shake(0, shake);
                    this.setHitStop(50);
                    break;
                }
                case 16: {
                    super.shadowAnim.activate(0);
                    this.setBodyFrame(0);
                    this.spawnEffect();
                    // The same attacker state knocks back a grounded attacker's target, but uses
                    // `takeHit` with -6 when the attacker is airborne.
                    if (!src.airborne) {
                        this.knockBack(-2, -8, (byte)6);
                    } else {
                        this.takeHit(src, -6);
                    }
                    GameCanvas.getInstance().context.shake(0, shake << 1);
                    this.setHitStop(80);
                    break;
                }
                case 17: {
                    super.shadowAnim.activate(0);
                    this.setBodyFrame(1);
                    this.spawnEffect();
                    this.knockBack(-4, -8, (byte)6);
                    GameCanvas.getInstance().context.shake(0, shake << 2);
                    this.setHitStop(120);
                    break;
                }
                case 22: {
                    super.shadowAnim.activate(0);
                    this.setBodyFrame(2);
                    this.spawnEffect();
                    this.knockBack(0, -9, (byte)6);
                    GameCanvas.getInstance().context.shake(0, shake << 2);
                    this.setHitStop(150);
                    break;
                }
                case 23: {
                    super.shadowAnim.activate(0);
                    this.setBodyFrame(2);
                    this.spawnEffect();
                    this.knockBack(0, -4, (byte)5);
                    GameCanvas.getInstance().context.shake(0, shake << 2);
                    break;
                }
                case 29: {
                    super.shadowAnim.activate(0);
                    this.setBodyFrame(2);
                    this.spawnEffect();
                    this.knockBack(0, -8, (byte)6);
                    GameCanvas.getInstance().context.shake(0, shake);
                    break;
                }
            }
        }
        else if (e.getType() == 5) {
            switch (src.getState()) {
                case 23: {
                    super.shadowAnim.activate(0);
                    this.setBodyFrame(2);
                    this.spawnEffect();
                    this.knockBack(-14, -6, (byte)6);
                    GameCanvas.getInstance().context.shake(0, shake << 2);
                    this.setHitStop(100);
                    break;
                }
            }
        }
        else if (e.getType() == 2) {
            this.knockBack(-4, -16, (byte)6);
            super.shadowAnim.activate(0);
            this.setBodyFrame(2);
            this.spawnEffect();
            // Type 2 also adds effect type 2 for 500, which the blink logic reads through the
            // short effect state.
            this.addEffectOfType((byte)2, 500, 0, 0);
            GameCanvas.getInstance().context.shake(0, 1);
            this.setHitStop(70);
        }
        // After the reaction, the body and shadow animations take the attacker's facing. For type
        // 1 from attacker state 29, that facing is then overwritten with a random direction of 3
        // or 4.
        super.bodyAnim.setDirection(src.getFlip());
        super.shadowAnim.setDirection(src.getFlip());
        if (e.getType() == 1) {
            switch (src.getState()) {
                case 29: {
                    final byte newDir = (byte)util.RandomUtil.randomBetween(3, 4);
                    super.bodyAnim.setDirection(newDir);
                    super.shadowAnim.setDirection(newDir);
                    break;
                }
            }
        }
    }
    
    /**
     * Ends an airborne or held phase and always returns false. It clears airborne, idle and
     * counter for every kind; only kinds other than 7 also lose horizontal speed and movability,
     * so kind 7 keeps sliding.
     */
    public boolean tryRelease() {
        if (super.kind != 7) {
            this.airborne = false;
            super.idleTicks = 0;
            super.counter = 0;
            super.movable = false;
            super.speedX = 0;
            return false;
        }
        this.airborne = false;
        super.idleTicks = 0;
        super.counter = 0;
        return false;
    }
}
