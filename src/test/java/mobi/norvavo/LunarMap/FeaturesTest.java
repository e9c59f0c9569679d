/*
 * Robolectric tests of the feature overlay and its data. They cover drawing in the chosen colours,
 * detail kept per zoom, a tap opening a feature or showing coordinates, and centring on a search
 * pick. They also check that the running package gets no satellite features or omitted circles,
 * that Point conversions hold, and that feature info text and links are correct. MapTest helpers
 * start the activity, draw it into a bitmap and send touches, and the preferences they set carry
 * into each start.
 */
package mobi.norvavo.LunarMap;

import static mobi.norvavo.LunarMap.MapTest.draw;
import static mobi.norvavo.LunarMap.MapTest.prefs;
import static mobi.norvavo.LunarMap.MapTest.start;
import static mobi.norvavo.LunarMap.MapTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class FeaturesTest {
	/**
	 * Exact ARGB match anywhere in the bitmap, so an anti-aliased edge alone doesn't count.
	 */
	static boolean shows(Bitmap b, int color) {
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return Arrays.stream(p).anyMatch(c -> c == color);
	}

	static Feature feature(Feature[] features, String name) {
		// get() throws when the name is missing, which fails the test.
		return Arrays.stream(features).filter(f -> f.name.equals(name)).findFirst().get();
	}

	/**
	 * A down and an up at the same point make GestureDetector report a single tap.
	 */
	static void tap(LunarMap lunarMap, float x, float y) {
		touch(lunarMap.map, MotionEvent.ACTION_DOWN, x, y);
		touch(lunarMap.map, MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void featuresAreDrawnInTheColoursChosen() {
		ActivityController<LunarMap> c = start();
		LunarMap lunarMap = c.get();
		Bitmap b = draw(lunarMap);
		assertTrue(lunarMap.drawn.contains(feature(lunarMap.features, "Mare Imbrium")));
		// The two default colours show. After circles turn red and labels go off, neither of them
		// may remain.
		assertTrue(shows(b, 0xffffff00));
		assertTrue(shows(b, 0xff0000ff));

		prefs().edit().putString("circleColor", "red").putBoolean("labels", false).commit();
		// Pause and resume rerun applyPreferences, which rebuilds the paints and features.
		c.pause().resume();
		b = draw(lunarMap);
		assertTrue(shows(b, 0xffff0000));
		assertFalse(shows(b, 0xffffff00));
		assertFalse(shows(b, 0xff0000ff));
	}

	@Test
	public void detailIsSetPerRoundedZoom() {
		prefs().edit().putInt("zoom", 4).commit();
		LunarMap lunarMap = start().get();
		draw(lunarMap);
		int atFour = lunarMap.drawn.size();
		lunarMap.setLevel(0);
		draw(lunarMap);
		int normal = lunarMap.drawn.size();

		assertTrue(shadowOf(lunarMap).clickMenuItem(LunarMap.MENU_DETAILS));
		// Item 0 is Few, whose minimum radius is 24 px in DETAIL_RADIUS.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		draw(lunarMap);
		assertTrue(lunarMap.drawn.size() < normal);
		// zoom 3 shares zoom 2's setting; zoom 4 keeps its own
		lunarMap.setLevel(1);
		assertEquals(3, lunarMap.level().zoom);
		draw(lunarMap);
		for (Feature f : lunarMap.drawn)
			assertTrue(f.radius * lunarMap.level().scale >= 24);
		lunarMap.setLevel(2);
		draw(lunarMap);
		// Zoom 4 kept its own setting, so it draws the same count as before.
		assertEquals(atFour, lunarMap.drawn.size());

		// with neither circles nor labels the menu item is hidden
		prefs().edit().putBoolean("circles", false).putBoolean("labels", false).commit();
		// Builds the menu by hand so onPrepareOptionsMenu can be checked directly.
		MenuBuilder menu = new MenuBuilder(lunarMap);
		lunarMap.onCreateOptionsMenu(menu);
		lunarMap.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(LunarMap.MENU_DETAILS).isVisible());
	}

	@Test
	public void aTapOpensTheSmallestFeatureOrTheCoordinates() {
		prefs().edit().putInt("zoom", 4).putString("internetSource", "Wikipedia").commit();
		LunarMap lunarMap = start().get();
		draw(lunarMap);
		Point p = feature(lunarMap.features, "Copernicus").getPoint(true);
		// Copernicus lies within the circle of Oceanus Procellarum too
		tap(lunarMap, lunarMap.map.screenX(p.x) + 5, lunarMap.map.screenY(p.y));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Copernicus", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Diameter: 96 km (59.7 miles)"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click, which starts the browser intent read below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent web = shadowOf(lunarMap).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://en.wikipedia.org/wiki/Copernicus_(crater)", web.getDataString());

		prefs().edit().putBoolean("circles", false).putBoolean("labels", false).putInt("zoom", 2).commit();
		lunarMap = start().get();
		draw(lunarMap);
		// With nothing drawn, a tap 128 px right of centre at zoom 2 falls through to the
		// coordinate toast.
		tap(lunarMap, lunarMap.map.getWidth() / 2 + 128, lunarMap.map.getHeight() / 2);
		assertEquals("0.0°N 32.7°E", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchPickCentresTheMapAndLiteLoadsNoSatellites() {
		// Sets the name as a search pick would, and turns on the satellite and omit-circles
		// preferences so the Lite limits can be checked.
		prefs().edit().putString("goToFeature", "Tycho").putBoolean("Satellite feature", true)
			.putBoolean("omitCirclesForPrelabeled", true).commit();
		LunarMap lunarMap = start().get();
		Point p = feature(lunarMap.features, "Tycho").getPoint(true);
		// The picked feature must sit at the screen's centre to within 0.01 px.
		assertEquals(lunarMap.map.getWidth() / 2, lunarMap.map.screenX(p.x), 0.01);
		assertEquals(lunarMap.map.getHeight() / 2, lunarMap.map.screenY(p.y), 0.01);
		assertNull(prefs().getString("goToFeature", null));
		for (Feature f : lunarMap.features)
			assertTrue(f.type != Feature.SATELLITE_FEATURE);
		// In this package the omit-circles preference is ignored, just as the satellite features
		// are.
		assertFalse(lunarMap.omitCircles);
	}

	@Test
	public void pointConversions() {
		Point p = new Point();
		p.setLongitudeLatitudeDegrees(30, 20, false);
		assertEquals(30, p.getLongitudeLatitudeDegrees(false).x, 1e-9);
		assertEquals(20, p.getLongitudeLatitudeDegrees(false).y, 1e-9);
		// librated and back, past the limb
		p.setLongitudeLatitudeDegrees(95, -10, true);
		assertFalse(p.back);
		assertEquals(95, p.getLongitudeLatitudeDegrees(true).x, 1e-6);
		assertEquals(-10, p.getLongitudeLatitudeDegrees(true).y, 1e-6);
		// far side
		p.setLongitudeLatitudeDegrees(-150, 10, false);
		assertTrue(p.back);
		assertEquals(-150, p.getLongitudeLatitudeDegrees(false).x, 1e-9);
		p.setLongitudeLatitudeDegrees(150, 10, true);
		assertTrue(p.back);
		assertEquals(150, p.getLongitudeLatitudeDegrees(true).x, 1e-6);
		assertEquals(10, p.getLongitudeLatitudeDegrees(true).y, 1e-6);
		// outside the disc: onto the rim
		Point rim = new Point(3, 4, false).getLongitudeLatitudeDegrees(false);
		// (3, 4) is scaled to (0.6, 0.8) on the rim, where z = 0. Latitude is asin 0.8 = 53.1° and
		// longitude is 90°.
		assertEquals("53.1°N 90.0°E", rim.formatLongitudeLatitudeDegrees("0.0"));
		// Here the point already holds longitude and latitude in degrees, so only the signs turn
		// into W and S.
		assertEquals("10.0°S 20.5°W", new Point(-20.5, -10, false).formatLongitudeLatitudeDegrees("0.0"));
	}

	@Test
	public void featureInfoAndUrl() throws IOException {
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		Feature[] all = Feature.getFeatures(assets, "features.txt", 0);
		// a stream that gives one byte per read yields the same features
		DataInputStream slow = new DataInputStream(new FilterInputStream(assets.open("features.txt")) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		for (Feature f : all)
			assertEquals(f.getInfo(), new Feature(0, slow).getInfo());
		Feature copernicus = feature(all, "Copernicus");
		Feature imbrium = feature(all, "Mare Imbrium");
		Feature apollo = feature(all, "Apollo 11");
		assertTrue(copernicus.getInfo().startsWith("Crater<br/>Location: 9.60°N 20.10°W<br/>Diameter: 96 km (59.7 miles)"
				+ "<br/>Origin of name: Nicolaus Copernicus"));
		assertTrue(copernicus.getInfo().endsWith(Feature.typeInfo[Feature.CRATER]));
		assertFalse(apollo.getInfo().contains("Origin of name"));
		// With no internetSource set, the link goes to the default site.
		assertEquals("http://the-moon.wikispaces.com/Mare+Imbrium", imbrium.getURL(prefs()));
		prefs().edit().putString("internetSource", "Wikipedia").commit();
		assertEquals("http://en.wikipedia.org/wiki/Mare_Imbrium", imbrium.getURL(prefs()));
		assertEquals("http://en.wikipedia.org/wiki/Copernicus_(crater)", copernicus.getURL(prefs()));
	}
}
