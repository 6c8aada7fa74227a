/*
 * Loads sprite frames from a binary resource and draws them. load checks the header, cuts a table
 * of tile images out of a shared image, then builds one Sprite per frame. Each frame holds its
 * bounds, its placed tiles with offsets and flags, and its collision rectangles. paint places each
 * tile relative to an anchor point. For a non-zero frame transform it also reflects the tile's
 * position and combines the tile's flag with the transform through FlipTable. release clears the
 * tile images and the per-frame arrays.
 */
package game.sprite;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.game.engine.core.transform.FlipTable;
import main.TimedState;

public final class Sprite {
    /**
     * flags, tiles and offsets are parallel: entry i of each describes the i-th placed tile, and
     * paint reads all three with the same index, so they must be equal in length.
     */
    private byte[] flags;
    private Tile[] tiles;
    private short[][] offsets;
    private short[][] hitBoxes;
    private short boundX, boundY, boundW, boundH;

    public final void setTiles(Tile[] tiles) {
        this.tiles = tiles;
    }

    public final void setOffsets(short[][] aRGend) {
        this.offsets = aRGend;
    }

    public final void setFlags(byte[] rs) {
        this.flags = rs;
    }

    public final void setHitBoxes(short[][] rectWidthFrames) {
        this.hitBoxes = rectWidthFrames;
    }

    public final void setBounds(short x, short y, short width, short height) {
        this.boundX = x;
        this.boundY = y;
        this.boundW = width;
        this.boundH = height;
    }

    public final short getBoundX() {
        return this.boundX;
    }

    public final short getBoundY() {
        return this.boundY;
    }

    public final short getBoundW() {
        return this.boundW;
    }

    public final short getBoundH() {
        return this.boundH;
    }

    public final short[][] getHitBoxes() {
        return this.hitBoxes;
    }

    /**
     * x and y are the anchor point; transform picks one of eight transforms, and 0 draws tiles
     * at their plain offsets.
     */
    public final void paint(Graphics g, int x, int y, byte transform) {
        // With no frame transform, each tile keeps its own flag and sits at anchor plus offset.
        if (transform == 0) {
            int dx, dy;
            for (int i = 0; i < this.tiles.length; i++) {
                dx = x + this.offsets[i][0];
                dy = y + this.offsets[i][1];
                this.tiles[i].paint(g, dx, dy, this.flags[i]);
            }
        } else {
            int mode, dx, dy;
            for (int i = 0; i < this.tiles.length; i++) {
                dx = x + this.offsets[i][0];
                dy = y + this.offsets[i][1];
                mode = this.flags[i];

                int width = this.tiles[i].getWidth();
                int height = this.tiles[i].getHeight();
                // Bit 4 of the tile flag swaps the footprint, so a 16x8 tile with flag 5 counts as
                // 8 wide and 16 tall in the placement below.
                if ((mode & 4) != 0) {
                    int temp = height;
                    height = width;
                    width = temp;
                }
                // diffX and diffY are the negated offsets, which the cases below use to reflect
                // the tile around the anchor.
                int diffX = x - dx;
                int diffY = y - dy;
                // The tile's final flag is looked up by its own flag first and then the frame
                // transform.
                byte flag = FlipTable.transforms[mode][transform];
                // Case 2 example: a tile at offset x 10 and 16 wide gets dx = x - 16 - 10, so its
                // right edge lands 10 pixels left of the anchor. Case 4 swaps the axes, giving dx
                // = x + offset y and dy = y + offset x.
                switch (transform) {
                case 0:
                    break;
                case 1:
                    dy = y - height + diffY;
                    break;
                case 2:
                    dx = x - width + diffX;
                    break;
                case 3:
                    dx = x - width + diffX;
                    dy = y - height + diffY;
                    break;
                case 4:
                    dx = x - diffY;
                    dy = y - diffX;
                    break;
                case 5:
                    dx = x - height + diffY;
                    dy = y - diffX;
                    break;
                case 6:
                    dx = x - diffY;
                    dy = y - width + diffX;
                    break;
                case 7:
                    dx = x - height + diffY;
                    dy = y - width + diffX;
                    break;
                default:
                    break;
                }

                this.tiles[i].paint(g, dx, dy, (byte) flag);
            }
        }
    }

