/*
 * Maps tile coordinates to entries of a zip archive by scanning the entry names once in the
 * constructor. A name that starts with the prefix encodes x and y just after it, and its entry is
 * stored in a grid. getTileStream later opens the stored entry, or throws IOException when that
 * cell stayed empty.
 */
package mobi.norvavo.LunarMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ImageLevelDataZip extends ImageLevelData {
	ZipFile zip;
	ZipEntry[][] data;

	public ImageLevelDataZip(ZipFile zip, String prefix, boolean underscore, int xTiles, int yTiles) {
		super(xTiles, yTiles);
		this.zip = zip;
		data = new ZipEntry[xTiles][yTiles]; 
		int toFind = xTiles * yTiles;
		Enumeration<? extends ZipEntry> en = zip.entries(); 

		int substrStart = prefix.length();

		// The scan stops early once every cell is filled, and a later duplicate replaces the entry
		// but is counted only once.
		while(toFind > 0 && en.hasMoreElements()) {
			ZipEntry e = en.nextElement();
			String n = e.getName();
			
			try {
				if (n.startsWith(prefix)) {
					int x, y;
					if (underscore) { 
						// Two hex digits each: a name ending in "0a03" after the prefix gives x 10
						// and y 3.
						x = Integer.parseInt(n.substring(substrStart, substrStart + 2), 16);
						y = Integer.parseInt(n.substring(substrStart + 2, substrStart + 4), 16);
					}
					else {
						// One letter each with 'a' as 0: "cb" gives x 2 and y 1.
						x = decode(n, substrStart);
						y = decode(n, substrStart + 1);
					}
					// Out-of-range positions are ignored; unparsable or too short names are skipped
					// through the catch below.
					if (x >= 0 && x < xTiles && y >= 0 && y < yTiles) {
						if (data[x][y] == null)
							toFind--;
						data[x][y] = e;
					}
				}
			} catch (NumberFormatException | IndexOutOfBoundsException ex) {
			}

		}

	}
	
	protected int decode(String name, int index) {
		return(name.codePointAt(index) - 'a');
	}

	@Override
	InputStream getTileStream(int x, int y) throws IOException {
		if (data[x][y] == null)
			throw new IOException("tile not found");
		return zip.getInputStream(data[x][y]);
	}

}
