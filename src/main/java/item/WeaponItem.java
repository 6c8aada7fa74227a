package item;

import javax.microedition.lcdui.Graphics;

import main.Combatant;
import main.Hero;
import main.Renderable;

/**
 * Item type 1: a consumable that can sit in a quick slot (keys 7 and 9) beside the skills.
 * Subtypes below 10 heal as ConsumableItem does; subtype 10 + n puts status effect n (0 walk
 * speed = level, 1 attack + level %) on the hero for 15 seconds.
 */
public final class WeaponItem extends ConsumableItem
	implements Renderable
{
	public WeaponItem(byte subtype, short id, String name, short level, String description, int price)
	{
		super(subtype, id, name, level, description, price);
	}

	public final boolean use(Hero hero)
	{
		if (this.subtype < 10)
			return super.use(hero);
		// Any carried stack with this id is taken from. When none is held, no effect is applied.
		if (!hero.getInventory().remove(this, 1))
			return false;
		// Subtype 10 gives effect 0. The level is passed as the effect strength for 15000 ms.
		hero.addEffectOfType((byte) (this.subtype - 10), 15000, 0, this.level);
		return true;
	}

	// used from the quick slot: works only while the hero still carries one
	public final boolean accepts(Combatant who)
	{
		if (!(who instanceof Hero))
			return false;
		// Each successful use from the quick slot consumes one.
		return this.use((Hero) who);
	}

	public final void render(Graphics g, int x, int y)
	{
		if (this.icon != null)
			g.drawImage(this.icon, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
