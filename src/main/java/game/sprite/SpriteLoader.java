/*
 * Reads binary sprite-sheet resources into sequences of frame sprites. Each file holds a header,
 * tile rectangles cut from a shared image, frame records built from those tiles with hit boxes,
 * and finally sequences that list frame indices with an optional short per entry. loadSheet builds
 * a new loader from one file; appendFile parses another file the same way and appends its
 * sequences after the existing ones, so earlier indices stay valid. The per-entry shorts end up in
 * getOffsets, which Target reads as frame durations, while getBoxes returns only what setBoxes
 * stored.
 */
package game.sprite;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import main.TimedState;

public final class SpriteLoader 
{
	/**
	 * Indexed as cells[sequence][frame]; several entries can point at the same frame sprite when a
	 * file lists it more than once.
	 */
	private Sprite[][] cells;
	/**
	 * Parallel to cells, with one row per sequence; a row stays null when that sequence was stored
	 * without per-entry values.
	 */
	private short[][] offsets;
	private short[][][] boxes;

	private void addCells(Sprite[][] blocks)
	{
		// Existing sequences keep their indices and the new ones follow them, so 3 loaded plus 2
		// appended gives the new ones indices 3 and 4. cells must already be non-null, as it is
		// after loadSheet.
		Sprite[][] ret = new Sprite[cells.length + blocks.length][];

		for (int i = 0; i < cells.length; ++i) {
			ret[i] = cells[i];
		}

		for (int i = 0; i < blocks.length; ++i) {
			ret[i+cells.length] = blocks[i];
		}

		cells = null;
		cells = ret;
	}

	private void addOffsets(short[][] offset)
	{
		// Grows offsets the same way so its rows stay aligned with cells.
		short[][] ret = new short[offsets.length + offset.length][];

		for (int i = 0; i < offsets.length; ++i) {
			ret[i] = offsets[i];
		}

		for (int i = 0; i < offset.length; ++i) {
			ret[i+offsets.length] = offset[i];
		}    	

		offsets = null;
		offsets = ret;
	}

	public final void setBoxes(short[][][] mask) {
		boxes = mask;
	}

	public final int getCellCount() {
		return cells.length;
	}

	public final int getRowSize(int index) {
		return cells[index].length;
	}    

	public final short[][] getOffsets() {
		return offsets;
	}

	public final short[][][] getBoxes() {
		return boxes;
	}

	public final Sprite getCell(int i, int j) {
		return cells[i][j];
	}    

