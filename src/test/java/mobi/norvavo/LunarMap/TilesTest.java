/*
 * Tests three storage pieces with hand-built or stub inputs: the LunarPak reader on a small file
 * written here, the bitmap cache's eviction and shrinking with bitmaps of known size, and
 * zip-backed tile levels under both entry-name forms.
 */
package mobi.norvavo.LunarMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TilesTest {
	@Test
	public void lunarPakReaderFindsItemsAndBoundsTheirStreams() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Each directory entry is a zero-terminated name, an item count, then that many offset and
		// length pairs; offsets count from the byte after the lone zero written before the data.
		out.writeBytes("levels\0");
		out.writeInt(1);
		out.writeInt(0); out.writeInt(3);
		out.writeBytes("t\0");
		out.writeInt(2);
		out.writeInt(3); out.writeInt(4);
		out.writeInt(7); out.writeInt(2);
		// Counting from 'a': the levels item is offset 0, length 3, "abc"; t item 0 is 3 and 4,
		// "defg"; t item 1 is 7 and 2, "hi".
		out.writeBytes("\0abcdefghi");
		File f = File.createTempFile("test", ".pak");
		FileOutputStream file = new FileOutputStream(f);
		file.write(bytes.toByteArray());
		file.close();

		PackageReaderLunarPak pr = new PackageReaderLunarPak(f);
		assertEquals("abc", new String(pr.getItemStream("levels").readAllBytes()));
		PackageReaderLunarPak.LevelInfo t = pr.getLevelInfo("t");
		assertEquals("hi", new String(pr.getItem(t, 1)));
		InputStream in = pr.getItemStream(t, 0);
		byte[] buffer = new byte[10];
		// The stream stops at the item's length: a 10-byte read returns 4 bytes, and the next
		// returns -1 instead of running into "hi".
		assertEquals(4, in.read(buffer, 0, 10));
		assertEquals("defg", new String(buffer, 0, 4));
		assertEquals(-1, in.read(buffer, 0, 10));
		try {
			pr.getItemStream(t, 2);
			fail();
		} catch (FileNotFoundException e) {
		}
		try {
			pr.getLevelInfo("missing");
			fail();
		} catch (FileNotFoundException e) {
		}
		pr.close();
	}

	@Test
	public void bitmapCacheEvictsTheLeastRecentlyUsedAndShrinks() {
		// Each 400 x 250 ARGB_8888 bitmap is 100,000 pixels or 400,000 bytes, so a budget of
		// 1,600,000 fits exactly four.
		BitmapCache cache = new BitmapCache(4 * 400000);
		Bitmap[] b = new Bitmap[5];
		for (int i = 0 ; i < 4 ; i++) {
			b[i] = Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888);
			cache.save("" + i, b[i]);
		}
		// Touching "0" leaves "1" least recently used, so saving "4" evicts and recycles "1".
		cache.get("0");
		b[4] = Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888);
		cache.save("4", b[4]);
		assertNull(cache.get("1"));
		assertTrue(b[1].isRecycled());
		assertNotNull(cache.get("0"));
		// 1000 x 500 is 500,000 pixels, more than the whole budget, so it is not kept.
		cache.save("big", Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888));
		assertNull(cache.get("big"));

		// 400,000 to 300,000 pixels, then to the floor of 512 x 512, then no further
		assertTrue(cache.reduceCache());
		assertTrue(cache.reduceCache());
		assertFalse(cache.reduceCache());
		int kept = 0;
		for (int i = 0 ; i < 5 ; i++)
			if (cache.get("" + i) != null)
				kept++;
		// Two 100,000-pixel bitmaps fit under 512 x 512 = 262,144 pixels, but three do not.
		assertEquals(2, kept);
	}

	@Test
	public void zipTilesAreFoundByBothNameForms() throws IOException {
		// A relative path, resolved from the working directory.
		ZipFile zip = new ZipFile("stubs/maps/moonhd.zip");
		assertEquals(0xff506080, new ImageLevelDataZip(zip, "z02_", true, 2, 2).getTileBitmap(1, 1).getPixel(5, 5));
		assertEquals(0xff607098, new ImageLevelDataZip(zip, "z04", false, 4, 4).getTileBitmap(2, 1).getPixel(5, 5));
		try {
			// Tile 2,2 of a 3 x 3 "z02_" level must raise IOException.
			new ImageLevelDataZip(zip, "z02_", true, 3, 3).getTileStream(2, 2);
			fail();
		} catch (IOException e) {
		}
		zip.close();

		// entries named just the prefix are skipped
		File f = File.createTempFile("test", ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		out.putNextEntry(new ZipEntry("z02_"));
		out.putNextEntry(new ZipEntry("z04"));
		out.close();
		zip = new ZipFile(f);
		// Only constructed: the test passes if building a level over prefix-only entries does not
		// throw.
		new ImageLevelDataZip(zip, "z02_", true, 2, 2);
		new ImageLevelDataZip(zip, "z04", false, 4, 4);
		zip.close();
	}
}
