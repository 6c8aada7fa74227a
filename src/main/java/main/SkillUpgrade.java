/*
 * Models one node of a hero's upgrade tree, with a type, a level capped by maxLevel, a grid place
 * (tier as row, baseValue as column) and indices of prerequisite nodes. canUpgrade and
 * hasPrerequisites test whether the linked nodes are maxed and whether the player's total item
 * count meets the tier's requirement. levelUp raises the level and has the player rebuild its
 * stats. applyEffect turns the type and level into either a percentage stat boost or the unlocking
 * or levelling of one of the player's skills. toString builds caret-separated display text from
 * GameDataTables values, and only the level is saved and loaded.
 */
package main;

import game.data.GameDataTables;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SkillUpgrade
{
	/**
	 * Must be set through setPlayer before any method that reads the player or its skills is
	 * called.
	 */
	private main.Hero player;
	private short skillType;
	private java.lang.String name;
	private int level;
	private int maxLevel;
	/**
	 * A 1-based row; levelRequirements is read at tier minus 1, so tier must be 1 to 8.
	 */
	private int tier;
	private int baseValue;
	private int[] linkedSkills;
	private java.lang.String description;
	/**
	 * Minimum total of the player's item counts per tier, e.g. a tier 3 node needs at least 13.
	 */
	private static int[] levelRequirements = {0, 6, 13, 18, 23, 30, 50, 60};
	/**
	 * getTypeIndex returns a type's position in this array, e.g. type 4 gives 2 and type 5 gives
	 * -1.
	 */
	private static int[] upgradeTypes = {0, 9, 4, 2, 7};
	
	public SkillUpgrade()
	{
	}
	
	public SkillUpgrade(short type, java.lang.String name, int tier, int value, int maxLevel, int[] linked, java.lang.String description) {
		this.skillType = type;
		this.name = name;
		this.tier = tier;
		this.baseValue = value;
		this.level = 0;
		this.maxLevel = maxLevel;
		linkedSkills = linked;
		this.description = description;
	}
	
	public final void setPlayer(main.Hero player) {
		this.player = player;
	}
	
	public final void applyEffect() {
		// Stat upgrades scale by the whole level at once; the others are applied once per level.
		switch (skillType) {
		case 1:
			// Applied once for the whole level with truncating integer maths, e.g. saved max mana
			// 200 at level 3 gives 200 + 200*5*3/100 = 230.
			player.setSavedMaxMana((short)(player.getSavedMaxMana() + (player.getSavedMaxMana() * 5 * level / 100)));
			return;
		case 5:
			player.setSavedSpeed((short)(player.getSavedSpeed() + (player.getSavedSpeed() * 5 * level / 100)));
			return;
		case 6:
			// Health is computed in long, so the product does not overflow int.
			player.setSavedHealth(player.getSavedHealth() + (player.getSavedHealth() * 5L * level / 100L));
			return;
		case 13:
			player.setSavedAgility((short)(player.getSavedAgility() + (player.getSavedAgility() * 5 * level / 100)));
			return;
		case 14:
			player.setSavedAttack((short)(player.getSavedAttack() + (player.getSavedAttack() * 5 * level / 100)));
			return;
		default:
			// Other types run once per level: unlock types call activate repeatedly, which resets
			// that skill to level 0, while level types add one skill level per pass, so level 2 of
			// type 3 raises skill 0 by two.
			for (int i = 0; i < level; i++) {
				switch (skillType) {
				case 0:
					player.getSkill(0).activate();
					break;
				case 1:
					player.setSavedMaxMana((short)(player.getSavedMaxMana() + (player.getSavedMaxMana() * 5 / 100)));
					break;
				case 2:
					player.getSkill(3).activate();
					break;
				case 3:
					player.getSkill(0).setLevel(player.getSkill(0).level + 1);
					break;
				case 4:
					player.getSkill(2).activate();
					break;
				case 5:
					player.setSavedSpeed(
							(short)(player.getSavedSpeed() + (player.getSavedSpeed() * 5 / 100)));
					break;
				case 6:
					player.setSavedHealth(player.getSavedHealth() + (player.getSavedHealth() * 5L / 100L));
					break;
				case 7:
					player.getSkill(4).activate();
					break;
				case 8:
					player.getSkill(0).setLevel(player.getSkill(0).level + 1);
					break;
				case 9:
					player.getSkill(1).activate();
					break;
				case 10:
					player.getSkill(3).setLevel(player.getSkill(3).level + 1);
					break;
				case 11:
					player.getSkill(1).setLevel(player.getSkill(1).level + 1);
					break;
				case 12:
					player.getSkill(2).setLevel(player.getSkill(2).level + 1);
					break;
				case 13:
					player.setSavedAgility(
							(short)(player.getSavedAgility() + (player.getSavedAgility() * 5 / 100)));
					break;
				case 14:
					player.setSavedAttack((short)(player.getAttack() + (player.getAttack() * 5 / 100)));
					break;
				case 15:
					player.getSkill(1).setLevel(player.getSkill(1).level + 1);
					break;
				case 16:
					player.getSkill(4).setLevel(player.getSkill(4).level + 1);
					break;
				case 17:
					player.getSkill(2).setLevel(player.getSkill(2).level + 1);
					break;
				case 18:
					player.getSkill(3).setLevel(player.getSkill(3).level + 1);
					break;
				case 19:
					player.getSkill(4).setLevel(player.getSkill(4).level + 1);
					break;
				}
			} 
			break;
		} 
	}
	
	public final void clearReferences()
	{
		linkedSkills = null;
		name = null;
	}
	
	public final int getColumn() {
		return baseValue;
	}
	
	public final int getRow() {
		return tier;
	}
	
	public final int[] getLinkedSkills() {
		return linkedSkills;
	}
	
	public final int getLevel() {
		return level;
	}
	
	/**
	 * False when this node is at maxLevel, when any linked node is below its own maxLevel, or when
	 * the item total is under the tier requirement.
	 */
	public final boolean canUpgrade() {
		boolean ableToUpgrade = true;
		if (level >= maxLevel) {
			ableToUpgrade = false;
		}
		int i;
		for (i = 0; i < linkedSkills.length; i++) {
			// -1 marks an empty prerequisite slot.
			if (linkedSkills[i] == -1) {
				continue;
			}
			// getItem returns another SkillUpgrade, since its private level and maxLevel are read
			// here.
			if (player.getItem(linkedSkills[i]).level < player.getItem(linkedSkills[i]).maxLevel) {
				ableToUpgrade = false;
				break;
			} 
		} 
		if (player.sumItemCounts() < levelRequirements[tier - 1]) {
			ableToUpgrade = false;
		}
		return ableToUpgrade;
	}
	
	/**
	 * Same tests as canUpgrade except that this node's own maxLevel is ignored.
	 */
	public final boolean hasPrerequisites() {
		boolean hasReq = true;
		int i;
		for (i = 0; i < linkedSkills.length; i++) {
			if (linkedSkills[i] == -1) {
				continue;
			}
			if (player.getItem(linkedSkills[i]).level < player.getItem(linkedSkills[i]).maxLevel) {
				hasReq = false;
				break;
			} 
		} 
		if (player.sumItemCounts() < levelRequirements[tier - 1]) {
			hasReq = false;
		}
		return hasReq;
	}
	
	/**
	 * Has no bound of its own; the player then rebuilds its stats through restoreStats.
	 */
	public final void levelUp() {
		level++;
		player.restoreStats();
	}
	
	public final int getTypeIndex() {
		int result = -1;
		for (int i = 0; i < upgradeTypes.length; i++) {
			if (skillType == upgradeTypes[i]) {
				result = i;
				break;
			} 
		} 
		return result;
	}
	
	/**
	 * Sections are joined with '^': name, description, the current level, and the next level only
	 * while level + 1 is at most maxLevel.
	 */
	public final java.lang.String toString()
	{
		java.lang.String text = "";
		text = "" + name + "^";
		text = "" + text + description + "^";
		text = "" + text + "当前等级^";
		text = "" + text + describeLevel(this.level, false) + "^";
		if (this.level + 1 <= maxLevel) {
			text = "" + text + "下一等级^";
			text = "" + text + describeLevel(this.level + 1, true) + "^";
		} 
		return text;
	}
	
	/**
	 * The level argument only picks locked versus unlocked text and the one-or-two prefixes; the
	 * numbers shown use the skill's current level, plus one when description is true.
	 */
	private java.lang.String describeLevel(int level, boolean description) {
		java.lang.String text = "";
		switch (skillType) {
			case 0:
				if (level == 0) {
					text = "" + text + "未开启";
					break;
				}
				text = "" + text + "开启^";
				// Unlock types always show the skill's current values, even in the next-level
				// section.
				text = "" + text + describeSpeedEffect(false);
				break;
			case 1:
			case 5:
			case 6:
			case 13:
			case 14:
				// Percentages follow the current upgrade level, not the requested one.
				if (!description) {
					text = "" + text + "增加基础值的" + (this.level * 5) + "%";
				} else {
					text = "" + text + "增加基础值的" + ((this.level + 1) * 5) + "%";
				} 
				break;
			case 2:
			case 4:
			case 7:
				{
					if (level == 0) {
						text = "" + text + "未开启";
						break;
					}
					text = "" + text + "开启^";
					// Types 2, 4 and 7 map to skills 3, 2 and 4, the same ones applyEffect
					// activates.
					int skillIndex = 0;
					if (skillType == 2) {
						skillIndex = 3;
					} else if (skillType == 4) {
						skillIndex = 2;
					} else if (skillType == 7) {
						skillIndex = 4;
					} 
					text = "" + text + describeDamageEffect(skillIndex, false);
					break;
				}
			case 3:
			case 8:
				text = "" + text + describeSpeedEffect(description);
				break;
			case 9:
				if (level == 0) {
					text = "" + text + "未开启";
					break;
				} 
				text = "" + text + "开启^";
				text = "" + text + describeRoarEffect(false);
				break;
			case 10:
				{
					java.lang.String prefix = "";
					if (level == 0) {
						prefix = "召唤一把剑";
					} else {
						prefix = "召唤两把剑";
					} 
					text = "" + text + prefix;
					text = "" + text + describeDamageEffect(3, description);
					break;
				}
			case 11:
			case 15:
				text = "" + text + describeRoarEffect(description);
				break;
			case 12:
				{
					java.lang.String prefix = "";
					if (level == 0) {
						prefix = "一倍旋转时间";
					} else {
						prefix = "两倍旋转时间";
					} 
					text = "" + text + prefix;
					text = "" + text + describeDamageEffect(2, description);
					break;
				}
			case 16:
				{
					java.lang.String prefix = "";
					if (level == 0) {
						prefix = "一倍乱斩时间";
					} else {
						prefix = "两倍乱斩时间";
					} 
					text = "" + text + prefix;
					text = "" + text + describeDamageEffect(4, description);
					break;
				}
			case 17:
				text = "" + text + describeDamageEffect(2, description);
				break;
			case 18:
				text = "" + text + describeDamageEffect(3, description);
				break;
			case 19:
				text = "" + text + describeDamageEffect(4, description);
				break;
			default:
				break;
		}
		return text;
	}
	
	private java.lang.String describeSpeedEffect(boolean description)
	{
		java.lang.String text = "";
		int skillIndex = 0;
		Skill skill = player.getSkill(0);
		Object item = null;
		int effLevel = skill.level;
		if (description) {
			effLevel++;
		} 
		// Table rows are 1 mana, 2 effect amount, 3 duration and 4 cooldown in milliseconds, shown
		// as seconds with one decimal, e.g. 2500 gives 2.5.
		text = "" + text + "疾行时移动速度" + lookupValue(skillIndex, effLevel, 2) + "，持续时间" + (lookupValue(skillIndex, effLevel, 3) / 1000) + "." + ((lookupValue(skillIndex, effLevel, 3) % 1000) / 100) + "秒，冷却时间" + (lookupValue(skillIndex, effLevel, 4) / 1000) + "." + ((lookupValue(skillIndex, effLevel, 4) % 1000) / 100) + "，" + "消耗法力值" + lookupValue(skillIndex, effLevel, 1);
		return text;
	}
	
	private java.lang.String describeRoarEffect(boolean description)
	{
		java.lang.String text = "";
		int skillIndex = 1;
		Skill skill = player.getSkill(skillIndex);
		Object item = null;
		int effLevel = skill.level;
		if (description) {
			effLevel++;
		} 
		text = "" + text + "怒吼效果" + lookupValue(skillIndex, effLevel, 2) + "%，持续时间" + (lookupValue(skillIndex, effLevel, 3) / 1000) + "." + ((lookupValue(skillIndex, effLevel, 3) % 1000) / 100) + "秒，冷却时间" + (lookupValue(skillIndex, effLevel, 4) / 1000) + "." + ((lookupValue(skillIndex, effLevel, 4) % 1000) / 100) + "，" + "消耗法力值" + lookupValue(skillIndex, effLevel, 1);
		return text;
	}
	
	private java.lang.String describeDamageEffect(int skillIndex, boolean description)
	{
		java.lang.String text = "";
		Skill skill = player.getSkill(skillIndex);
		Object item = null;
		int effLevel = skill.level;
		if (description) {
			effLevel++;
		} 
		// Damage comes from the player for the chosen skill and level, not from the table.
		text = "" + text + "伤害" + player.calcDamage(skillIndex, effLevel) + "，冷却时间" + (lookupValue(skillIndex, effLevel, 4) / 1000) + "." + ((lookupValue(skillIndex, effLevel, 4) % 1000) / 100) + "，消耗法力值" + lookupValue(skillIndex, effLevel, 1);
		return text;
	}
	
	public final java.lang.String getName()
	{
		return name;
	}
	
	/**
	 * Reads one table row for a skill and level; the row meanings are as used in the describe
	 * methods.
	 */
	private static int lookupValue(int skillIndex, int effLevel, int row) {
		return GameDataTables.getInstance().getSkillLevel(skillIndex, effLevel, row);
	}
	
	/**
	 * The level is stored as one byte, and a failed write is ignored.
	 */
	public final void save(DataOutputStream stream)
	{
		try {
			stream.writeByte(this.level);
		} catch (IOException ex) {
			
		} 
	}
	
	public final void load(DataInputStream stream)
	{
		try {
			// readByte is signed, so only levels 0 to 127 read back unchanged; on failure the
			// level is left as it was.
			this.level = stream.readByte();
		} catch (IOException ex) {
			
		} 
	}
}
