/*
 * Runs the LunarMap activity on a 360 x 640 dp mdpi screen with native graphics, so drawing yields
 * real pixels the tests compare with known shades. Shared helpers start the activity and run its
 * pending main-looper work, render the map into a bitmap, build multi-pointer touch events and
 * switch off circles and labels; TerminatorTest imports several of them. Preferences are written
 * before start() so the activity reads them when created, or before a pause and resume when a
 * running activity must pick them up.
 */
package mobi.norvavo.LunarMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import mobi.norvavo.LunarMap.Lite.Search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MapTest {
	/**
	 * Colours the tests expect: GREY2 at the centre at zoom 2, GREY4 at zoom 3 and above, BLACK
	 * where panning shows past the limb.
	 */
	static final int GREY2 = 0xff707070, GREY4 = 0xff989898, BLACK = 0xff000000;

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts LunarMap as Android would. */
	static ActivityController<LunarMap> start() {
		ActivityController<LunarMap> c = Robolectric.buildActivity(LunarMap.class).setup();
		// Runs the work posted to the main looper during start-up, so the map is sized and
		// drawable before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** What the map view shows now. */
	static Bitmap draw(LunarMap lunarMap) {
		View v = lunarMap.map;
		// The view must already be laid out: a zero width or height makes createBitmap throw.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static int centre(LunarMap lunarMap) {
		Bitmap b = draw(lunarMap);
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	static void touch(View v, int action, float... xy) {
		// Coordinates come as x, y pairs, so four numbers make two pointers; a trailing odd value
		// is ignored.
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0 ; i < pp.length ; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their indices, matching the index shifted into the POINTER_DOWN
			// and POINTER_UP actions below.
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
			pc[i].pressure = pc[i].size = 1;
		}
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, pp.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static void noFeatures() {
		// commit() writes synchronously, so the values are stored before the next start reads
		// them.
		prefs().edit().putBoolean("circles", false).putBoolean("labels", false).commit();
	}

	@Test
	public void menuStartsSearchAndOptions() {
		LunarMap lunarMap = start().get();
		assertTrue(shadowOf(lunarMap).clickMenuItem(LunarMap.MENU_SEARCH));
		Intent started = shadowOf(lunarMap).getNextStartedActivity();
		assertEquals(Search.class.getName(), started.getComponent().getClassName());
		assertEquals(0.0, started.getDoubleExtra(Search.CENTER_LONGITUDE, 1), 0);
		assertTrue(shadowOf(lunarMap).clickMenuItem(LunarMap.MENU_OPTIONS));
		started = shadowOf(lunarMap).getNextStartedActivity();
		assertEquals(Options.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void drawsTheSavedZoomAndZoomButtonsStepThroughEveryLevel() {
		noFeatures();
		// Zoom 4 is saved with button mode "0"; the buttons are expected visible right after
		// start, without a touch.
		prefs().edit().putInt("zoom", 4).putString("zoomButtonsMode2", "0").commit();
		LunarMap lunarMap = start().get();
		assertEquals(View.VISIBLE, lunarMap.zoomControls.getVisibility());
		assertEquals(4, lunarMap.level().zoom);
		assertEquals(GREY4, centre(lunarMap));

		View in = lunarMap.zoomControls.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android"));
		View out = lunarMap.zoomControls.findViewById(Resources.getSystem().getIdentifier("zoomOut", "id", "android"));
		// Zooming out goes 4, 3, 2 and then stays at 2, the lowest level the buttons reach.
		int[] zooms = { 3, 2, 2 };
		int[] shades = { GREY4, GREY2, GREY2 };
		for (int i = 0 ; i < zooms.length ; i++) {
			out.performClick();
			assertEquals(zooms[i], lunarMap.level().zoom);
			assertEquals(shades[i], centre(lunarMap));
		}
		// Zooming in goes 2, 3, 4, 8, 16 and stops at 16, so the levels are not evenly spaced.
		zooms = new int[] { 3, 4, 8, 16, 16 };
		for (int zoom : zooms) {
			in.performClick();
			assertEquals(zoom, lunarMap.level().zoom);
			assertEquals(GREY4, centre(lunarMap));
		}
		// the zoom survives a restart
		assertEquals(16, start().get().level().zoom);
	}

	@Test
	public void autoZoomButtonsShowOnTouchAndHideLater() {
		prefs().edit().putString("zoomButtonsMode2", "1").commit();
		LunarMap lunarMap = start().get();
		assertEquals(View.GONE, lunarMap.zoomControls.getVisibility());
		touch(lunarMap.map, MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals(View.VISIBLE, lunarMap.zoomControls.getVisibility());
		// Advancing the looper clock 4 s runs the delayed hide, so the hide delay is at most four
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.GONE, lunarMap.zoomControls.getVisibility());
	}

	@Test
	public void pinchStepsThroughTheLevels() {
		LunarMap lunarMap = start().get();
		View map = lunarMap.map;
		touch(map, MotionEvent.ACTION_DOWN, 130, 300);
		// The second finger lands 100 px right of the first, as pointer index 1.
		touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 300, 230, 300);
		// Each step spreads both fingers by d, up to 150: the gap grows from 100 to 400 px, four
		// times wider.
		for (int d = 10 ; d <= 150 ; d += 10)
			touch(map, MotionEvent.ACTION_MOVE, 130 - d, 300, 230 + d, 300);
		assertEquals(4, lunarMap.level().zoom);
		assertTrue(lunarMap.pinching);
		touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -20, 300, 380, 300);
		// Lifting the second finger and then the first must end the pinch.
		touch(map, MotionEvent.ACTION_UP, -20, 300);
		assertFalse(lunarMap.pinching);
	}

	@Test
	public void dragPansAndObjectOrientationMirrors() {
		noFeatures();
		ActivityController<LunarMap> c = start();
		LunarMap lunarMap = c.get();
		// Samples at x 20 and x 340 sit near the left and right edges of the 360 px wide screen.
		int y = lunarMap.map.getHeight() / 2;
		Bitmap b = draw(lunarMap);
		assertEquals(GREY2, b.getPixel(20, y));
		assertEquals(GREY2, b.getPixel(340, y));

		// the finger moves 200 px to the left: the east limb comes into view
		touch(lunarMap.map, MotionEvent.ACTION_DOWN, 300, y);
		for (int x = 280 ; x >= 100 ; x -= 20)
			touch(lunarMap.map, MotionEvent.ACTION_MOVE, x, y);
		touch(lunarMap.map, MotionEvent.ACTION_UP, 100, y);
		b = draw(lunarMap);
		assertEquals(GREY2, b.getPixel(20, y));
		assertEquals(BLACK, b.getPixel(340, y));

		// mirrored left-right, the same spot is seen from the other side
		prefs().edit().putString("objectOrientation", "2").commit();
		// Pausing and resuming makes the running activity apply the new orientation without being
		// rebuilt.
		c.pause().resume();
		b = draw(lunarMap);
		assertEquals(BLACK, b.getPixel(20, y));
		assertEquals(GREY2, b.getPixel(340, y));
	}
}
