package main;

import app.merchant.WorldScreen;
import app.event.Event;
import app.entity.Target;
import javax.microedition.lcdui.Graphics;

/**
 * Sprite that follows its owner's position and direction while playing its own animation.
 */
public class ShadowSprite extends Target
{

	Combatant owner;
	boolean syncEachFrame = false;
	boolean looping = false;
    boolean flatShadow = false;
    boolean active = false;
    short lastX;
    boolean syncOnStart = true;
    /** x at the last activate; Missile measures its range from here. */
    short startX;
    /** Step added to the position every update (skipped during a world shake). */
    short velocityX, velocityY;

    public ShadowSprite(Combatant owner, boolean syncEachFrame , boolean looping)
	{
		// passable: sparks, missiles and damage numbers do not block the hero (Combatant.move)
		super( owner.getDirection(), false, owner.getX(), owner.getY(), owner.getZ(), owner.getWidth(), owner.getHeight(),
				owner.getThickness() );
		this.owner = owner;
		this.syncEachFrame = syncEachFrame;
		this.looping = looping;
		setLayer((byte)5);
		syncOnStart = true;
	}

	public final void syncToOwner()
	{
		posX = owner.getX();
		posY = owner.getY();
		depth = owner.getZ();
		
		lastX = posX;
		// Direction is copied only while syncOnStart is true; the constructor always sets it to
		// true.
		if (syncOnStart) 
		{
			setDirection(owner.getDirection());
		}
	}
	
	public final void setPosition( short x, short y )
	{
		posX = x;
		posY = y;
		lastX = posX;
	}

	public final void activate(int newKindId)
	{
		// update deactivates on animation end only when looping is false.
		play(newKindId, looping);
		
		setVisible( true );
		setActive( true );

		syncToOwner();
		startX = posX;

		active = true;
		setDone(false);
		setMapLayer(owner.getMapLayer());
        // Registering with the game makes the sprite take part in updates; deactivate marks it
        // done, so the sprite layer drops it until the next activate.
        GameCanvas.getInstance().context.register(this);
	}

	public final void deactivate()
	{
		setVisible( false );
		setActive( false );

		active = false;
		setDone(true);
	}

	public boolean update(int ms)
	{
		if (syncEachFrame)
		{
			syncToOwner();
		}
		boolean result = super.update( ms );
		
		if (!looping)
		{
	    	  if(isAnimationDone())
	    	  {
	    		  deactivate();
	    	  }
		}
				
		// While the world is shaking, the offset movement is skipped.
		if (WorldScreen.getInstance().getHitStop() > 0)
		{
			
		}
		else if (velocityX != 0 || velocityY != 0)
		{
				moveTo((short)(posX+velocityX), (short)(posY+velocityY), depth);
		}

		
		return result;
	}

	/**
	 * Done while deactivated, so the sprite layer drops it; activate registers it again.
	 */
	public final void setDone(boolean status) {
		done = status;
	}

	/**
	 * Moving also updates lastX, which Missile compares with startX.
	 */
	public final void moveTo(short x, short y, short z) {
		setPosition(x, y, z);
		lastX = x;
	}

	public final void handleEvent(Event event)
	{
	}

	//Draws the current frame, flipped according to the direction.
	public void draw(Graphics g, int renderX, int renderY)
	{
		byte flip = 0;
		
		// Direction 3 flips with value 2 and direction 2 with value 1, which differs from the
		// mapping EnemyUnit uses.
		if (this.flip == 3)
			flip = 2;
		else if (this.flip == 2)
			flip = 1;
		
		// Unless the shadow is flat, the sprite is drawn half its height lower.
		if (!flatShadow)
		{
			renderY  = renderY + getHeight()/2;
		}
		
		if (!isHidden())
		{
			sheet.getCell(sequence, frameIndex).paint(g, renderX, renderY, flip);
		}
	}

	public final short getHitDamage() {
		return 0;
	}

	public void dispose() {
	}
}
