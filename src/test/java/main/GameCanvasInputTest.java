/*
 * Tests send key and pointer events to the GameCanvas singleton, then call updateInput to latch
 * them the way a frame does. They then read the pressed and held state for that frame. Since every
 * test shares the one canvas, clear empties the key and touch state and latches once before each
 * test.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import support.MidletRunner;

/** The key and touch state every screen reads, as the title menu uses it. */
@RunWith(MidletRunner.class)
public class GameCanvasInputTest {

	private final GameCanvas canvas = GameCanvas.getInstance();

	@Before
	public void clear() {
		GameCanvas.flushInput();
		GameCanvas.resetTouch();
		// Latching after the flush starts each test from a frame with nothing pressed.
		canvas.updateInput();
	}

	@Test
	public void aPressCountsOnceWhileTheHoldLasts() {
		canvas.onKeyPressed(Canvas.KEY_NUM5);
		// A press becomes visible only after updateInput latches it.
		canvas.updateInput();
		assertTrue("5 confirms (FIRE or 5)", GameCanvas.isKeyPressed(262656));
		assertTrue(GameCanvas.isKeyPressed(-1));
		assertFalse("8 is not 5", GameCanvas.isKeyPressed(36864));
		canvas.updateInput();
		assertFalse("the press is gone the next frame", GameCanvas.isKeyPressed(262656));
		assertTrue("but the key is still held", GameCanvas.isKeyHeld(262656));
		canvas.onKeyReleased(Canvas.KEY_NUM5);
		canvas.updateInput();
		assertFalse(GameCanvas.isKeyHeld(262656));
	}

	@Test
	public void aTapBetweenTwoFramesIsNotLost() {
		// Pressed and released before any update, yet still reported as pressed on the next frame.
		canvas.onKeyPressed(-7);
		canvas.onKeyReleased(-7);
		canvas.updateInput();
		assertTrue("right soft key", GameCanvas.isKeyPressed(2));
		assertFalse("not the left one", GameCanvas.isKeyPressed(1));
		canvas.onKeyPressed(Canvas.KEY_STAR);
		// A press that has not been latched yet is dropped by the flush.
		GameCanvas.flushInput();
		canvas.updateInput();
		assertFalse("flushed before the frame", GameCanvas.isKeyPressed(-1));
	}

	@Test
	public void aTouchIsATapForOneFrameAndAHoldUntilReleased() {
		// Both the tap and the held coordinates take this point on the next latch.
		canvas.onPointer(104, 142);
		canvas.updateInput();
		assertEquals(104, canvas.pointerX);
		assertEquals(142, canvas.pointerY);
		assertEquals(104, canvas.heldX);
		canvas.updateInput();
		// The tap coordinate goes back to 0 one frame later, while the held and last coordinates
		// keep the point.
		assertEquals("no new tap", 0, canvas.pointerX);
		assertEquals("still held", 142, canvas.heldY);
		assertEquals(104, canvas.lastX);
		canvas.onPointerReleased();
		canvas.updateInput();
		// After the release, the held coordinate is 0 from the next latch.
		assertEquals(0, canvas.heldX);
	}
}
