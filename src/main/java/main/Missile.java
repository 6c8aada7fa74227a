/*
 * A projectile sprite that checks for hits before each update and switches itself off once it has
 * travelled range pixels horizontally from where it started. With a hero owner it sends type 2
 * events to movable CombatUnits and adds to the hero's combo; with any other owner it sends type 0
 * events to a movable hero.
 */
package main;

import app.entity.Sprite;
import app.event.Event;

public final class Missile extends ShadowSprite
{
    private byte  mode;
    private short range;

    /**
     * The owner is passed to the superclass and stored again; the layer starts at 4, and callers
     * may change it, as createMissile() does.
     */
    public Missile(Combatant owner, boolean looping, short range)
    {
        super(owner, false, looping);
        this.owner = owner;
        this.syncEachFrame = false;
        this.looping = looping;
        this.range = range;
        this.setLayer((byte) 4);
    }

    /**
     * With range 240, a missile started at x 100 switches off once lastX reaches 340 or -140.
     */
    public final boolean update(int delta)
    {
        this.detectHits();
        boolean updated = super.update(delta);
        if (Math.abs(this.lastX - this.startX) >= this.range)
        {
            this.deactivate();
        }
        return updated;
    }

    /**
     * Mode 0 plays once; every other mode loops.
     */
    public final void setMode(byte mode)
    {
        this.mode = mode;
        if (this.mode == 0)
        {
            this.play(mode, false);
        } else
        {
            this.play(mode, true);
        }
    }

    /**
     * attackType 1 adds a screen shake, but both branches of each case send the same event with
     * the owner as source.
     */
    public final void onHit(Sprite source, int attackType)
    {
        if (this.owner instanceof Hero)
        {
            if (source instanceof CombatUnit)
            {
                if (((CombatUnit) source).canMove())
                {
                    Event ev;
                    if (attackType == 1)
                    {
                        GameCanvas.getInstance().context.shake(0, 1);
                        ev = new Event((short) 2, this.owner);
                    } else
                    {
                        ev = new Event((short) 2, this.owner);
                    }
                    source.handleEvent(ev);
                    if (this.owner instanceof Hero)
                    {
                        ((Hero) this.owner).incrementCombo();
                    }
                }
            }
        } else if (source instanceof Hero && ((Hero) source).canMove())
        {
            Event ev;
            if (attackType == 1)
            {
                GameCanvas.getInstance().context.shake(0, 1);
                ev = new Event((short) 0, this.owner);
            } else
            {
                ev = new Event((short) 0, this.owner);
            }
            source.handleEvent(ev);
        }
    }
}
