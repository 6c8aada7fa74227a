/*
 * Wraps one Item as a screen sprite and forwards painting, ticking and state changes to it. The
 * item has to be set through setContent before paint, update or setState runs.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import app.entity.Item;

public class ItemScreen extends Sprite implements Ticker
{
	Item content;
	
	public ItemScreen(int x, int y, int width, int height)
	{
		super(x, y, width, height);
		kind = 72;
	}
	
	public final void setContent(Item item)
	{
		content = item;
	}
	
	public final Item getContent()
	{
		return content;
	}
	
	public final void setState(int state, boolean force)
	{
		content.play(state, force);
		content.restart();
	}
	
	public void paint(Graphics g)
    {
    	g.setClip(0, 0, 320, 240);
    	
    	content.draw(g, x, y); 
    }
	
	public final void update(int dt)
    {
    	content.update(dt);
    }
	
	/**
	 * Disposes the held item and clears the reference, so a second call does nothing.
	 */
	public final void release()
    {
		if(content != null)
		{
			content.dispose();
			content = null;
		}
    }

}
