/*
 * Animated sprite driven by a SpriteLoader: play picks a sequence, update counts each frame's time
 * down and steps the frame index, and drawing reads the current cell. detectHits takes the current
 * cell's last hit box, places it relative to the sprite and its facing, and tests it against the
 * visible sprites of mapLayer, passing each overlap to the onHit hook. The sheet must be set
 * before play, update or detectHits, and mapLayer before detectHits.
 */
package app.entity;

import app.scene.SpriteLayer;
import game.sprite.SpriteLoader;
import main.BossCharacter;
import main.CombatUnit;
import main.MonsterCharacter;
import app.ui.BattleScreen;

public abstract class Target extends Sprite 
{
	protected SpriteLoader sheet;
	protected int sequence;
	protected int frameIndex;
	protected int frameTimer;
	protected boolean timerStarted;
	private boolean loop;
	protected SpriteLayer mapLayer;
	private byte phase = 0;
	public boolean movable = true;
	public short speedX = 0;
	/** Walk speed in pixels per step; the camera follows at this speed. */
	public short range = 0;
	public short accelY = 0;
	public boolean airborne = true;
	protected byte cols;
	protected byte rows;
	public short counter = 0;
	public boolean counting = false;
	public byte kind;
	protected short characterRef;
	protected String label;
	protected String name;

	public Target(byte flip, boolean solid, 
			short posX, short posY, short depth, short width, short height, short thickness) {
		super(flip, solid, posX, posY, depth, width, height, thickness);
		loop = false;
	}

	public final void setGrid(byte cols, byte rows) {
		this.cols = cols;
		this.rows = rows;
	}

	public final void setSheet(SpriteLoader loader) {
		sheet = loader;
	}

	public final void play(int index, boolean loop) {    	
		// Out-of-range indices are ignored and the current sequence keeps running. A valid index
		// starts at frame 0 with timerStarted cleared, so the next update loads that frame's
		// duration.
		if ((index >= 0) && (index < sheet.getCellCount())) {
			sequence = index;
			frameIndex = 0;
			frameTimer = 0;
			this.loop = loop;
			this.timerStarted = false;
		}
	}

	public final void restartSequence() {
		int frames = 0;
		// Unlike restart, this leaves timerStarted as it is and does nothing for an empty
		// sequence.
		if (0 < (frames = sheet.getRowSize(sequence))) {
			frameIndex = 0;
			frameTimer = 0;
		}
	}

	public final SpriteLoader getSheet() {
		return sheet;
	}

	public final void setMapLayer(SpriteLayer scene) {
		mapLayer = scene;
	}

	public final SpriteLayer getMapLayer() {
		return mapLayer;
	}

	public final short[][][] getBoxes() {
		return sheet.getBoxes();
	}

	public final int getSequence() {
		return sequence;
	}

	public final int getFrameIndex() {
		return frameIndex;
	}

	public final void setPhase(byte phase) {
		this.phase = phase;
	}

	public final byte getPhase() {
		return phase;
	}

	public final boolean isLastFrame() {
		boolean isLastFrame = false;

		// True only once the last frame's time has run out after its timer was started. A looping
		// sequence wraps to frame 0 in the same update, so after an update this stays false for
		// it.
		if ((frameIndex >= (sheet.getRowSize(sequence) - 1)) && (frameTimer <= 0)) {
			if (timerStarted) {
				isLastFrame = true;
			}
		}

		return isLastFrame;
	}

	public boolean update(int deltaMs) {

		boolean retval = false;

		if (inactive) {
			retval = false;
		} else {    		
			if (!timerStarted) {
				timerStarted = true;
				// Adds rather than assigns, so overshoot carries over. A 100 ms frame with 60 ms
				// steps goes 40, then -20 (advance), then -20 + 100 - 60 = 20.
				frameTimer += sheet.getOffsets()[sequence][frameIndex];
			}
			frameTimer -= deltaMs;
			if ((frameTimer <= 0) 
					&& ((loop) || 
							(frameIndex < (sheet.getRowSize(sequence) - 1)))) {
				// Non-looping sequences never get here past their last frame, so the modulo only
				// wraps looping ones.
				frameIndex = (frameIndex + 1) % sheet.getRowSize(sequence);
				timerStarted = false;
				retval = true;
			}
		}
		return retval;
	}

