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
	boolean autoDeactivate = false;
    boolean flatShadow = false;
    boolean active = false;
    short lastX;
    boolean syncOnStart = true;

    public ShadowSprite(Combatant owner, boolean syncEachFrame , boolean autoDeactivate)
	{
		super( owner.getDirection(), true, owner.getX(), owner.getY(), owner.getZ(), owner.getWidth(), owner.getHeight(),
				owner.getDepth() );
		this.owner = owner;
		this.syncEachFrame = syncEachFrame;
		this.autoDeactivate = autoDeactivate;
		setDrawLayer((byte)5);
		syncOnStart = true;
	}

	public final void syncToOwner()
	{
		posX = owner.getX();
		posY = owner.getY();
		posZ = owner.getZ();
		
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
		// configure receives autoDeactivate, and update deactivates on animation end only when
		// autoDeactivate is false.
		configure(newKindId, autoDeactivate);
		
		setVisible( true );
		setUpdating( true );

		syncToOwner();

		active = true;
		setStatic(false);
		setController(owner.getController());
        // Registering with the game makes the sprite take part in updates; deactivate does not
        // undo this and only hides and freezes it.
        GameCanvas.getInstance().game.register(this);
	}

	public final void deactivate()
	{
		setVisible( false );
		setUpdating( false );

		active = false;
		setStatic(true);
	}

	public boolean update(int ms)
	{
		if (syncEachFrame)
		{
			syncToOwner();
		}
		boolean result = super.update( ms );
		
		if (!autoDeactivate)
		{
	    	  if(isAnimationDone())
	    	  {
	    		  deactivate();
	    	  }
		}
				
		// While the world is shaking, the offset movement is skipped.
		if (WorldScreen.getInstance().getShake() > 0)
		{
			
		}
		else if (offsetX != 0 || offsetY != 0)
		{
				moveTo((short)(posX+offsetX), (short)(posY+offsetY), posZ);
		}

		
		return result;
	}

	public final void onEvent(Event event)
	{
	}

	//Draws the current frame, flipped according to the direction.
	public void draw(Graphics g, int renderX, int renderY)
	{
		byte flip = 0;
		
		// Direction 3 flips with value 2 and direction 2 with value 1, which differs from the
		// mapping EnemyUnit uses.
		if (direction == 3)
			flip = 2;
		else if (direction == 2)
			flip = 1;
		
		// Unless the shadow is flat, the sprite is drawn half its height lower.
		if (!flatShadow)
		{
			renderY  = renderY + getHeight()/2;
		}
		
		if (isShown())
		{
			sprites.getSprite(animId, frame).draw(g, renderX, renderY, flip);
		}
	}

	public final short getKind() {
		return 0;
	}

	public void dispose() {
	}
}
