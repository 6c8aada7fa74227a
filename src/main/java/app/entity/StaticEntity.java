/*
 * Non-animated sprite that shows one frame, collides only within that frame's stored bounds, and
 * can outline itself on a minimap in two modes; update never changes it.
 */
package app.entity;

import app.ui.BattleScreen;

import javax.microedition.lcdui.Graphics;

import app.event.Event;

public class StaticEntity extends Sprite 
{
	private game.sprite.Sprite frame;

	public StaticEntity(byte flip, boolean solid, 
			short posX, short posY, short depth, short width, short height, short thickness) {
		super(flip, solid, posX, posY, depth, width, height, thickness);
		this.solid = solid;
		done = false;
	}

	public final void handleEvent(Event event) {
	}

	public final void markDone() {
		done = true;
	}

	public final void setFrame(game.sprite.Sprite tile) {
		frame = tile;
	}

	public final boolean hitTest(int x, int y, int width, int height, byte type) {
		if (!enabled) {
			return false;
		}

		if (type == 1) {
			// setFrame must be called first. The box starts at posX plus boundW and at posY lifted
			// by depth plus boundX; its width is boundH minus boundW and its height is boundY
			// minus boundX. For example, posX 50 with boundW -10 and boundH 10 gives x 40 and
			// width 20.
			if (BattleScreen.rectsOverlap(posX+frame.getBoundW(), (posY-depth)+frame.getBoundX(), 
					frame.getBoundH()-frame.getBoundW(), frame.getBoundY()-frame.getBoundX(), 
					x,y,width,height)) {
				return true;
			}
			return false;
		} else if (type == 2) {
			return false;
		}
		return false;
	}

	public void draw(Graphics g, int x, int y) {
		int flip = 0;
		if (this.flip == 3) {
			flip = 2;
		} else if (this.flip == 2) {
			flip = 1;
		}
		if (enabled) {    	
			frame.paint(g,x,y,(byte)flip);    		
		}    	
	}

	public boolean update(int deltaMs) {
		return false;
	}

	public void dispose() {
		if (frame != null) {
			frame = null;
		}
	}

	public final void drawOnMinimap(Graphics g, int dx, int dy, int sx, int sy) {
		// Modes -1 and -10 draw the same black outline: the world box divided by the scale factors
		// and shifted by dx and dy. sx and sy must be nonzero. A left edge of 200 with sx 10 lands
		// at dx + 20.
		if (mode == -1) {
			dx += getLeft() / sx;
			dy += getTop() / sy;
			int width = getWidth() / sx;
			int height = getHeight() / sy;
			g.setColor(0x00000000);
			g.drawRect(dx,dy,width,height);
		}
		if (mode == -10) {
			int x = dx+ (getLeft() / sx);
			int y = dy+(getTop() / sy);
			int width = getWidth() / sx;
			int height = getHeight() / sy;

			g.setColor(0x00000000);
			g.drawRect(x,y,width,height);
		}
	}
}
