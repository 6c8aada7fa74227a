/*
 * Runs a fixed trap that waits through an initial delay, then fires every interval milliseconds by
 * moving from idle state 0 to state 1, and returns to idle once that animation ends. Overlap tests
 * reach affectTarget only for sprites whose vertical center is at most 10 below the trap's. A hero
 * that can move gets the configured effect, scaled as a percentage of the player's max health,
 * plus effect 2 for 1000 ms, and is sent event 0. The sprite sheet is acquired from Effects in
 * initialize and released in dispose.
 */
package main;

import javax.microedition.lcdui.Graphics;
import app.ui.BattleScreen;
import app.merchant.WorldScreen;

public final class Trap
	extends app.entity.Target
{
	/**
	 * Start-up delay in milliseconds, used up before the interval timer begins.
	 */
	private int cooldownLeft = 0;
	private int interval = 0;
	private int damage = 0;
	private byte effectType = 0;
	private int duration = 0;
	private int cooldown = 0;
	private int power = 0;
	/**
	 * Milliseconds since the last firing, counted only once the delay is spent.
	 */
	private int elapsed = 0;
	private byte spriteId, spriteGroup;

	public Trap(int cooldownLeft, int interval, int attackPower, byte effectType, int duration, int cooldown, int power, byte spriteId, byte spriteGroup) {
		super((byte)0, true, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0);
		
		this.cooldownLeft = cooldownLeft;
		this.interval = interval;
		this.damage = attackPower;
		this.effectType = effectType;
		this.duration = duration;
		this.cooldown = cooldown;
		this.power = power;
		this.spriteId = spriteId;
		this.spriteGroup = spriteGroup;
	}

	public final void initialize(byte orientation, short x, short y, short width, short height) {
		this.flip = orientation;
		setActive(true);
		// Keeps the current depth and thickness; only x and y, width and height change.
		setPosition(x, y, depth);
		setSize(width, height, thickness);
		solid = false;
		hidden = false;
		setSheet(Effects.acquire(spriteId, spriteGroup));
		setMode((short)spriteId);
		hidden = false;
		done = false;
		setLayer((byte)1);
	}

	public final void handleEvent(app.event.Event event) {}

	public final void draw(Graphics g, int screenX, int screenY) {
		int halfHeight = getHeight() / 2;
		// Drawn half the trap's height lower than the given point.
		sheet.getCell(sequence, frameIndex).paint(g, screenX, screenY + halfHeight, (byte)0);
	}

	public final void dispose() {
		super.dispose();
		Effects.release(spriteId, spriteGroup);
	}

	public final void testOverlap(app.entity.Sprite other, short minX, short minY, short maxX, short maxY, int tickCount) {
		if (BattleScreen.rectsOverlap(other.getLeft(), other.getTop(), other.getWidth(), other.getHeight(), minX, minY, maxX, maxY)) {
			// Skips sprites whose vertical center lies more than 10 below the trap's center.
			if (other.getPosY() + other.getHeight() / 2 > getPosY() + getHeight() / 2 + 10) {
				return;
			}
			affectTarget(other, tickCount);
		}
	}

	public final void affectTarget(app.entity.Sprite other, int tickCount) {
		if (other instanceof Hero) {
			Hero hero = (Hero)other;
			Combatant target = hero;
			if (hero.canMove()) {
				// Power is a percentage of the player's max health, e.g. power 20 with max health
				// 500 gives 100.
				target.addEffectOfType(effectType, duration, cooldown, (short)(power * WorldScreen.getInstance().getPlayer().getMaxHealth() / 100L));
				target.addEffectOfType((byte)2, 1000, 0, 0);
				other.handleEvent(new app.event.Event((short)0, this));
			}
		}
	}

	public final boolean update(int deltaTime) {
		super.update(deltaTime);
		detectHits();
		int dt = deltaTime;
		Trap trap = this;

		switch (kind) {
			case 0:
				// The tick that finishes the delay does not also advance elapsed.
				if (trap.cooldownLeft > 0) {
					trap.cooldownLeft -= dt;
					if (trap.cooldownLeft <= 0) {
						trap.cooldownLeft = 0;
					}
					break;
				}
				trap.elapsed += dt;
				// elapsed resets to zero rather than carrying the remainder, so firings drift
				// slightly later than exact multiples of interval.
				if (trap.elapsed >= trap.interval) {
					trap.elapsed = 0;
					trap.setState((byte)1);
				}
				break;
			case 1:
				if (trap.isAnimationDone()) {
					trap.setState((byte)0);
				}
				break;
			default:
				break;
		}
		return false;
	}

	public final short getHitDamage() {
		// Damage is a percentage of the player's max health, truncated to short.
		return (short)(damage * WorldScreen.getInstance().getPlayer().getMaxHealth() / 100L);
	}

	private void setState(byte newState) {
		kind = newState;
		// The idle state loops; the triggered state plays once.
		if (kind == 0) {
			play(kind, true);
			return;
		}
		play(kind, false);
	}
}
