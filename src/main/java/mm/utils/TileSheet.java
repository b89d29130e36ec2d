/*
 * Loads one sheet image and cuts it into equal tiles, each kept as its own image for getTiles; if
 * the sheet can't be loaded, the error is printed and getTiles gives null.
 */
package mm.utils;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Cuts a sheet image into tiles, numbered left to right, then top to bottom
public class TileSheet {

	private Image[] tiles;

	public TileSheet(String resource, byte tileWidth, byte tileHeight) {
		try {
			Image sheet = Image.createImage(resource);
			int columns = sheet.getWidth() / tileWidth;
			tiles = new Image[columns * (sheet.getHeight() / tileHeight)];
			for (int i = 0; i < tiles.length; i++) {
				// Tile i comes from column i % columns and row i / columns; with 8-pixel tiles on
				// a 160-wide sheet (20 columns), tile 23 is cut at x 24, y 8.
				tiles[i] = Image.createImage(sheet, i % columns * tileWidth, i / columns * tileHeight, tileWidth,
						tileHeight, Sprite.TRANS_NONE);
			}
		} catch (Exception e) {
			System.out.println("can't load tiles " + e.toString());
		}
	}

	public Image[] getTiles() {
		return tiles;
	}
}
