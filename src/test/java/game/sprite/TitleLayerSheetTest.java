package game.sprite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.entity.Item;
import support.MidletRunner;

/** The title's layers: a sheet cut from its PNG, played as TitleScene plays it. */
@RunWith(MidletRunner.class)
public class TitleLayerSheetTest {

	@Test
	public void theMenuMoveActionPlaysOnceAndTheIdleLoops() throws Exception {
		SpriteLoader sheet = SpriteLoader.loadSheet("/GameUIRes/fm/0.sprite", Image.createImage("/GameUIRes/fm/0.png"));
		assertNotNull(sheet);
		assertTrue("slide-in distance", sheet.getCell(0, 0).getBoundH() - sheet.getCell(0, 0).getBoundW() > 0);
		Item layer = new Item((byte) 0, false, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
		layer.setSheet(sheet);

		layer.play(1, false);
		int frames = 0;
		while (!layer.isLastFrame() && frames < 200) {
			layer.update(50);
			frames++;
		}
		assertTrue("the one-shot action ends", layer.isLastFrame());

		layer.play(0, true);
		for (int i = 0; i < 200; i++) {
			layer.update(50);
			assertFalse("the idle action never ends", layer.isLastFrame());
		}
	}
}
