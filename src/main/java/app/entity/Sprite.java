/*
 * Base for placed world objects: it keeps a centre position with a depth, a box size, a facing
 * value, and flags for solidity, completion, activity, visibility and draw order. Subclasses
 * supply animation, hit testing, drawing and cleanup. This class derives box edges from the centre
 * and converts world to screen coordinates through the map view of the WorldScreen singleton. A
 * second set of accessors near the end exposes the same fields under other names.
 */
package app.entity;

import app.merchant.WorldScreen;
import app.event.Event;
import app.scene.SpriteLayer;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite 
{
	protected boolean solid;
	protected boolean done;
	protected byte flip;
	protected short posX;
	protected short posY;
	protected short depth;
	private short width;
	protected short height;
	protected short mode;
	protected short thickness;
	protected boolean enabled;
	/**
	 * Left package-private so Target.update can read it directly; changed only through setActive
	 * here.
	 */
	boolean inactive;
	private boolean touched;
	private byte layer = 0;
	public boolean hidden = false;
	private SpriteLayer scene;

	/**
	 * Starts enabled and with no owning layer.
	 */
	public Sprite(byte flip, boolean solid, 
			short posX, short posY, short depth, short width, short height, short thickness) {
		this.flip = flip;
		enabled = true;
		scene = null;
		this.solid = solid;
		setPosition(posX, posY, depth);
		setSize(width, height, thickness);
	}

	public abstract void handleEvent(Event event);

	public abstract boolean update(int deltaMs);

	public final void setSpriteLayer(SpriteLayer scene) {
		this.scene = scene;
	}

	public final void setMode(short mode) {
		this.mode = mode;
	}

	public final void setFlip(byte flip) {
		// Only 1 to 4 are kept; 0, negatives and anything above 4 become 0, so setFlip(7) stores
		// 0. The constructor assigns flip without this check.
		if ((flip > 0) && (flip <= 4)) {
			this.flip = flip;
		} else {
			this.flip = 0;
		}    	
	}

	/**
	 * Stored inverted, so a new Sprite starts active. Target.update does nothing while inactive.
	 */
	public final void setActive(boolean status) {
		this.inactive = !status;
	}

	public final void setEnabled(boolean status) {
		enabled = status;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setPosition(short posX, short posY, short depth) {
		this.posX = posX;
		this.posY = posY;
		this.depth = depth;
	}

	public final void setPosX(short posx) {
		this.posX = posx;
	}

	public final void setPosY(short posy) {
		this.posY = posy;
	}    

	public final SpriteLayer getScene() {
		return scene;
	}

	public final byte getFlip() {
		return flip;
	}

	public final boolean isSolid() {
		return solid;
	}

	public final boolean isDone() {
		return done;
	}

	public final short getPosX() {
		return posX;    	
	}
	public final short getPosY() {
		return posY;    	
	}
	public final short getDepth() {
		return depth;
	}    

	public final short getLeft() {
		// posX is the centre, so the left edge lies half the width to its left: posX 100 with
		// width 30 gives 85, and integer division drops an odd pixel.
		return (short)(posX-(width/2));
	}

	public final short getTop() {
		return (short)(posY-(height/2));
	}

	public final void setSize(short width, short height, short thickness) {
		this.width = width;
		this.height = height;
		this.thickness = thickness;
	}

	public final short getWidth() {
		return width;
	}

	public final short getHeight() {
		return height;
	}

	public final short getThickness() {
		return thickness;
	}

	public final void setTouched(boolean status) {
		touched = status;
	}    

	public final boolean isTouched() {
		return touched;
	}

	public final void setLayer(byte style) {
		layer = style;
	}

	public final byte getDrawOrder() {
		return layer;
	}

	// SCREEN ORIENTED

	public final short getScreenX() {
		// World to screen: subtracts the map's current view offset, so the WorldScreen instance
		// and its map must exist when this is called.
		return (short)(posX-WorldScreen.getInstance().getMap().viewX);
	}

	public final short getScreenY() {
		return (short)(posY-WorldScreen.getInstance().getMap().viewY);
	}

	public final boolean isOnScreen() {    	
		// Builds the box's screen-space top-left corner from the centre and asks WorldScreen
		// whether that rectangle is in view.
		return WorldScreen.getInstance().isInView((getScreenX() - (width / 2)), (getScreenY() - (height / 2)), width, height);
	}

	public abstract boolean hitTest(int x, int y, int width, int height, byte type);

	public abstract void draw(Graphics g, int x, int y);

	public abstract void dispose();

	/**
	 * Draws nothing by default; only subclasses that override it appear on the minimap.
	 */
	public void drawOnMinimap(Graphics g, int dx, int dy, int sx, int sy) {    	
	}

	// The names other classes use for the members above.
	public final short getX() { return posX; }
	public final short getY() { return posY; }
	public final short getZ() { return depth; }
	public final void setX(short posX) { this.posX = posX; }
	public final void setY(short posY) { this.posY = posY; }
	public final byte getDirection() { return flip; }
	public final void setDirection(byte flip) { setFlip(flip); }
	public void moveTo(short posX, short posY, short depth) { setPosition(posX, posY, depth); }
	public final SpriteLayer getLayer() { return scene; }
	/**
	 * Distinct from setLayer(byte), which sets the draw order returned by getDrawOrder; this
	 * overload sets the owning layer, as setSpriteLayer does.
	 */
	public final void setLayer(SpriteLayer scene) { this.scene = scene; }
	public final void setVisible(boolean visible) { hidden = !visible; }
	public final boolean isHidden() { return hidden; }
	public final void paint(Graphics g, int x, int y) { draw(g, x, y); }

	/**
	 * Whether the sprite's box overlaps the view rectangle (world pixels). Unlike hitTest it also
	 * holds for disabled (non-colliding) sprites, which are still drawn.
	 */
	public final boolean isInView(int x, int y, int width, int height, byte type) {
		return app.ui.BattleScreen.rectsOverlap(getLeft(), getTop(), this.width, this.height, x, y, width, height);
	}
}
