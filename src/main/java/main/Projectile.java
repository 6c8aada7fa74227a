package main;

import app.entity.Item;
import game.data.GameDataTables;

/**
 * An NPC standing on the map: passable; touching it arms the hero's talk (Hero.setPendingAction), and
 * the next attack tap talks to it through applyTo. The creator gives it its sheet (setSheet, play).
 */
public final class Projectile extends Item
{
	/** Set once the hero touched it while able to act. */
	public boolean spent;

	public Projectile(short npcId, byte dir, short x, short y, short w, short h)
	{
		super(dir, false, x, y, (short) 0, w, h, (short) 0);
		// characterRef keeps the NPC id that applyTo hands to the world's talk.
		characterRef = npcId;
		setLabel(GameDataTables.getInstance().getNpcName(npcId));
	}

	/**
	 * Talking tells the hero's tasks, main task first (Hero.hitByProjectile), then runs the NPC's talk.
	 */
	public final void applyTo(Hero hero)
	{
		hero.hitByProjectile(this);
		app.merchant.WorldScreen.getInstance().talk(characterRef);
	}

	/**
	 * Arms the hero's talk every frame it touches this NPC, not only on the frames its own animation
	 * advances (when Combatant.detectHits arms it), so that a short tap on attack always talks.
	 */
	public boolean update(int dt)
	{
		Hero hero = app.merchant.WorldScreen.getInstance().getPlayer();
		// Only a hero able to act is armed, and only while the two boxes overlap.
		if (hero != null && hero.canMove() && app.ui.BattleScreen.collides(hero, this))
		{
			hero.setPendingAction(this);
		}
		// The sheet still steps after arming, and its result is what the caller gets.
		return super.update(dt);
	}
}
