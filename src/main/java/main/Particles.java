/*
 * Runs one screen-wide particle effect held in static arrays. start() sizes and seeds count
 * particles for a mode and loads a shared sprite; draw() or drawSprites() paints the particles and
 * also advances and recycles each one, while update() only animates the sprite. Mode 1 draws
 * falling streaks, mode 2 rises toward smaller x and y from the bottom edge, and other modes drift
 * and follow map scrolling.
 */
package main;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.merchant.WorldScreen;
import app.entity.Item;
import game.sprite.SpriteLoader;

public final class Particles
{
	private static Item      sprites  = null;

	private static int[]   xs        = null;

	private static int[]   ys        = null;

	private static int[]   speedY    = null;

	private static int[]   speedX    = null;

	private static int[]   sizes     = null;

	private static int[]   floorY    = null;

	private static int[]   colors    = null;

	private static int     mode      = 0;

	private static boolean active    = false;
	/**
	 * Relative share of each of the 8 layers; they sum to 68, the divisor in start().
	 */
	private static int[]   layerCounts = { 20, 20, 10, 10, 2, 2, 2, 2 };

	public static void reset()
	{
		active = false;
		xs = null;
		ys = null;
		speedY = null;
		floorY = null;
		sizes = null;
		speedX = null;
		colors = null;
		mode = 0;
		if (sprites != null)
		{
			sprites.dispose();
			sprites = null;
		}
	}

	public static void start(int count, int mode)
	{
		reset();
		Particles.xs = new int[count];
		Particles.ys = new int[count];
		Particles.speedY = new int[count];
		Particles.sizes = new int[count];
		Particles.speedX = new int[count];
		Particles.floorY = new int[count];
		Particles.colors = new int[count];
		Particles.mode = mode;

		int cumulative = 0;
		// The update step adds the count of the layer just finished, so cumulative is the sum of
		// earlier layers. With count 136, layer 0 gets indices 0 to 39, layer 1 40 to 79, layer 2
		// 80 to 99; integer division can leave a layer empty for small counts.
		for (int layer = 0; layer < 8; layer++,
			cumulative += layerCounts[layer - 1])
		{
			for (int idx = Particles.xs.length * cumulative / 68; idx < Particles.xs.length
				* (cumulative + layerCounts[layer]) / 68; idx++)
			{
				// Layers 0 to 2 get size 1, 3 to 5 size 2, 6 and 7 size 3.
				sizes[idx] = layer / 3 + 1;
				if (mode == 2)
				{
					// Starts below y 240 with negative speeds from resetParticle().
					ys[idx] = randomRange(240, 280, 0);
					floorY[idx] = 290;
					resetParticle(idx);
					xs[idx] = randomRange(0, 420, 0);
				}
				else if (mode == 1)
				{
					ys[idx] = randomRange(0, 240, 0);
					floorY[idx] = 240;
					speedY[idx] = 16;
					speedX[idx] = -8;
					xs[idx] = randomRange(0, 640, 0);
				}
				else
				{
					ys[idx] = randomRange(0, 200, 0);
					floorY[idx] = 240;
					speedY[idx] = randomRange(1, 2, 0) * (layer / 2 + 1);
					speedX[idx] = randomRange(1, 2, 0) * (randomRange(1, 4, 0) - 2);
					xs[idx] = randomRange(0, 360, 0);
				}
				// randomRange(1, 10, 0) yields 1 to 9, so 5 of the 9 values pick the first colour.
				if (randomRange(1, 10, 0) % 2 == 1)
				{
					colors[idx] = 14088952;
				}
				else
				{
					colors[idx] = 16777215;
				}
			}
		}
		if (sprites != null)
		{
			sprites.dispose();
			sprites = null;
		}
		if (sprites == null)
		{
			sprites = new Item((byte) 0, true, (short) 0, (short) 0,
				(short) 0, (short) 240, (short) 320, (short) 0);
			Image img = null;
			try
			{
				// The image depends on whether map type is 2; if loading throws, img stays null
				// and is passed to loadSheet() as is.
				if (WorldScreen.getInstance().getMapType() == 2)
				{
					img = Image.createImage("/Effect/171.png");
				}
				else
				{
					img = Image.createImage("/Effect/172.png");
				}
			}
			catch (IOException e)
			{
			}
			SpriteLoader loader = SpriteLoader.loadSheet("/Effect/17.sprite", img);
			sprites.setSheet(loader);
			sprites.play(0, true);
		}
		active = true;
	}

