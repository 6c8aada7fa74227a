/*
 * The tests exercise MessageBox and TypingLabel on their own, with no world. A long text must
 * finish typing within a bounded number of 50 ms updates, and an empty text must paint and report
 * finished. A pixel check on an off-screen image compares the fully drawn first character with the
 * one at the cursor.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import support.MidletRunner;

/** The message box's text as it types itself out, one character a tick, the one at the cursor fading in. */
@RunWith(MidletRunner.class)
public class MessageBoxTest {

	@Test
	public void aTextLongerThan127CharactersTypesOutToItsEnd() {
		MessageBox box = new MessageBox(53, 47, 213, 106);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 130; i++) text.append('字');
		box.setText(text.toString());
		// At one character a tick, 130 characters need 130 updates. The cap of 200 leaves room
		// while turning a stuck box into a failure rather than a hang.
		for (int i = 0; i < 200 && !box.isFinished(); i++) box.update(50);
		assertTrue(box.isFinished());
	}

	@Test
	public void anEmptyTextDrawsAndIsFinishedAtOnce() {
		UiRenderer.loadResources();
		MessageBox box = new MessageBox(53, 47, 213, 106);
		box.setText("");
		box.paint(Image.createImage(320, 240).getGraphics());
		box.update(50);
		assertTrue("its message loop can be left", box.isFinished());
	}

	@Test
	public void theCharacterAtTheCursorIsDrawnHalfBrightWhileTheFirstIsWhite() {
		TypingLabel label = new TypingLabel(0, 0, 100, 30);
		label.lineStep = FontUtil.lineHeight;
		label.setText("一一");
		Image screen = Image.createImage(100, 30);
		Graphics g = screen.getGraphics();
		// A pure blue background keeps the red channel at zero everywhere except where text is
		// drawn, which is what brightest measures.
		g.setColor(0x0000ff);
		g.fillRect(0, 0, 100, 30);
		g.setFont(FontUtil.font);
		label.paint(g);
		int width = FontUtil.font.charWidth('一');
		// The first character covers columns 0 up to width, and the second starts at column width.
		int first = brightest(screen, 0, width);
		assertTrue("the first character is drawn", first > 0x80);
		// A tolerance of 2 allows for rounding of the halved colour.
		assertEquals("the character at the cursor, at half its brightness", first / 2.0, brightest(screen, width, width), 2);
	}

	// the highest red value in the columns x to x + width
	private static int brightest(Image screen, int x, int width) {
		int[] rgb = new int[width * screen.getHeight()];
		screen.getRGB(rgb, 0, width, x, 0, width, screen.getHeight());
		int red = 0;
		// Shifting by 16 and masking with 0xff takes the red byte of each ARGB pixel.
		for (int i = 0; i < rgb.length; i++) red = Math.max(red, rgb[i] >> 16 & 0xff);
		return red;
	}
}
