package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Label that reveals text one character at a time, fading in the character at the cursor.
 */
public class TypingLabel extends TextLabel implements Ticker
{
	private byte speed;
	private byte cursor;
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
		// Three ticks per character instead of one gives the fade more steps.
		speed = 3;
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
		// Throws on an empty string because charAt(0) is read.
		charWidth = g.getFont().charWidth(text.charAt(0));
		char letter;
			
		for(int i = 0 ; i <= cursor;)
		{
			// The loop runs to cursor inclusive, so it may go one past the end; a space is drawn
			// there.
			letter = (i < text.length()) ? text.charAt(i) : ' ';
			
			if(line >= skipLines)
			{
				// the character at the cursor fades in
				if(i == cursor)
					g.setColor((foreground/ speed) * tickCounter);
				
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
			
		// Stops once every character has been revealed.
		if(cursor >= len)
			return;
		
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
