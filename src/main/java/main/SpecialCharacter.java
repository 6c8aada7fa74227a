/*
 * Declares a plain enemy unit that adds nothing of its own: it only forwards every stat, its drop
 * list and its unused byte to CombatUnit.
 */
package main;

/**
 * Character kind 12 (id 34): the minion a BossEnemy summons, an ordinary enemy unit.
 */
public final class SpecialCharacter extends CombatUnit {

    public SpecialCharacter(short id, String name, String desc, long hp, short mana, short attack, short defense, short agility, short speed, byte level, byte sheetId, byte sheetVariant, short walkSpeed, long exp, byte effectType, short effectChance, byte unused, short money, short[] dropItems, short[] dropWeights) {
        // Forwards the unused byte along with every other argument, in the same order.
        super(id, name, desc, hp, mana, attack, defense, agility, speed, level, sheetId, sheetVariant, walkSpeed, exp, effectType, effectChance, unused, money, dropItems, dropWeights);
    }
}