	public static void update(int delta)
	{
		if (active)
		{
			// The one shared sprite is advanced once per update, whatever the particle count.
			sprites.update(delta);
		}
	}

	public static void draw(Graphics g)
	{
		if (active)
		{
			for (int i = 0; i < xs.length; i++)
			{
				g.setColor(colors[i]);
				if (mode == 1)
				{
					if (sizes[i] < 2)
					{
						g.setColor(12238277);
					}
					else
					{
						g.setColor(8093058);
					}
					g.drawLine(xs[i], ys[i], xs[i] + speedX[i] / sizes[i], ys[i]
						+ speedY[i] / sizes[i]);
				}
				else
				{
					g.fillRect(xs[i], ys[i], sizes[i], sizes[i]);
				}
				// Positions advance while drawing, so calling both draw() and drawSprites() in one
				// frame moves every particle twice.
				ys[i] += speedY[i];
				xs[i] += speedX[i];
				if (mode != 2 && mode != 1)
				{
					// Other modes subtract the map's view movement since its previous position,
					// keeping particles fixed to the world as it scrolls.
					xs[i] -= WorldScreen.getInstance().getMap().viewX
						- WorldScreen.getInstance().getMap().prevViewX;
					ys[i] -= WorldScreen.getInstance().getMap().viewY
						- WorldScreen.getInstance().getMap().prevViewY;
				}
				recycle(i);
			}
		}
	}

	public static void drawSprites(Graphics g)
	{
		if (active)
		{
			for (int i = 0; i < xs.length; i++)
			{
				g.setColor(colors[i]);
				sprites.draw(g, xs[i], ys[i]);
				ys[i] += speedY[i];
				xs[i] += speedX[i];
				recycle(i);
			}
		}
	}

	/**
	 * Gives y speed -3 to -9 and x speed -2 to -5.
	 */
	private static void resetParticle(int baseIndex)
	{
		speedY[baseIndex] = -randomRange(3, 10, 0);
		speedX[baseIndex] = -randomRange(2, 6, 0);
	}

	private static void recycle(int i)
	{
		// Mode 1 particles leaving the area restart at y -10 at a new x below 640, keeping their
		// speeds.
		if (mode == 1)
		{
			if (ys[i] > floorY[i] || xs[i] < -10 || xs[i] > 420
				|| ys[i] < -10)
			{
				ys[i] = -10;
				xs[i] = randomRange(0, 640, 0);
			}
		}
		else if (mode == 2)
		{
			if (xs[i] < 0 || ys[i] < 0)
			{
				// randomRange(0, 2, 1) returns -1, 0 or 1, so one of three values restarts the
				// particle on the right edge and the other two on the bottom edge.
				if (randomRange(0, 2, 1) == 0)
				{
					ys[i] = randomRange(40, 280, 0);
					xs[i] = 320;
				}
				else
				{
					xs[i] = randomRange(40, 360, 0);
					ys[i] = 240;
				}
				resetParticle(i);
			}
		}
		else if (ys[i] > floorY[i] || xs[i] < -10 || xs[i] > 420
			|| ys[i] < -10)
		{
			// Other modes get a new y, x and x speed but keep their y speed.
			ys[i] = randomRange(0, 200, 0);
			speedX[i] = randomRange(1, 2, 0) * (randomRange(1, 4, 0) - 2);
			xs[i] = randomRange(-200, 520, 0);
		}
	}

	private static Random random = new Random();

	/**
	 * With both bounds 0 it returns 0. With negative 0 the result runs from min to max - 1, so (3,
	 * 10) gives 3 to 9, and a max equal to a nonzero min divides by zero and throws. Otherwise it
	 * is the remainder by max, from -(max - 1) to max - 1.
	 */
	private static int randomRange(int min, int max, int negative)
	{
		if (min == 0 && max == 0)
		{
			return 0;
		}
		else if (negative == 0)
		{
			int range = max - min;
			return Math.abs(random.nextInt() % range) + min;
		}
		else
		{
			return random.nextInt() % max;
		}
	}
}
