package main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import game.sprite.SpriteLoader;

/**
 * Reference-counted cache of sprite sheets keyed by (id, variant): /Effect/<id>.sprite (or /Effect/<id>_<variant>.sprite
 * when there is one) cut from /Effect/<id><variant>.png.
 */
public final class Effects {

	/** Sheet ids of the hero's gear layers drawn in front of and behind the body; the variant is the equipment id. */
	private static final byte FRONT_ID = 14;
	private static final byte BACK_ID = 15;

	/** key -> Object[] { SpriteLoader, int[] { count } } */
	private static Hashtable sheets = new Hashtable();

	private static Integer key(byte id, byte variant) {
		// id fills the high byte and variant the low byte: (14, 3) gives 0x0E03. The masks stop
		// negative bytes from spilling into the other byte.
		return new Integer(((id & 0xFF) << 8) | (variant & 0xFF));
	}

	/**
	 * Returns the sheet, loading it on first use, and counts one more user. Returns null when the
	 * files cannot be read.
	 */
	public static SpriteLoader acquire(byte id, byte variant) {
		Integer k = key(id, variant);
		Object[] entry = (Object[]) sheets.get(k);
		if (entry == null) {
			Image image = null;
			try {
				image = Image.createImage("/Effect/" + id + variant + ".png");
			} catch (Exception e) {
				// no image: the sheet loads without one
			}
			// a character drawn in a variant of an effect's sheet id has its own actions in /Effect/<id>_<variant>.sprite
			String path = "/Effect/" + id + "_" + variant + ".sprite";
			// The stream only checks that the variant file exists, so it is closed at once.
			InputStream in = path.getClass().getResourceAsStream(path);
			if (in == null) {
				path = "/Effect/" + id + ".sprite";
			} else {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			SpriteLoader sheet = SpriteLoader.loadSheet(path, image);
			// A failed load is neither cached nor counted, so the next acquire tries again.
			if (sheet == null) {
				return null;
			}
			entry = new Object[] { sheet, new int[1] };
			sheets.put(k, entry);
		}
		((int[]) entry[1])[0]++;
		return (SpriteLoader) entry[0];
	}

	/**
	 * Counts one user less; the sheet is dropped from the cache when nobody uses it.
	 */
	public static void release(byte id, byte variant) {
		Integer k = key(id, variant);
		Object[] entry = (Object[]) sheets.get(k);
		// Releasing a key that is not cached does nothing.
		if (entry != null && --((int[]) entry[1])[0] <= 0) {
			sheets.remove(k);
		}
	}

	public static SpriteLoader frontSprite(int equipId) {
		// An equipment id of 200 casts to -56, and key masks it back to 200.
		return acquire(FRONT_ID, (byte) equipId);
	}

	public static SpriteLoader backSprite(int equipId) {
		return acquire(BACK_ID, (byte) equipId);
	}

	/**
	 * Drops every cached sheet; sprites that hold one keep it.
	 */
	public static void clear() {
		// Counts are lost too. A release after this finds nothing, and the next acquire loads a
		// new sheet.
		sheets.clear();
	}
}
