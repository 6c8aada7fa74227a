package main;

import app.ui.FontUtil;
import javax.microedition.lcdui.Graphics;

/**
 * Number popup over the hero: fire shows damage (type 0, red), healing (1, green) or mana (2, blue),
 * which rises a little each step and then disappears.
 */
public final class Bullet extends ShadowSprite
{
	private String text;
	private int color;
	private int steps;

	public Bullet(Combatant owner)
	{
		super(owner, false, true);
		// The layer value 10 is passed to setLayer.
		setLayer((byte) 10);
	}

	public final void fire(byte type, int amount)
	{
		if (type == 0) {
			text = "-" + amount;
			color = 0xFF0000;
		} else if (type == 1) {
			text = "+" + amount;
			color = 0x00FF00;
		} else {
			text = "+" + amount;
			color = 0x00A0FF;
		}
		syncToOwner();
		// The popup starts half the owner's height above its y.
		posY = (short) (owner.getY() - owner.getHeight() / 2);
		steps = 0;
		active = true;
		setVisible(true);
		setDone(false);
		// The popup is registered with the current world on every fire, so fire only while
		// GameCanvas.context is set.
		GameCanvas.getInstance().context.register(this);
	}

	/**
	 * One step of the popup a frame (the map steps it): it rises 2 pixels, and ends after 15 steps.
	 */
	public final boolean update(int ms)
	{
		// 15 steps of 2 pixels make a 30 pixel rise.
		posY -= 2;
		if (++steps >= 15) {
			deactivate();
		}
		return false;
	}

	public final void draw(Graphics g, int x, int y)
	{
		if (!isHidden() && text != null) {
			FontUtil.drawOutlinedString(g, text, color, 0, x, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	public final void release()
	{
		deactivate();
		// With text null, draw shows nothing until the next fire.
		text = null;
	}
}
