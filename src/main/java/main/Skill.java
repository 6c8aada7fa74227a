/*
 * Holds one castable skill: its mana cost, cooldown, animation state and an optional effect with
 * value and target. accepts runs tryCast, which checks the caster's state, the cooldown and the
 * mana, then charges the mana, applies damage through the combatant, switches its animation and
 * restarts the cooldown. reduceCooldown counts the cooldown back down to zero. setLevel passes the
 * skill to GameDataTables and sets the tier that getEffectCount reads. Icons are shared by all
 * skills and loaded on the first construction.
 */
package main;

import game.data.GameDataTables;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Skill
	implements Renderable
{
	short skillId;
	private short manaCost;
	short effectTarget;
	private short cooldownTime;
	private byte animation;
	private byte effectId;
	private short effectValue;
	private long cooldownRemaining;
	boolean activated;
	int level;
	int tier = 0;
	/**
	 * Five images shared by every Skill, indexed by skillId in render, so ids drawn must be 0 to
	 * 4; if loading throws, entries not yet loaded stay null.
	 */
	private static Image[] icons;
	
	public Skill()
	{
	}
	
	public Skill(short skillId, short mana, short target, short cooldown, short data, short effectId, short effectValue) {
		this.skillId = skillId;
		manaCost = mana;
		effectTarget = target;
		cooldownTime = cooldown;
		animation = (byte)data;
		this.effectId = (byte)effectId;
		this.effectValue = effectValue;
		cooldownRemaining = 0L;
		activated = false;
		// Besides resetting the level, this hands the skill to GameDataTables for level 0 and sets
		// the tier for skills 2 to 4.
		setLevel(0);
		if (icons == null) {
			try {
				icons = new Image[5];
				for (int i = 0; i < icons.length; i++) {
					icons[i] = Image.createImage("/GameUIRes/skill/skillIcon" + i + ".png");
				}
			} catch (IOException e) {
				
			} 
		} 
	}
	
	public final short getId() {
		return skillId;
	}
	
	/**
	 * A stopped cooldown stays at zero; a running one is clamped, so 300 left minus 500 gives 0,
	 * not -200.
	 */
	public final void reduceCooldown(int reduction) {
		if (cooldownRemaining > 0L) {
			cooldownRemaining -= reduction;
			cooldownRemaining = Math.max(0L, cooldownRemaining);
		} 
	}
	
	private boolean tryCast(Combatant who) {
		// While silenced only skill 2 can be cast.
		if (who.getLongEffectState() == 5 && skillId != 2) {
			return false;
		} 
		// Checks run in order: silence, then cooldown, then mana; nothing is charged unless all
		// pass.
		if (cooldownRemaining > 0L) {
			return false;
		} 
		if (who.getMana() >= manaCost) {
			who.setMana((short)(who.getMana() - manaCost));
			who.calcDamageFrom(this);
			who.setState(animation);
			cooldownRemaining = cooldownTime;
			// A negative effectId means the skill adds no effect.
			if (effectId >= 0) {
				who.addEffectOfType(effectId, effectValue, 0, effectTarget);
			} 
			return true;
		} 
		return false;
	}
	
	/**
	 * Applies damage and animation only, without charging mana, starting the cooldown or adding
	 * the effect.
	 */
	public final void castOn(Combatant combatant)
	{
		combatant.calcDamageFrom(this);
		combatant.setState(animation);
	}
	
	public final long getCooldownRemaining() {
		return cooldownRemaining;
	}
	
	public final void setCooldownRemaining(long remaining) {
		cooldownRemaining = remaining;
	}
	
	public final void activate() {
		activated = true;
		setLevel(0);
	}
	
	public final void setLevel(int level)
	{
		this.level = level;
		GameDataTables.getInstance().applySkillLevel(this, (short)level);
		// Ids 2, 3 and 4 get tiers 3, 1 and 5 at level 0 and 6, 2 and 10 above it; other ids, and
		// negative levels, keep the previous tier.
		if (this.level == 0) {
			if (skillId == 2) {
				tier = 3;
			} else if (skillId == 3) {
				tier = 1;
			} else if (skillId == 4) {
				tier = 5;
			} 
		} else if (this.level > 0) {
			if (skillId == 2) {
				tier = 6;
			} else if (skillId == 3) {
				tier = 2;
			} else if (skillId == 4) {
				tier = 10;
			} 
		} 
	}
	
	/**
	 * Skill 2 gives tier times two plus two, e.g. tier 3 gives 8 and tier 6 gives 14; skill 4
	 * gives the tier itself; all others give 1.
	 */
	public final int getEffectCount() {
		int n = 1;
		if (skillId == 2) {
			n = (tier << 1) + 2;
		} else if (skillId == 3) {
			n = 1;
		} else if (skillId == 4) {
			n = tier;
		} 
		return n;
	}
	
	public final void setStats(short mana, short target, short magnitude, short cooldown) {
		manaCost = mana;
		effectTarget = target;
		effectValue = magnitude;
		cooldownTime = cooldown;
	}
	
	public final int getCooldownTime() {
		return cooldownTime;
	}
	
	/**
	 * A true result means mana, cooldown, animation and effect have already been applied.
	 */
	public final boolean accepts(Combatant who) {
		return tryCast(who);
	}
	
	public final void render(Graphics g, int x, int y)
	{
		// Anchor 20 is TOP plus LEFT in MIDP Graphics, so x and y are the icon's top-left corner.
		g.drawImage(icons[skillId], x, y, 20);
	}
}
