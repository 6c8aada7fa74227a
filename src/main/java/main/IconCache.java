/*
 * Cuts single icons out of strips of square icons on first request and keeps them in one shared
 * table keyed by group and index.
 */
package main;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Item and equipment icons: /Icon/i<group>.png is a strip of square icons, index picks one.
 */
public final class IconCache
{
	private static Hashtable icons = new Hashtable();

	public static Image getIcon(byte group, byte index)
	{
		String key = group + "_" + index;
		Image icon = (Image) icons.get(key);
		if (icon == null)
		{
			try
			{
				Image strip = Image.createImage("/Icon/i" + group + ".png");
				int size = strip.getHeight();
				// Icons are as wide as the strip is tall; an index past the strip's end falls back
				// to icon 0, cached under the requested key. Example: a 96 by 32 strip holds 3
				// icons, so index 3 picks icon 0.
				if ((index + 1) * size > strip.getWidth())
					index = 0;
				icon = Image.createImage(strip, index * size, 0, Math.min(size, strip.getWidth()), size, 0);
				icons.put(key, icon);
			}
			catch (Exception e)
			{
				// A failed load caches nothing, so later calls try again.
				return null;
			}
		}
		return icon;
	}
}
