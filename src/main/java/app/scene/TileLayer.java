package app.scene;

import javax.microedition.lcdui.Graphics;
import game.sprite.Tile;

public final class TileLayer extends Layer {

	private Tile[] tiles;
	private short[][] tileMap;

	private short tileWidth, tileHeight;

	public TileLayer() {
		// Type 0 marks this as a tile layer; paint() draws nothing for any other type.
		super((byte) 0);
	}

	public final void setTileMap(Tile[] tileSet, short[][] map, int tileWidth, int tileHeight) {
		this.tiles = tileSet;
		this.tileMap = map;
		this.tileWidth = (short) tileWidth;
		this.tileHeight = (short) tileHeight;
	}

	public final void update(int deltaTime) {

	}

	public final void paint(Graphics g, int offsetX, int offsetY, int viewX,
			int viewY, int viewWidth, int viewHeight) {

		// Set clipping
		g.setClip(offsetX, offsetY, viewWidth,
				viewHeight);

		if (type == 0) {

				// Fitting into bounds
				if (this.offsetX > viewX) {
					// When the layer starts right of the view, drawing begins later on screen and
					// the visible width shrinks by the same amount.
					offsetX += this.offsetX - viewX;
					viewWidth -= (this.offsetX - viewX);
				}
				if (this.offsetY > viewY) {
					offsetY += this.offsetY - viewY;
					viewHeight -= (this.offsetY - viewY);
				}
				// A layer lying entirely past the view draws nothing.
				if (viewWidth <= 0 || viewHeight <= 0) {
					return;
				}
				// Scale the view position by the layer's scroll factors
				viewX = viewX * scaleMulX / scaleDivX;
				viewY = viewY * scaleMulY / scaleDivY;

				// Two extra tiles cover the partial tiles at both edges when the view is not
				// tile-aligned.
				short colCount = (short) (viewWidth / tileWidth + 2);
				short rowCount = (short) (viewHeight / tileHeight + 2);
                int tileX = viewX / tileWidth;
                int tileY = viewY / tileHeight;
                // Pixel shift of the first tile inside its cell, minus the screen offset, so tiles
                // are drawn at -shiftX + x*tileWidth.
                short shiftX = (short)(viewX - tileX * tileWidth - offsetX);
                short shiftY = (short)(viewY - tileY * tileHeight - offsetY);

				// Start rendering loop
				for (int y = 0; y < rowCount; y++) { // y is the row
					for (int x = 0; x < colCount; x++) { // x is the column

						// Rows may differ in length and negative entries mean empty cells; both
						// are skipped instead of indexing out of range.
						if (y + tileY >= 0 && y + tileY < tileMap.length && x + tileX >= 0 && x + tileX < tileMap[y + tileY].length &&
								tileMap[(y + tileY)][(x + tileX)] >= 0) {

							tiles[tileMap[(y + tileY)][(x + tileX)]].paint(g, (-shiftX + x * tileWidth) , (-shiftY + y * tileHeight), (byte)0);


						}
					}
				}

		}

	}

	public final void release() {

		// Release tile set
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] != null) {
				tiles[i].releaseImage();
				tiles[i] = null;
			}
		}
		tiles = null;

		// Release tile map
		tileMap = null;

	}

}
