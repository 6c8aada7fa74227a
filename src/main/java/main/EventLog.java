package main;

import javax.microedition.lcdui.Graphics;

import app.ui.FontUtil;
import game.data.GameDataTables;

/**
 * The HUD damage line: the name of the combatant last hit and the damage it took, shown for a second.
 */
public final class EventLog {
	private Combatant source;
	private int amount;
	private boolean critical;
	/**
	 * shownAt stays 0 until show, so paint draws nothing before the first show.
	 */
	private long shownAt;

	public final void setSource(Combatant source) {
		this.source = source;
	}

	public final void setAmount(int amount, boolean critical) {
		// This does not restart the timer; show must be called for that.
		this.amount = amount;
		this.critical = critical;
	}

	public final void show() {
		shownAt = System.currentTimeMillis();
	}

	/**
	 * Draws the line centred at x, top at y, while less than 1000 ms have passed since show.
	 * A critical hit is drawn in yellow, a normal one in white.
	 */
	public final void paint(Graphics g, int x, int y) {
		if (source == null || System.currentTimeMillis() - shownAt >= 1000) return;
		// Example: "Name -12".
		String line = new StringBuffer().append(GameDataTables.getInstance().getCharacterName(source.getCharacterRef())).append(" -").append(amount).toString();
		FontUtil.drawOutlinedString(g, line, critical ? 0xFFFF00 : 0xFFFFFF, 0, x, y, Graphics.HCENTER | Graphics.TOP);
	}
}
