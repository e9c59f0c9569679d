/*
 * Caches tile bitmaps by string id under a budget counted in pixels, evicting the least recently
 * used entry first. A logical clock stamps an entry when it is saved and on every hit from get,
 * and removeOldest scans for the smallest stamp, recycles that bitmap and subtracts its pixels.
 * reduceCache lets callers shrink the budget after running out of memory. setOrientation drops
 * every entry when the x or y multiplier changes, because cached tiles were built with the old
 * matrix.
 */
package mobi.norvavo.LunarMap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BitmapCache {
	/**
	 * age holds the clock value from the last save or get, so a smaller value means less recently
	 * used.
	 */
	public class CacheEntry {
		Bitmap bitmap;
		int pixels;
		long age;
	}
	
    private int sx = 1, sy = 1;
	private HashMap<String, CacheEntry> map;
	private int pixelsStored;
	private long time;
	private int cachePixels;
	
	public BitmapCache(int pixels) {
		// Only a quarter of the given pixel count becomes the budget: 4,000,000 gives 1,000,000.
		this.cachePixels = pixels / 4;
        
        LunarMap.log("bitmap cache " + pixels);

        time = 0;
        sx = 1;
        sy = 1;
		pixelsStored = 0;
		map = new HashMap<String, CacheEntry>();
	}
	
	public Bitmap get(String id) {
		CacheEntry e = map.get(id);
		
		if (e == null) 
			return null;
	
		e.age = time;
		time++;
		
		return(e.bitmap);
	}
	
	public boolean reduceCache() {
		int originalCachePixels = cachePixels;
		// Shrinks the budget by a quarter in long arithmetic, never below 262,144 pixels:
		// 1,000,000 becomes 750,000.
		cachePixels = (int) (cachePixels * 3L / 4);
		if (cachePixels < 512 * 512)
			cachePixels = 512 * 512;
		cleanCacheToFit(0);
		Log.e("LunarMap", "forcible cache reduction from " + originalCachePixels + " to " + cachePixels);
		
		// Returns false once the floor is reached, so a caller that retries while this is true
		// will stop.
		return(cachePixels < originalCachePixels);
	}
	
	private void cleanCacheToFit(int pixels) {
		while(pixelsStored + pixels > cachePixels && ! map.isEmpty()) {
			removeOldest();
		}
	}
	
	public static int sizePixels(Bitmap b) {
		return(b.getHeight() * b.getWidth());
	}
	
	public void save(String id, Bitmap b) {
		// An id that is already present keeps its entry and age, and the new bitmap is not stored.
		if (map.get(id) != null)
			return;
		
		int pixels = sizePixels(b);
		
		// A bitmap larger than the whole budget is skipped without evicting anything.
		if (pixels > cachePixels)
			return;
		
		cleanCacheToFit(pixels);

        CacheEntry e = new CacheEntry();
		e.bitmap = b;
		e.age = time;
		e.pixels = pixels;
		time++;
		
		map.put(id, e);
		pixelsStored += pixels;
	}
	
	public boolean removeOldest() {
        LunarMap.log("remove oldest from cache");

		long oldest = 0;
		Map.Entry<String, CacheEntry> oldestEntry = null;
		
		for (Map.Entry<String, CacheEntry> e : map.entrySet()) {
			// Only a strictly smaller age replaces the candidate, so ties keep the first entry met
			// in HashMap order.
			if (oldestEntry != null && e.getValue().age >= oldest)
				continue;
			oldest = e.getValue().age;
			oldestEntry = e;
		}
		
		if (oldestEntry != null) {
			pixelsStored -= oldestEntry.getValue().pixels;
            if (oldestEntry.getValue().bitmap != null)
			    oldestEntry.getValue().bitmap.recycle();
			map.remove(oldestEntry.getKey());
			
			return(true);
		}
		
		return(false);
	}

	public void clear() {
		for (CacheEntry e : map.values())
			if (e.bitmap != null)
				e.bitmap.recycle();
		map.clear();
		pixelsStored = 0;
		time = 0;
	}

	public int getXMult() {
		return(sx);
	}
	
	public int getYMult() {
		return(sy);
	}
	
	public Matrix getMatrix(int x, int y) {
		// Null means no transform is needed, and callers then use the decoded tile unchanged.
		if (sx == 1 && sy == 1)
			return(null);
		Matrix m = new Matrix();
		m.preTranslate(-x/2, y/2);
		m.setScale(sx, sy);
		m.postTranslate(x/2, y/2);
		return(m);
	}
	
	public void setOrientation(int x, int y) {
		// Clears only on a real change, so repeated calls with the same values keep the cache.
		if (x != sx || y != sy) {
			sx = x;
			sy = y;
			clear();
		}
	}
}
