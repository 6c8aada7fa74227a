/*
 * Animated target that draws the current cell of its sheet and, when a label is set, a white
 * outlined caption above it; it ignores events and deals no damage. setDrawPos stores a position
 * that renderAtPos later draws at.
 */
package app.entity;

import app.event.Event;
import app.ui.FontUtil;

import javax.microedition.lcdui.Graphics;

public class Item extends Target 
{
	public Item(byte flip, boolean solid, 
			short posX, short posY, short depth, short width, short height, short thickness) {
		super(flip,solid,posX,posY,depth,width,height,thickness);
	}

	public void draw(Graphics g, int x, int y) {
		// Maps flip to the paint transform: 3 gives 2, 2 gives 1, and anything else, including 4,
		// gives 0.
		int flip = 0;
		if (this.flip == 3) {
			flip = 2;
		} else if (this.flip == 2) {
			flip = 1;
		}

		if (enabled) {
			sheet.getCell(sequence,this.frameIndex).paint(g,x,y,(byte)flip);
			if (label != null) {
				if (label.equals("绿之深林") || label.equals("雪宜山") || label.equals("诡异涿鹿")) {
					// These three labels are anchored at their right edge 13 px right of x, and
					// the next two at their left edge 15 px left of x; every caption's top sits 10
					// px above y minus height.
					FontUtil.drawOutlinedString(g, label, 0xFFFFFF, 0x00000000, x + 13, y - height - 10, Graphics.TOP | Graphics.RIGHT);
				} else if (label.equals("岩之域") || label.equals("迷雾岭")) {
					FontUtil.drawOutlinedString(g, label, 0xFFFFFF, 0x00000000, x - 15, y - height - 10, Graphics.TOP | Graphics.LEFT);
				} else {
					FontUtil.drawOutlinedString(g, label, 0xFFFFFF, 0x00000000, x, y - height - 10, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
	}

	public final void handleEvent(Event event) {}

	public final short getHitDamage() {
		return 0;
	}
	
	private int drawX;
	private int drawY;

	public final void renderAtPos(Graphics g) {
		draw(g,drawX,drawY);
	}
	
	public final void setDrawPos(int x, int y) {
		drawX = x;
		drawY = y;
	}    
	
	public void dispose() {
		super.dispose();
	}
	
	public final void setLabel(String label) {
		this.label = label;
	}
}
