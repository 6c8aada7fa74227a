/*
 * Checks the hero's movement in the town of a new game by pressing keys or pointer taps on the
 * shared canvas, stepping the world frame by frame, then reading back position, state and facing.
 * As these tests read them, state 0 is idle, 1 walking, 2 a jump and 3 a double jump; facing 3 is
 * left and 4 is right.
 */
package app.merchant;

import static app.merchant.Worlds.step;
import static app.merchant.Worlds.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.event.Event;
import main.GameCanvas;
import main.Hero;
import support.MidletRunner;

/**
 * The hero in the town of a New game, stepped as the world steps him every 50 ms frame.
 */
@RunWith(MidletRunner.class)
public class HeroMoveTest {

	private final GameCanvas canvas = GameCanvas.getInstance();
	private WorldScreen world;
	private Hero hero;

	@BeforeClass
	public static void load() throws Exception {
		Worlds.loadGame(false);
	}

	@Before
	public void enterTheTown() {
		// Each test re-enters the town, so each starts from the same spot; two frames run before
		// any key is pressed.
		world = Worlds.enter(false);
		hero = world.getPlayer();
		step(world, 2);
	}

	@Test
	public void walksWhileAnArrowIsHeldAndStopsAtTheMapEdge() {
		assertEquals("stands on the floor", 180, hero.getY());
		assertEquals(0, hero.getState());
		int x0 = hero.getX();
		canvas.onKeyPressed(Canvas.KEY_NUM6);
		step(world, 6);
		assertEquals("walks", 1, hero.getState());
		// Six frames with the key held give five 18 px steps, so the hero moves on one frame fewer
		// than the key is held.
		assertEquals("18 px a frame at level 10", x0 + 5 * 18, hero.getX());
		assertTrue("the camera follows", world.getMap().viewX > 0);
		canvas.onKeyReleased(Canvas.KEY_NUM6);
		step(world, 2);
		assertEquals("stops on release", 0, hero.getState());
		// The first frame after release still moves once, which makes six steps in all.
		assertEquals("after one more step", x0 + 6 * 18, hero.getX());
		canvas.onKeyPressed(Canvas.KEY_NUM4);
		step(world, 20);
		assertEquals("faces left", 3, hero.getFlip());
		// Twenty frames to the left are more than enough to reach the edge, where x is held at 12
		// and the camera is back at 0.
		assertEquals("held at the left edge", 12, hero.getX());
		assertEquals(0, world.getMap().viewX);
		canvas.onKeyReleased(Canvas.KEY_NUM4);
	}

	@Test
	public void jumpsDoubleJumpsAndLands() {
		tap(world, Canvas.KEY_NUM2);
		assertEquals("jump", 2, hero.getState());
		step(world, 3);
		int top = hero.getY();
		assertTrue(top < 140);
		tap(world, Canvas.KEY_NUM2);
		assertEquals("double jump", 3, hero.getState());
		step(world, 8);
		assertTrue("higher", hero.getY() < top - 40);
		tap(world, Canvas.KEY_NUM2);
		// A third press in the air starts no new jump.
		assertTrue("no third jump", hero.getState() != 2);
		step(world, 20);
		assertEquals("back on the floor", 180, hero.getY());
		assertEquals("idle again after landing", 0, hero.getState());
	}

	@Test
	public void oneAndThreeJumpUpLeftAndUpRight() {
		tap(world, Canvas.KEY_NUM1);
		step(world, 2);
		assertEquals(3, hero.getFlip());
		assertTrue("up and to the left", hero.getX() < 100 && hero.getY() < 180);
		step(world, 30);
		int x = hero.getX();
		tap(world, Canvas.KEY_NUM3);
		step(world, 2);
		assertEquals(4, hero.getFlip());
		assertTrue("up and to the right", hero.getX() > x && hero.getY() < 180);
	}

	@Test
	public void aDoubleDownDodgesTheNextHits() {
		long full = hero.getHealth();
		tap(world, Canvas.KEY_NUM8);
		step(world, 2);
		tap(world, Canvas.KEY_NUM8);
		// An Event of type 0 sent straight to the hero is a hit. Right after the second down tap
		// it takes no health; four frames later it does.
		hero.handleEvent(new Event((short) 0, hero));
		assertEquals("dodged", full, hero.getHealth());
		step(world, 4);
		hero.handleEvent(new Event((short) 0, hero));
		assertTrue("hit once the dodge is over", hero.getHealth() < full);
	}

	@Test
	public void tapsWalkAndJumpToo() {
		int x0 = hero.getX();
		// Holding the pointer right of the hero walks like the right key: three frames give two 18
		// px steps.
		canvas.onPointer(300, 180);
		step(world, 3);
		assertEquals("holding right of the hero walks right", x0 + 2 * 18, hero.getX());
		canvas.onPointerReleased();
		step(world, 2);
		assertEquals(0, hero.getState());
		canvas.onPointer(hero.getScreenX(), 20);
		canvas.onPointerReleased();
		step(world, 1);
		assertEquals("a tap above the hero jumps", 2, hero.getState());
		step(world, 30);
		long full = hero.getHealth();
		for (int i = 0; i < 2; i++) {
			// Two taps below the hero, one frame apart, act like the double down press.
			canvas.onPointer(hero.getScreenX(), 230);
			canvas.onPointerReleased();
			step(world, 1);
		}
		hero.handleEvent(new Event((short) 0, hero));
		assertEquals("two taps below the hero dodge", full, hero.getHealth());
	}
}
