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
import main.CombatUnit;
import main.GameCanvas;
import main.Hero;
import main.SaveManager2;
import support.MidletRunner;

/**
 * New game and Continue through WorldScreen: the map files load, the hero walks through a portal to the next stage,
 * and a save brings back the same stage and position.
 */
@RunWith(MidletRunner.class)
public class WorldMapTest {

	private final GameCanvas canvas = GameCanvas.getInstance();
	private WorldScreen world;

	@BeforeClass
	public static void load() throws Exception {
		Worlds.loadGame(false);
	}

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
		assertTrue(hero.getScene2() == world.getMap().getSpriteLayer());
		step(world, 5);
		assertEquals("stands on the floor", 180, hero.getY());
		assertEquals(120, hero.getX());
	}

	@Test
	public void walkingIntoThePortalChangesTheStage() {
		world = Worlds.enter(false);
		Hero hero = world.getPlayer();
		canvas.onKeyPressed(Canvas.KEY_NUM6);
		for (int i = 0; i < 100 && world.getMapType() == 0; i++) {
			step(world, 1);
		}
		canvas.onKeyReleased(Canvas.KEY_NUM6);
		assertEquals("绿之深林", 1, world.getMapType());
		assertEquals(1, world.getMapVariant());
		assertTrue(inLayer(hero));
		assertTrue(hero.getScene2() == world.getMap().getSpriteLayer());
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

	@Test
	public void continueRestoresTheStageAndThePosition() {
		world = Worlds.enter(false);
		world.jumpMap((byte) 1, (byte) 2, (byte) 3, (short) 500, (short) 180);
		SaveManager2.saveGame(0);
		// the title's Continue: a new session that reads the save
		world = Worlds.enter(true);
		assertEquals(1, world.getMapType());
		assertEquals(2, world.getMapVariant());
		assertEquals(500, world.getPlayer().getX());
		assertEquals(180, world.getPlayer().getY());
		assertTrue(inLayer(world.getPlayer()));
	}
}
