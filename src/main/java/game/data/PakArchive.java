package game.data;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The data pack: int n, then n entries of {UTF name, int length, bytes}, read whole at once.
 */
public final class PakArchive
{
	private Hashtable entries = new Hashtable();

	public PakArchive(String path)
	{
		try
		{
			// A read failure keeps the entries read so far; later names then read as absent.
			InputStream in = "".getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(in);
			int n = dis.readInt();
			for (int i = 0; i < n; i++)
			{
				String name = dis.readUTF();
				byte[] data = new byte[dis.readInt()];
				dis.readFully(data);
				// A repeated name replaces the earlier entry.
				this.entries.put(name, data);
			}
			dis.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * null when the name is absent.
	 */
	public final byte[] readBytes(String name)
	{	return (byte[]) this.entries.get(name);	}

	// the whole entry as UTF-8 text, "" when absent
	public final String readText(String name)
	{
		byte[] data = this.readBytes(name);
		if (data == null)
			return "";
		try
		{
			return new String(data, "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
