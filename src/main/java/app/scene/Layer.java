/*
 * Base for drawable scene layers, each tagged with a type byte that subclasses set and that paint
 * checks. The scale fraction starts at 1/1 and the offset at 0.
 */
package app.scene;

import javax.microedition.lcdui.Graphics;

public abstract class Layer {

	byte type;

	short offsetX = 0;
	short offsetY = 0;
	byte scaleDivX;
	byte scaleMulX;
	byte scaleDivY;
	byte scaleMulY;

	public Layer(byte type) {
		this.type = type;
		scaleMulY = 1;
		scaleDivY = 1;
		scaleMulX = 1;
		scaleDivX = 1;
	}

	public final void setOffset(int setOffsetX, int setOffsetY) {
		offsetX = (short) setOffsetX;
		offsetY = (short) setOffsetY;
	}

	/**
	 * The four values are stored only together, so a single invalid value leaves the previous
	 * scale unchanged.
	 */
	public final void setScale(byte scaleDivX, byte scaleMulX, byte scaleDivY,
			byte scaleMulY) {

		// The divisors must be positive, the multipliers positive or zero to
		// prevent division by zero and obtain reasonable values
		if (scaleDivX > 0 && scaleMulX >= 0 && scaleDivY > 0 && scaleMulY >= 0) {
			this.scaleDivX = scaleDivX;
			this.scaleMulX = scaleMulX;
			this.scaleDivY = scaleDivY;
			this.scaleMulY = scaleMulY;
		}

	}

	public abstract void update(int deltaTime);

	public abstract void release();

	public abstract void paint(Graphics g, int originX, int originY, int frustumX,
			int frustumY, int frustumW, int frustumH);

}
