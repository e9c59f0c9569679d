/*
 * Reads one level's tiles from a package reader, looking up the level's info once by item name
 * when constructed.
 */
package mobi.norvavo.LunarMap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class ImageLevelDataLunarPak extends ImageLevelData {
	private PackageReaderLunarPak.LevelInfo levelInfo;
	private PackageReaderLunarPak packageReader;

	public ImageLevelDataLunarPak(PackageReaderLunarPak pr, String item, int xTiles, int yTiles) throws IOException {
		super(xTiles, yTiles);
		LunarMap.log("ImageLevelDataLunarPak " + xTiles + " " + yTiles);
		this.packageReader = pr;
		this.levelInfo = pr.getLevelInfo(item);
	}

	@Override
	InputStream getTileStream(int x, int y) throws IOException {
		// Tiles are numbered column by column: with yTiles 8, tile (2, 3) is item 19.
		return packageReader.getItemStream(levelInfo, x * yTiles + y);
	}

    @Override
    public Bitmap getTileBitmap(int x, int y) throws IOException, OutOfMemoryError {
        // Reads the whole item into memory and decodes it from a byte array instead of going
        // through getTileStream.
        byte[] bytes = packageReader.getItem(levelInfo, x * yTiles + y);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
	
	

}
