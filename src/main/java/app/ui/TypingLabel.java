package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Label that reveals text one character at a time, fading in the character at the cursor.
 */
public class TypingLabel extends TextLabel implements Ticker
{
	private byte speed;
	private int cursor;
	private byte tickCounter;
	byte lineStep;
	boolean finished;
	private byte skipLines;
	
	public TypingLabel(int x, int y, int width, int height) 
	{
		super(x, y, width, height);
		kind = 69; 
		
		speed = 1;
		cursor = 1;
		tickCounter = 0;
		lineStep = 0;
		finished = false;
	}
	
	public final void setText(String value)
	{
		text = value;
		cursor = 1;
		finished = false;
		skipLines = 0;
	}
	
	public final void fastForward()
	{
		// Skips ahead: the whole text shows at once, and the next update marks it finished.
		cursor = text.length();
	}
	
	public void paint(Graphics g)
	{
		// Without a line step the plain label draw is used.
		if(lineStep <= 0 || speed == 0)
		{
			super.paint(g);
			return;
		}
		
		if(text == null)
			return;
		
		g.setClip(x, y, width, height);
		
		if(bgColor >= 0)
		{
			g.setColor(bgColor);
			g.fillRect(x, y, width, height);
		}
		
		if(image != null)
			g.drawImage(image, x, y, 20);
		
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.setColor(foreground);

        int column = 0;
        int line = 0;
		
		int charWidth, px, py;
		px = clipX;
		py = clipY;
		// An empty text has no first character to measure.
		charWidth = text.length() > 0 ? g.getFont().charWidth(text.charAt(0)) : 0;
		char letter;
			
		for(int i = 0 ; i <= cursor;)
		{
			// The loop runs to cursor inclusive, so it may go one past the end; a space is drawn
			// there.
			letter = (i < text.length()) ? text.charAt(i) : ' ';
			
			if(line >= skipLines)
			{
				// the character at the cursor fades in, each channel a step further every tick
				if(i == cursor)
					g.setColor((foreground >> 16 & 0xff) * (tickCounter + 1) / (speed + 1), (foreground >> 8 & 0xff) * (tickCounter + 1) / (speed + 1), (foreground & 0xff) * (tickCounter + 1) / (speed + 1));
				
				if(letter != '^')
					g.drawChar(letter, px, py, alignX | 0x10); 
			}
			
			px += charWidth;
			// This value is replaced on the next line unless the end of the text has been reached.
			charWidth = column ++;
			
			i++;
			
			if(i <= cursor && i < text.length())
				charWidth = g.getFont().charWidth(text.charAt(i));
			
			// '^' forces a line break
			if(px + charWidth > clipX + clipWidth || letter == '^')
			{
				column = 0;
				px = clipX;
				
				if(line >= skipLines)
				{
					py += lineStep;
					
					// While typing, the top line is scrolled off whenever the next line would not
					// fit.
					if(!finished && py + lineStep > clipY + clipHeight)
						skipLines ++;
				}
				
				line ++;
			}	
		}
	}
	
	public void update(int dt)
	{
		if(text == null)
			return;
		
		int len = text.length(); 
			
		// Stops once every character has been revealed, which a text of one character or none is at once.
		if(cursor >= len)
		{
			finished = true;
			return;
		}
		
		tickCounter++;
		
		if(tickCounter >= speed)
		{
			cursor++;
			tickCounter = 0;
			
			if(cursor >= len)
				finished = true;
		}
	}
}
