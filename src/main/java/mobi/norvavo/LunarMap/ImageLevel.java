/*
 * Serves the tiles of one zoom level through a shared BitmapCache keyed by zoom and tile position.
 * A level with no baseLevel decodes tiles from its ImageLevelData and applies the cache's
 * orientation matrix before saving them. A derived level reuses its base level's tiles: either it
 * hands the base bitmap back with a scale matrix, or it builds and caches a scaled copy. Memory
 * failures are handled by evicting cache entries or shrinking the budget and retrying.
 */
package mobi.norvavo.LunarMap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.io.IOException;

public class ImageLevel {
	private ImageLevelData data;
	public BitmapCache bitmapCache;
	public int resX, resY;
	public int tileX, tileY;
	public int nominalRes;
	public int centerX, centerY;
	public int zoom;
	public double zoomMult, scale;
	private boolean fastPan;
	public ImageLevel baseLevel = null;

	public ImageLevel(ImageLevelData data, BitmapCache bitmapCache, int resX, int resY, int tileX, int tileY, int nominalRes, int zoom, boolean fastPan) {
		this.data = data;
		this.bitmapCache = bitmapCache;
		this.resX = resX;
		this.resY = resY;
		this.tileX = tileX;
		this.tileY = tileY;
		this.nominalRes = nominalRes;
		this.zoom = zoom;
		this.scale = nominalRes / 2.;
		centerX = resX / 2;
		centerY = resY / 2;
		this.zoomMult = 1;
		this.fastPan = fastPan;
	}
	/**
	 * Tile sizes stay the same while resolution and zoom grow by division: a 1024 base with
	 * division 2 gives 2048, so each base tile is drawn at twice its size.
	 */
	public ImageLevel(BitmapCache bitmapCache, ImageLevel base, int division, boolean fastPan) {
		this.baseLevel = base;
		this.bitmapCache = bitmapCache;
		resX = base.resX * division;
		resY = base.resY * division;
		tileX = base.tileX;
		tileY = base.tileY;
		nominalRes = base.nominalRes * division;
		zoom = base.zoom * division;
		this.scale = nominalRes / 2.;
		centerX = resX / 2;
		centerY = resY / 2;
		this.zoomMult = division;
		this.fastPan = fastPan;
	}

	public ImageLevel(BitmapCache bitmapCache, ImageLevel base, double xdiv, boolean fastPan) {
		this.baseLevel = base;
		this.bitmapCache = bitmapCache;
		// Tile size is rounded and resolution is rebuilt from the base tile count, rounded up.
		// With base tile 256, resolution 1000 and xdiv 1.5, tileX is 384, the count is 4, and resX
		// is 1536.
		tileX = (int)(base.tileX * xdiv + .5);
		tileY = (int)(base.tileY * xdiv + .5);	
		resX = tileX * ((base.resX+base.tileX-1) / base.tileX);
		resY = tileY * ((base.resY+base.tileY-1) / base.tileY);	
		nominalRes = (int) (base.nominalRes * ((double)tileX / base.tileX) + .5);		
		zoom = (int) (base.zoom * xdiv); 
		// This comes from the rounded tile ratio, not xdiv itself, so scaled tiles line up exactly
		// with tileX.
		zoomMult = (tileX / (double)base.tileX);
		this.scale = nominalRes / 2.;
		centerX = resX / 2;
		centerY = resY / 2;

		this.fastPan = fastPan;
	}
	
	public boolean getTile(Image image, int x, int y, boolean direct) {
		return getTile(image, x, y, true, direct);
	}

	private String getCacheId(int x, int y) {
		// The key holds no level identity, so two levels with the same zoom share cached tiles.
		return "" + zoom + " " + x + " " + y;
	}
	
	private boolean getTile(Image image, int x, int y, boolean allowCacheSave, boolean direct) {
		String cacheId = getCacheId(x, y);
		Bitmap b = bitmapCache.get(cacheId);
		
		if (b != null) {
			image.set(b);
			return true;
		}

		Bitmap tile = null;

		try {
			if (baseLevel != null) {
				// A derived level reaches here only after a miss under its own key.
				return getZoomTile(image, x, y, allowCacheSave, direct);
			}

			// Each OutOfMemoryError evicts the oldest entry and retries the decode, and it gives
			// up with null once the cache is empty.
			do {
				try {
					tile = data.getTileBitmap(x, y);
					break;
				}
				catch (OutOfMemoryError e) {
					tile = null;
					if (! bitmapCache.removeOldest()) 
						break;
				}

			} while(tile == null);
			
			if (tile != null) {
				int bx = tile.getWidth();
				int by = tile.getHeight();

				Matrix m = bitmapCache.getMatrix(bx, by);
				if (m != null) {
					// If copying with the orientation matrix runs out of memory, the budget
					// shrinks and the copy is retried until the budget reaches its floor. After
					// that the error is thrown.
					do {
						try {
							b = Bitmap.createBitmap(tile, 0, 0, bx, by, m, false);
							tile = b;
						}
						catch (OutOfMemoryError e) {
							b = null;
						}
					} while (b == null && bitmapCache.reduceCache());
					
					if (b == null) {
						Log.e("LunarMap", "out of memory creating " + bx + " " + by + " bitmap");
						throw new OutOfMemoryError();
					}
				}

				// allowCacheSave is false when the caller will cache its own scaled copy instead.
				if (allowCacheSave) {
					bitmapCache.save(cacheId, tile);
				}
			}
			// Runs even when tile is null, so a false return leaves image.b null.
			image.set(tile);

			return tile != null;
		} catch (IOException e) {
		}
		return false;
	}
	
	private boolean getZoomTile(Image image, int x, int y, boolean allowCacheSave, boolean direct) {
		// For a more zoomed level, or when direct is set, the base tile is cached by the base and
		// returned with a scale matrix for drawing. Otherwise a scaled bitmap is built, filtered
		// unless fastPan is set, and cached under this level's key: zoomMult 0.5 turns a 256-pixel
		// tile into 128 pixels.
		if (zoom > baseLevel.zoom || direct) {
			if (! baseLevel.getTile(image, x, y, allowCacheSave, false)) 
				return false;
			Matrix m = new Matrix();
			m.setScale((float)zoomMult, (float)zoomMult);
			image.m = m;
		}
		else {
			if (! baseLevel.getTile(image, x, y, false, false))
				return false;
			Matrix m = new Matrix();
			m.setScale((float)zoomMult, (float)zoomMult);
			// The scale is already part of the new bitmap, so no matrix is left to apply.
			image.m = null;
			image.b = Bitmap.createBitmap(image.b, 0, 0, image.b.getWidth(), image.b.getHeight(), 
					m, !fastPan);
			if (allowCacheSave)
				bitmapCache.save(getCacheId(x, y), image.b);
		}
		return true;
	}
}
