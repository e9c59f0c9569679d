/*
 * Runs LunarMap under Robolectric against a local HTTP server that sends the stub zip three ways:
 * whole, cut short, and paused after 1000 bytes. A full download must reopen the map from the zip,
 * also at the next start. A failed, cancelled or unwritable download must leave the built-in map,
 * no zip and an empty cache folder. The release latch holds the paused response until the test has
 * cancelled. stop() releases it so no handler thread stays blocked.
 */
package mobi.norvavo.LunarMap;

import static mobi.norvavo.LunarMap.MapTest.centre;
import static mobi.norvavo.LunarMap.MapTest.noFeatures;
import static mobi.norvavo.LunarMap.MapTest.prefs;
import static mobi.norvavo.LunarMap.MapTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DownloadTest {
	HttpServer server;
	String url;
	final byte[] zip;
	final CountDownLatch release = new CountDownLatch(1);

	public DownloadTest() throws Exception {
		// Read once for each test instance from the stub maps folder and served from memory.
		zip = Files.readAllBytes(new File("stubs/maps/moonhd.zip").toPath());
	}

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port on the loopback address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/moonhd.zip", x -> {
			x.sendResponseHeaders(200, zip.length);
			x.getResponseBody().write(zip);
			x.close();
		});
		// announces the whole zip but sends half
		server.createContext("/short.zip", x -> {
			x.sendResponseHeaders(200, zip.length);
			// The header promises the full length, so the client sees a body that ends too soon.
			x.getResponseBody().write(zip, 0, zip.length / 2);
			x.close();
		});
		// sends a part, then waits for the test before the rest
		server.createContext("/slow.zip", x -> {
			x.sendResponseHeaders(200, zip.length);
			OutputStream out = x.getResponseBody();
			out.write(zip, 0, 1000);
			out.flush();
			try {
				// The wait is bounded, so the handler finishes even if the test never releases it.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			out.write(zip, 1000, zip.length - 1000);
			x.close();
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// Released before stopping, so a handler still waiting in the slow response can return.
		release.countDown();
		server.stop(0);
	}

	static LunarMap.DownloadTask download(LunarMap lunarMap, String url) {
		// The same path the menu takes: a new inner task stored in downloadTask.
		lunarMap.downloadTask = lunarMap.new DownloadTask();
		lunarMap.downloadTask.execute(url);
		return lunarMap.downloadTask;
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 400 rounds of 25 ms, about 10 s. Idling the main looper lets onProgressUpdate,
		// onPostExecute and onCancelled run.
		for (int i = 0 ; i < 400 && !condition.getAsBoolean() ; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	static void waitFor(LunarMap.DownloadTask task) throws InterruptedException {
		idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		// If the loop timed out, this assertion fails the test.
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	static void keepsTheBuiltInMap(LunarMap lunarMap) {
		assertFalse(new File(lunarMap.getFilesDir(), LunarMap.MAP_ZIP).exists());
		assertEquals(0, lunarMap.getCacheDir().list().length);
		// Five levels and the grey centre pixel show the built-in pak is still the open map.
		assertEquals(5, lunarMap.loader.levels.length);
		assertEquals(MapTest.GREY4, centre(lunarMap));
	}

	@Test
	public void aDownloadReopensTheMapFromTheZip() throws Exception {
		noFeatures();
		// Zoom 16 is saved so the zip can reopen at one of its own base levels, which have no
		// baseLevel.
		prefs().edit().putInt("zoom", 16).commit();
		LunarMap lunarMap = start().get();
		assertEquals(MapTest.GREY4, centre(lunarMap));
		LunarMap.DownloadTask task = download(lunarMap, url + "/moonhd.zip");
		waitFor(task);
		assertEquals("Maps downloaded", ShadowToast.getTextOfLatestToast());
		// Both equal the zip's length, because the server sent that length in the header.
		assertEquals(zip.length, task.dialog.getMax());
		assertEquals(zip.length, task.dialog.getProgress());
		assertFalse(task.dialog.isShowing());
		// zooms 2 to 16 from the zip, 32 and 64 above
		assertEquals(9, lunarMap.loader.levels.length);
		assertEquals(16, lunarMap.level().zoom);
		assertNull(lunarMap.level().baseLevel);
		assertEquals(0xff8090c8, centre(lunarMap));
		// and it is the map that opens at the next start
		assertEquals(0xff8090c8, centre(start().get()));
	}

	@Test
	public void aFailedOrCancelledDownloadKeepsTheMap() throws Exception {
		noFeatures();
		prefs().edit().putInt("zoom", 4).commit();
		LunarMap lunarMap = start().get();
		// No context serves this path, so the server answers with an error and the task fails.
		waitFor(download(lunarMap, url + "/missing.zip"));
		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
		keepsTheBuiltInMap(lunarMap);
		waitFor(download(lunarMap, url + "/short.zip"));
		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
		keepsTheBuiltInMap(lunarMap);

		LunarMap.DownloadTask task = download(lunarMap, url + "/slow.zip");
		// Waits until some bytes have arrived, so the cancel happens mid-download.
		idleUntil(() -> task.dialog.getProgress() > 0);
		task.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the click, and only then releases the server so the worker can return and the task
		// can finish as cancelled.
		shadowOf(Looper.getMainLooper()).idle();
		release.countDown();
		waitFor(task);
		assertEquals("Download cancelled", ShadowToast.getTextOfLatestToast());
		keepsTheBuiltInMap(lunarMap);

		// a target that can't be replaced fails too, and leaves no temp file
		new File(lunarMap.getFilesDir(), LunarMap.MAP_ZIP + "/x").mkdirs();
		waitFor(download(lunarMap, url + "/moonhd.zip"));
		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
		assertEquals(0, lunarMap.getCacheDir().list().length);
	}

	@Test
	public void theMenuStartsTheDownloadOfMapUrl() throws Exception {
		LunarMap lunarMap = start().get();
		// The resource points at port 8000, not at the test server, so only the dialog showing and
		// then closing is checked, not the result.
		assertEquals("http://localhost:8000/moonhd.zip", lunarMap.getString(R.string.map_url));
		assertTrue(shadowOf(lunarMap).clickMenuItem(LunarMap.MENU_DOWNLOAD));
		assertTrue(lunarMap.downloadTask.dialog.isShowing());
		waitFor(lunarMap.downloadTask);
		assertFalse(lunarMap.downloadTask.dialog.isShowing());
	}
}