    /**
     * Any exception ends reading silently. If it comes before the frame array exists, the result
     * is null. Otherwise the array is returned with the frame in progress only partly set and
     * later slots null.
     */
    public static Sprite[] load(String url,Image globImage) {
        Sprite[] sprites = null;
        DataInputStream input;
        try {
            InputStream inputStream = url.getClass().getResourceAsStream(url);
            input = new DataInputStream(inputStream);
            int i = 0;
            int val = input.readInt();
            // The header must start with a fixed four-byte marker followed by version byte 0x22;
            // either mismatch ends loading.
            if (val != 0x53505258) {
                throw new Exception("invalid SpriteX format\n");
            }
            if (input.readByte() != 0x22) {
                throw new Exception("version no matching\n");
            }
            byte flags = input.readByte();
            // Bit 0 of the flags byte must be set. Bit 1 decides whether tile images are cut from
            // globImage here.
            if ((flags & 0x1) != 1)
                throw new Exception("byte sequence error\n");
            boolean useTileImage = (flags & 0x2) != 0;
            int imageNum = input.readInt();
            Tile[] tiles = new Tile[imageNum];
            if (!useTileImage) {
                short tileX, tileY, tileW, tileH;
                Image img;
                for (i = 0; i < imageNum; i++) {
                    tileX = input.readShort();
                    tileY = input.readShort();
                    tileW = input.readShort();
                    tileH = input.readShort();
                    
                    // createRGBImage with alpha processing on turns the pixels from
                    // TimedState.getRegion, for the rectangle just read, into the tile's image.
                    img = Image.createRGBImage(TimedState.getRegion(globImage, 0, tileW, tileX, tileY, tileW, tileH),tileW, tileH, true);
                    
                    tiles[i] = new Tile();
                    tiles[i].setImage(img);
                }
            }
            int framesNum = input.readInt();
            sprites = new Sprite[framesNum];
            for (i = 0; i < framesNum; i++) {
                sprites[i] = new Sprite();
                // The three counts and the bounds precede the tile data, in this fixed order.
                int frameTilesNum = input.readInt();
                int collisionRectsNum = input.readInt();
                int remainRectsNum = input.readInt();
                short boundX = input.readShort();
                short boundY = input.readShort();
                short boundW = input.readShort();
                short boundH = input.readShort();
                sprites[i].setBounds(boundX, boundY, boundW, boundH);
                Tile[] frameTiles = new Tile[frameTilesNum];
                // Offsets get four slots, but only the first two, x and y, are filled and read by
                // paint.
                short[][] frameCoords = new short[frameTilesNum][4];
                byte[] frameRSs = new byte[frameTilesNum];
                for (int j = 0; j < frameTilesNum; j++) {
                    // The tile number indexes the tile table built above, so frames share Tile
                    // objects. The flag is also stored as a short and cut to a byte.
                    int tile = input.readShort();
                    frameTiles[j] = tiles[tile];
                    frameCoords[j][0] = input.readShort();
                    frameCoords[j][1] = input.readShort();
                    frameRSs[j] = (byte) input.readShort();
                }
                sprites[i].setTiles(frameTiles);
                sprites[i].setOffsets(frameCoords);
                sprites[i].setFlags(frameRSs);
                short[][] frameRects = new short[collisionRectsNum][4];
                for (int j = 0; j < collisionRectsNum; j++) {
                    frameRects[j][0] = input.readShort();
                    frameRects[j][1] = input.readShort();
                    frameRects[j][2] = input.readShort();
                    frameRects[j][3] = input.readShort();
                }
                sprites[i].setHitBoxes(frameRects);
                // 剩余的点数据只读取，不保存
                frameRects = new short[remainRectsNum][2];
                for (int j = 0; j < remainRectsNum; j++) {
                    frameRects[j][0] = input.readShort();
                    frameRects[j][1] = input.readShort();
                }
            }
            inputStream.close();
        } catch (Exception ex) {
        }
        return sprites;
    }

    /**
     * load gives every frame that uses a tile the same Tile object, so releasing one frame also
     * empties those tiles for the other frames. After release, paint on this sprite fails because
     * its arrays are null.
     */
    public final void release() {
        if (this.tiles != null) {
            for (int i = 0; i < this.tiles.length; i++) {
                if (this.tiles[i] != null) {
                    this.tiles[i].releaseImage();
                    this.tiles[i] = null;
                }
            }
            this.tiles = null;
        }
        this.offsets = null;
        this.flags = null;
        this.hitBoxes = null;
    }
}
