/*
 * Each test enters a fresh New-game world through the Worlds helpers and drives it by sending key
 * presses to the shared GameCanvas singleton. It then advances 50 ms frames with step and checks
 * the map's width, the stage type and variant, the sprite layer's contents and the hero's
 * coordinates. Entering flushes leftover keys and touches, so a press left over from an earlier
 * test does not leak into the next one.
 */
package app.merchant;

import static app.merchant.Worlds.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.entity.Sprite;
import lib.script.engine.core.runtime.ScriptExecutor;
import main.CombatUnit;
import main.GameCanvas;
import main.Hero;
import support.MidletRunner;

/**
 * New game through WorldScreen: the map files load, the hero walks through a portal to the next stage, and a
 * blocker of the map text closes its passage while a script has set it.
 */
@RunWith(MidletRunner.class)
public class WorldMapTest {

	/**
	 * The singleton canvas the world reads its keys from, so presses sent here reach the hero on
	 * the next frame.
	 */
	private final GameCanvas canvas = GameCanvas.getInstance();
	private WorldScreen world;

	@BeforeClass
	public static void load() throws Exception {
		Worlds.loadGame(false);
	}

	/**
	 * Compares by identity rather than equals, scanning the whole layer, and answers false for a
	 * sprite that was never added.
	 */
	private boolean inLayer(Sprite s) {
		Sprite[] all = world.getMap().getSpriteLayer().getSprites();
		for (int i = 0; i < all.length; i++) {
			if (all[i] == s) return true;
		}
		return false;
	}

	@Test
	public void newGameStartsInTheTownOnItsFloor() {
		world = Worlds.enter(false);
		assertTrue(world.running);
		assertNotNull(world.getMap());
		assertEquals(960, world.getMap().getWorldWidth());
		Hero hero = world.getPlayer();
		assertTrue("the hero is on the map", inLayer(hero));
		assertTrue(hero.getMapLayer() == world.getMap().getSpriteLayer());
		// A few frames let the hero settle. 180 is the floor height that jumpMap calls also place
		// him at.
		step(world, 5);
		assertEquals("stands on the floor", 180, hero.getY());
		assertEquals(120, hero.getX());
	}

	@Test
	public void walkingIntoThePortalChangesTheStage() {
		world = Worlds.enter(false);
		Hero hero = world.getPlayer();
		canvas.onKeyPressed(Canvas.KEY_NUM6);
		// The loop is capped at 100 frames, so a portal that is never reached fails the assertion
		// instead of hanging. It stops on the first frame the stage type leaves 0.
		for (int i = 0; i < 100 && world.getMapType() == 0; i++) {
			step(world, 1);
		}
		// Released before the later frames, so the hero does not keep walking on the new stage.
		canvas.onKeyReleased(Canvas.KEY_NUM6);
		assertEquals("绿之深林", 1, world.getMapType());
		assertEquals(1, world.getMapVariant());
		assertTrue(inLayer(hero));
		assertTrue(hero.getMapLayer() == world.getMap().getSpriteLayer());
		assertEquals(1280, world.getMap().getWorldWidth());
		int enemies = 0;
		Sprite[] all = world.getMap().getSpriteLayer().getSprites();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof CombatUnit) enemies++;
		}
		assertEquals("野狼, 山贼, 弓手山贼", 3, enemies);
		step(world, 3);
		assertEquals("still on the floor", 180, hero.getY());
	}

	// the hero holds right for a second; where he got to
	private int walkRight() {
		// 20 frames of 50 ms hold the key for one second. The two frames after the release let the
		// movement finish before x is read.
		canvas.onKeyPressed(Canvas.KEY_NUM6);
		step(world, 20);
		canvas.onKeyReleased(Canvas.KEY_NUM6);
		step(world, 2);
		return world.getPlayer().getX();
	}

	@Test
	public void aBlockerSetByAScriptStopsTheHeroUntilItIsDeleted() {
		world = Worlds.enter(false);
		// the test stage /Map/1_9.txt: blocker 0 stands from x 240 to 280
		world.jumpMap((byte) 1, (byte) 9, (byte) 4, (short) 100, (short) 180);
		// Two labelled entries, close and open, each one command on blocker 0. start runs an entry
		// by its label.
		ScriptExecutor scripts = new ScriptExecutor("[close]\naddBlock 0\n[open]\ndelBlock 0\n");
		// Built for its effect only; the reference is not kept.
		new ScriptInterpreter(scripts, world);
		// The hero starts at x 100 and must get past the blocker's right edge at 280.
		assertTrue("no blocker before it is set", walkRight() > 280);
		// Puts the hero back at x 100 so the second walk starts where the first did.
		world.jumpMap((byte) 1, (byte) 9, (byte) 4, (short) 100, (short) 180);
		scripts.start("close");
		// The test relies on a single 50 ms tick running the one-line entry.
		scripts.update(50);
		assertTrue("stopped before the blocker", walkRight() <= 240);
		scripts.start("open");
		scripts.update(50);
		// No jump here, so the hero walks on from where he stopped, at 240 or less, and must now
		// pass 280.
		assertTrue("through once it is deleted", walkRight() > 280);
	}
}