	public static SpriteLoader loadSheet(String path, Image image) {
		SpriteLoader mc = null;

		try {
			// The String's class serves only to reach getResourceAsStream with an absolute
			// classpath path. A missing resource shows up as an exception on the first read, which
			// the catch below turns into a null result.
			InputStream is = path.getClass().getResourceAsStream(path);
			DataInputStream dataIs = new DataInputStream(is);
			// The header is an int tag, a version byte and an attribute byte. Bit 0 of the
			// attributes must be set; bit 1 clear means tile rectangles follow, and bit 1 set
			// means none are read, so the tile array keeps only nulls.
			int magic = dataIs.readInt();

			boolean fragments = true;
			if (magic != 0x53505258) {
				throw new Exception("invalid SpriteX format\n");
			} else {
				byte version = dataIs.readByte();
				if (version == 0x22) {
					byte attrs = dataIs.readByte();

					if ((attrs & 0x01) == 0x01) {
						if ((attrs & 0x02) == 0x00) {
							fragments = true;
						} else {
							fragments = false;
						}
					} else {
						throw new Exception("byte sequence error\n");
					}
				} else {
					throw new Exception("version no matching\n");
				}
			}

			Tile[] fragment;
			int count1 = dataIs.readInt();

			fragment = new Tile[count1];
			if (fragments) {
				short x = 0;
				short y = 0;
				short w = 0;
				short h = 0;
				for (int i=0; i<count1; ++i) {
					x = dataIs.readShort();
					y = dataIs.readShort();
					w = dataIs.readShort();
					h = dataIs.readShort(); 
					int[] data = TimedState.getRegion(image, 0, w, x, y, w, h); 
					// Each rectangle's pixels, fetched from the source image by
					// TimedState.getRegion, become a separate image with alpha kept.
					Image clip = Image.createRGBImage(data, w, h, true);
					fragment[i] = new Tile(); 
					fragment[i].setImage(clip);
				}
			}
			int st_cnt = dataIs.readInt();               

			int sequences = st_cnt;
			Sprite[] elements = new Sprite[sequences];

			// A frame record holds entry, box and point counts and four bound shorts. Then come
			// entries of tile index, x offset, y offset and flag, then four-short hit boxes, then
			// two-short points.
			for (int i=0; i<sequences; ++i) {
				elements[i] = new Sprite();
				int entryCount = dataIs.readInt();
				int boxCount = dataIs.readInt();
				int pointCount = dataIs.readInt();
				short x = dataIs.readShort();
				short y = dataIs.readShort();
				short z = dataIs.readShort();
				short w = dataIs.readShort();
				elements[i].setBounds(x, y, z, w);
				short[][] segments = new short[entryCount][4];
				Tile[] frames = new Tile[entryCount];
				byte[] flags = new byte[entryCount];
				int test = 0;
				for (int j=0; j<entryCount; ++j) {
					test = dataIs.readShort();
					frames[j] = fragment[test];
					// Only columns 0 and 1 of each offset row are filled; columns 2 and 3 stay 0.
					segments[j][0] = dataIs.readShort();
					segments[j][1] = dataIs.readShort();
					test = dataIs.readShort();	
					// The flag is read as a short and keeps only its low 8 bits.
					flags[j] = (byte)test;
				}
				elements[i].setTiles(frames);
				elements[i].setOffsets(segments);
				elements[i].setFlags(flags);
				short[][] regions = new short[boxCount][4];
				for (int j=0; j<boxCount; ++j) {
					x = dataIs.readShort();
					y = dataIs.readShort();
					z = dataIs.readShort();
					w = dataIs.readShort();
					regions[j][0] = x;
					regions[j][1] = y;
					regions[j][2] = z;
					regions[j][3] = w;
				}
				elements[i].setHitBoxes(regions);

				// point data is read to advance the stream but not kept
				short[][] points = new short[pointCount][2];
				for (int j=0; j<pointCount; ++j) {
					x = dataIs.readShort();
					y = dataIs.readShort();
					points[j][0] = x;
					points[j][1] = y;
				}             
			}

			short[][] segs;
			int instances = dataIs.readInt();
			Sprite[][] entities = new Sprite[instances][];
			segs = new short[instances][];
			int instance_cnt = instances;
			// A sequence record holds an entry count, a has_pos byte and an int that is read past.
			// Then come frame index and value pairs when has_pos is 1, or bare frame indices
			// otherwise.
			for (int i=0; i<instance_cnt; ++i) {
				int elems = dataIs.readInt();
				byte has_pos = dataIs.readByte();
				entities[i] = new Sprite[elems];
				if (has_pos == 1) {
					segs[i] = new short[elems];
				}
				int list_cnt = dataIs.readInt();  

				if (has_pos == 1) {
					for (int j=0; j<elems; ++j) {
						int idx = dataIs.readShort();
						entities[i][j] = elements[idx];
						int pos = dataIs.readShort();
						segs[i][j] = (short)pos;
					}             
				} else {
					for (int j=0; j<elems; ++j) {
						int time = 0;
						time = dataIs.readShort(); 
						entities[i][j] = elements[time];
					}
				}
			}
			is.close();
			// The loader is created only after the whole file has parsed, so any failure yields
			// null rather than a partly filled loader.
			mc = new SpriteLoader();
			mc.cells = entities;
			mc.offsets = segs;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mc;
	}

	public final SpriteLoader appendFile(String path, Image image) {
		try {
			InputStream is = path.getClass().getResourceAsStream(path);
			DataInputStream dataIs = new DataInputStream(is);

			int magic = dataIs.readInt();
			boolean fragments = true;
			if (magic != 0x53505258) {
				throw new Exception("invalid SpriteX format\n");
			} else {
				byte version = dataIs.readByte();
				if (version == 0x22) {
					byte attrs = dataIs.readByte();
					if ((attrs & 0x01) == 0x01) {
						if ((attrs & 0x02) == 0x00) {
							fragments = true;
						} else {
							fragments = false;
						}
					} else {
						throw new Exception("byte sequence error\n");
					}
				} else {
					throw new Exception("version no matching\n");
				}
			}

			Tile[] fragment;
			int count1 = dataIs.readInt();        

			fragment = new Tile[count1];
			if (fragments) {
				short x = 0;
				short y = 0;
				short w = 0;
				short h = 0;
				for (int i=0; i<count1; ++i) {
					x = dataIs.readShort();
					y = dataIs.readShort();
					w = dataIs.readShort();
					h = dataIs.readShort(); 

					int[] data = TimedState.getRegion(image, 0, w, x, y, w, h); 
					Image clip = Image.createRGBImage(data, w, h, true);
					fragment[i] = new Tile(); 
					fragment[i].setImage(clip);
				}
			}

			int st_cnt = dataIs.readInt();   
			int sequences = st_cnt;
			Sprite[] elements = new Sprite[sequences];

			for (int i=0; i<sequences; ++i) {
				elements[i] = new Sprite();
				int entryCount = dataIs.readInt();
				int boxCount = dataIs.readInt();
				int pointCount = dataIs.readInt();

				short x = dataIs.readShort();
				short y = dataIs.readShort();
				short z = dataIs.readShort();
				short w = dataIs.readShort();

				elements[i].setBounds(x, y, z, w);
				short[][] segments = new short[entryCount][4];
				Tile[] frames = new Tile[entryCount];
				byte[] flags = new byte[entryCount];

				int test = 0;
				for (int j=0; j<entryCount; ++j) {
					test = dataIs.readShort();
					frames[j] = fragment[test];
					segments[j][0] = dataIs.readShort();
					segments[j][1] = dataIs.readShort();
					test = dataIs.readShort();	
					flags[j] = (byte)test;
				}

				elements[i].setTiles(frames);
				elements[i].setOffsets(segments);
				elements[i].setFlags(flags);

				short[][] regions = new short[boxCount][4];             
				for (int j=0; j<boxCount; ++j) {
					x = dataIs.readShort();
					y = dataIs.readShort();
					z = dataIs.readShort();
					w = dataIs.readShort();
					regions[j][0] = x;
					regions[j][1] = y;
					regions[j][2] = z;
					regions[j][3] = w;
				}
				elements[i].setHitBoxes(regions);

				// point data is read to advance the stream but not kept
				short[][] points = new short[pointCount][2];
				for (int j=0; j<pointCount; ++j) {
					x = dataIs.readShort();
					y = dataIs.readShort();
					points[j][0] = x;
					points[j][1] = y;
				}             
			}

			short[][] segs;
			int instances = dataIs.readInt();
			Sprite[][] entities = new Sprite[instances][];
			segs = new short[instances][];
			int instance_cnt = instances;

			for (int i=0; i<instance_cnt; ++i) {
				int elems = dataIs.readInt();
				byte has_pos = dataIs.readByte();
				entities[i] = new Sprite[elems];
				if (has_pos == 1) {
					segs[i] = new short[elems];
				}
				int list_cnt = dataIs.readInt();  

				if (has_pos == 1) {
					for (int j=0; j<elems; ++j) {
						int idx = dataIs.readShort();
						entities[i][j] = elements[idx];
						int pos = dataIs.readShort();
						segs[i][j] = (short)pos;
					}             
				} else {
					for (int j=0; j<elems; ++j) {
						int time = 0;
						time = dataIs.readShort(); 
						entities[i][j] = elements[time];
					}
				}
			}

			is.close();
			// Sequences are appended only after a full parse, so a failed file leaves this loader
			// unchanged; this is still returned, and boxes keep their earlier value.
			addCells(entities);
			addOffsets(segs);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}	

	public final void dispose() {
		int len1 = 0;
		int len2 = 0;
		if (cells != null) {
			len1 = cells.length;
			for (int i=0; i<len1; ++i) {
				if (cells[i] != null) {
					len2 = cells[i].length;
					for (int j=0; j<len2; ++j) {
						if (cells[i][j] != null) {
							// Each frame sprite's release is called before the reference is
							// dropped. Afterwards cells and offsets are null, so the getters must
							// not be used.
							cells[i][j].release();
							cells[i][j] = null;
						}
					}
					cells[i] = null;
				}
			}
			cells = null;
		}
		offsets = null;
		boxes = null;
	}
}
