/*
 * Abstract tile source for a grid of xTiles by yTiles: subclasses supply one stream per tile, and
 * getTileBitmap decodes it with BitmapFactory, closing the stream even when decoding fails.
 */
package mobi.norvavo.LunarMap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public abstract class ImageLevelData {
	int xTiles;
	int yTiles;

	public ImageLevelData(int xTiles, int yTiles) {
		this.xTiles = xTiles;
		this.yTiles = yTiles;
	}

	abstract InputStream getTileStream(int x, int y) throws IOException;

	public Bitmap getTileBitmap(int x, int y) throws IOException, OutOfMemoryError {
			InputStream is = getTileStream(x, y);
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
	}

}
