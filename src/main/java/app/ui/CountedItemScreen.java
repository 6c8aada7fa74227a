/*
 * Draws count copies of the held item side by side, centred on x.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class CountedItemScreen extends ItemScreen
{
	public int count = 1;
	
	public CountedItemScreen()
	{
		super(290, 220, 20, 20);
		kind = 75;
	}
	
	public final void paint(Graphics g)
    {
		g.setClip(0, 0, 320, 240);
		
		// copies are centred around x
		int offset = width * count / 2;
		// Example: width 20 and count 3 give offset 30, so the copies land at x-20, x and x+20.
		for(int i = 0 ; i < count ; i++)
			content.draw(g, x - offset + (i * width) + (width / 2), y);
    }
}
