package mobi.norvavo.LunarMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The levels of one map package, smallest zoom first: the base levels listed in its "levels" item,
 * a 0.75 level below each base level but the first, and two levels above the top one.
 */
public class ImageLoader {
	private PackageReader packageReader;
	public ImageLevel[] levels;

	public ImageLoader(PackageReader pr, BitmapCache bitmapCache, boolean fastPan) throws IOException {
		this.packageReader = pr;
		ArrayList<ImageLevel> list = new ArrayList<ImageLevel>();
		BufferedReader in = new BufferedReader(new InputStreamReader(pr.getItemStream("levels")));
		String line;
		ImageLevel top = null;

		try {
			// item xTiles yTiles resX resY tileX tileY nominalRes zoom
			while ((line = in.readLine()) != null) {
				String[] a = line.trim().split("\\s+");
				if (a.length < 9)
					continue;
				int[] v = new int[8];
				for (int i = 0 ; i < 8 ; i++)
					v[i] = Integer.parseInt(a[i + 1]);
				ImageLevelData data;
				if (pr instanceof PackageReaderZip)
					data = new ImageLevelDataZip(((PackageReaderZip)pr).zip, a[0], a[0].endsWith("_"), v[0], v[1]);
				else
					data = new ImageLevelDataLunarPak((PackageReaderLunarPak)pr, a[0], v[0], v[1]);
				ImageLevel level = new ImageLevel(data, bitmapCache, v[2], v[3], v[4], v[5], v[6], v[7], fastPan);
				if (top != null)
					list.add(new ImageLevel(bitmapCache, level, 0.75, fastPan));
				list.add(level);
				top = level;
			}
		}
		finally {
			in.close();
		}
		if (top == null)
			throw new IOException("no levels");
		list.add(new ImageLevel(bitmapCache, top, 2, fastPan));
		list.add(new ImageLevel(bitmapCache, top, 4, fastPan));
		levels = new ImageLevel[list.size()];
		list.toArray(levels);
	}

	/**
	 * The largest power of two not above zoom, e.g. 3 gives 2 and 12 gives 8.
	 */
	public static int roundZoom(int zoom) {
		int z = 1;
		while (z * 2 <= zoom)
			z *= 2;
		return z;
	}

	public void close() {
		packageReader.close();
	}
}