	public boolean hitTest(int x, int y, int width, int height, byte type) {
		if (!enabled) {
			return false;
		}

		if (type == 1) {
			if (BattleScreen.rectsOverlap(getLeft(), getTop(), getWidth(), getHeight(), 
					x, y, width, height)) {
				return true;
			}
			return false;
		} else if (type == 2) {
			return false;
		}
		return false;
	}    

	public void dispose() {
		if (sheet != null) {
			sheet = null;
		}
	}

	public final void detectHits() {
		game.sprite.Sprite cell = null;
		short[][] boxes = null;
		cell = sheet.getCell(sequence, frameIndex);
		boxes = cell.getHitBoxes();

		if ((boxes != null) && (boxes.length > 0)) {
			short rectX = 0;
			short rectY = 0;
			short rectWidth = 0;
			short rectHeight = 0;

			Sprite[] activeSprites = null;
			for (int i=0; i<boxes.length; ++i) {
				// only the last hit box is tested
				if (i >= (boxes.length - 1)) {
					// Combat units other than monsters and bosses mirror the box when facing 4,
					// and everything else when facing 3. Mirroring reflects the box around posX:
					// box x 10 and width 20 at posX 100 span 110 to 130 normally and 70 to 90
					// mirrored.
					if (this instanceof CombatUnit && !(this instanceof MonsterCharacter) && !(this instanceof BossCharacter)) {
						if (this.flip == 4) {
							rectX = (short)(getPosX()-boxes[i][0]-boxes[i][2]);
						} else {
							rectX = (short)(boxes[i][0]+getPosX());
						}	
					} else {
						if (this.flip == 3) {
							rectX = (short)(getPosX()-boxes[i][0]-boxes[i][2]);
						} else {
							rectX = (short)(boxes[i][0]+getPosX());
						}	
					}
					rectY = (short)(getPosY()+boxes[i][1]);
					rectWidth = boxes[i][2];
					rectHeight = boxes[i][3];
					activeSprites = mapLayer.getVisibleSprites();
					rectY += (getHeight()/2);
					for (int j=0; j<activeSprites.length; ++j) {
						// A null entry ends the whole scan, so the visible list is read as
						// null-terminated.
						if (activeSprites[j] == null) {
							return;
						}
						if (!activeSprites[j].equals(this)) {
							testOverlap(activeSprites[j], 
									rectX, rectY, rectWidth, rectHeight, i);
						}
					}
				}
			}
		}
	}

	public void testOverlap(Sprite sprite, short sx, short sy, short sw, short sh, int cell) {
		if (BattleScreen.rectsOverlap(sprite.getLeft(), 
				sprite.getTop(), 
				sprite.getWidth(), 
				sprite.getHeight(), 
				sx,sy,sw,sh)) {
			onHit(sprite, cell);
		}
	}

	public void onHit(Sprite sprite, int index) {
	}

	public final void restart() {
		frameIndex = 0;
		frameTimer = 0;
		timerStarted = false;
	}

	public byte getKind() {
		return kind;
	}

	public final short getSpeedX() {
		// Negated when facing 3. When the sprite is not movable, this clears speedX and phase as a
		// side effect and returns 0.
		if (movable) {
			if (this.getFlip() == 3) {
				return (short)-speedX;
			} else {
				return speedX;
			}
		} else {
			phase = 0;
			speedX = 0;
		}
		return speedX;
	}

	public final short getCounter() {
		// Each call while counting adds 2. With airborne false it resets first, so the result
		// is always 2.
		if (counting) {
			if (!airborne) {
				counter = 0;
			}
			counter += 2;
		}
		return counter;
	}

	public abstract short getHitDamage();
	
	// the character row a combatant was built from, or an NPC's id, which tasks match against their follow id
	public final short getCharacterRef() {
		return characterRef;
	}
	
	public final int getColumns() {
		return cols;
	}		

	// The names other classes use for the members above.
	public final boolean isAnimationDone() { return isLastFrame(); }
	public final int getAnimFrame() { return frameIndex; }
}
