/*
 * Draws a combo HUD driven by the hero's hitComboTimer. While the timer is positive, update slides
 * the bottom bar left by 40 each tick until it has moved its full width, then counts phase up once
 * per tick. Paint shows the font bar once phase passes 2, and the progress box and active items
 * once it passes 6. Items also animate after phase 7. When the timer is no longer positive, phase
 * drops to 0 and the bar slides back by 40 per tick while offset is negative.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.entity.Item;
import main.Hero;
import main.Effects;

/**
 * Power HUD: a bottom bar slides in while player.hitComboTimer is positive, then the font bar,
 * progress box and items appear in stages driven by phase.
 */
public final class UiScreen extends Sprite implements Ticker
{
    Hero player;
    private ImageSprite fontBar;
    private ImageSprite bottomBar;
    private ProgressBar box;
    int counter = 0;
    
    /**
     * Number of leading entries in items that are drawn and updated; must not exceed 4, the array
     * length.
     */
    int activeCount = 0;
    /**
     * Shift of the bottom bar from baseX; starts at 0 and falls by 40 per tick until it reaches
     * minus the bar's width or slightly past it.
     */
    private int offset = 0;
    private int baseX = 0; 
    int phase = 0;
    
    Item[] items;
    boolean active = false;
			
    public UiScreen(int x, int y, Hero player) 
    {
    	super(315, 80, 100, 100);
    	kind = 72;
    	this.player = player;
    	
    	try
        {
            Image image = Image.createImage("/GameUIRes/Batter/font.png");
            // Right edge sits at x 315, and the bottom edge sits one image height above y 80.
            fontBar = new ImageSprite(315 - image.getWidth(), 80 - (image.getHeight() << 1), image.getWidth(), image.getHeight());
            fontBar.image = image; 
            
            image = Image.createImage("/GameUIRes/Batter/bottom.png");
            baseX = 362;
            bottomBar = new ImageSprite(baseX, 80 - 3 * image.getHeight() + 5, image.getWidth(), image.getHeight());
            bottomBar.image = image;
           
            Image image1 = Image.createImage("/GameUIRes/Batter/box1.png");
            Image image2 = Image.createImage("/GameUIRes/Batter/box2.png");
            box = new ProgressBar(315 - image1.getWidth(), 80 - 5 * image1.getHeight(), image1.getWidth(), image1.getHeight());
            box.setImage(image1);
            box.fillImage = image2;
            resetBox();

            items = new Item[4];  
            
            for(int i = 0 ; i < 4 ; i++)
            {
                items[i] = new Item((byte)0, true, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0);
                 items[i].setGrid((byte)0, (byte)0);
                 items[i].setSheet(Effects.acquire((byte)0, (byte)0));
                 items[i].play(0, false);
                  
                 // Items step leftwards by 23 from the right edge: i=0 lands at 302, i=1 at 279.
                 items[i].setDrawPos(315 - ((i + 1) * 23) + 10, 80);
            }  
        }
        catch(IOException e)
        {
        }
    }
    
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        
        bottomBar.paint(g);
        // Waits for the same fully slid-in state that update checks, so nothing appears while the
        // bar is still moving.
        if(player.hitComboTimer > 0 && offset <= -bottomBar.width && phase > 2)
        {   
            fontBar.paint(g);
            
            if(phase > 6)
            {
                box.paint(g);
                
                for(int i = 0; i < activeCount ; i++)
                    items[i].renderAtPos(g);
            }
        }
    }

    public final void update(int dt)
    {
    	if(player.hitComboTimer > 0)
    	{    
    	    // slide the bottom bar in before showing the rest
    	    if(offset > -bottomBar.width)
	    	{
	    		 // Example: a 100-wide bar reaches -40, -80, then -120; the third step passes -100
	    		 // and ends the slide.
	    		 offset -= 40;
		    	 bottomBar.setPosition(baseX + offset, bottomBar.y);
	    	}
	    	else 
	    	{
	    	    // phase keeps counting while power stays positive; it starts again once power is gone.
	    	    phase++;
	    	    if(phase > 7)
	    	    	for(int i = 0; i < activeCount ; i++)
	                    items[i].update(dt);
	    	}

	    	// Keeps the box filled in proportion to the remaining timer on each tick while the
	    	// timer runs.
	    	resetBox();
    	}
    	else
    	{
    		active = false;
    		phase = 0;
    		if(offset < 0)
	    	{
	    		 offset += 40;
		    	 bottomBar.setPosition(baseX + offset, bottomBar.y);
	    	}
    	}
    }
    
    public final void release() 
    {
        for(int i = 0 ; i < 4 ; i++)
        {
            items[i].dispose();
            items[i] = null;
        }
        items = null;
    }
    public final void resetBox()
    {
         // The fill is the timer as a fraction of 1500; a value of 750 fills half the box.
         box.maximum = 1500L;
         box.value = player.hitComboTimer;
    }
}
