package main;

/**
 * Character kind 5: a non-fighting character that stands in the world and takes no action.
 */
public final class NpcCharacter extends Combatant {

    public NpcCharacter(short id, String name, String desc, long hp, short mana, short attack, short defense, short agility, short speed, byte level, byte sheetId, byte sheetVariant, short walkSpeed, long exp, byte effectType, short effectChance, byte unused, short money, short[] dropItems, short[] dropWeights) {
        // The unused byte is accepted but not passed on, since Combatant's constructor takes no
        // such argument.
        super(id, name, desc, hp, mana, attack, defense, agility, speed, level, sheetId, sheetVariant, walkSpeed, exp, effectType, effectChance, money, dropItems, dropWeights);
    }

    /**
     * Empty, so this character never moves or acts from frame to frame.
     */
    public void tick(int dt) {
    }
}
