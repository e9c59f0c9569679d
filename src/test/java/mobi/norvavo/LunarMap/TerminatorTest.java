/*
 * Tests the day-night boundary and its data. terminatorOutline is checked directly at two known
 * sun positions, SubSolar against values read from the subsolar.bin asset, and a started map
 * confirms no terminator is drawn in this build even with its preference on.
 */
package mobi.norvavo.LunarMap;

import static mobi.norvavo.LunarMap.MapTest.draw;
import static mobi.norvavo.LunarMap.MapTest.noFeatures;
import static mobi.norvavo.LunarMap.MapTest.prefs;
import static mobi.norvavo.LunarMap.MapTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import mobi.norvavo.LunarMap.Lite.SubSolar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TerminatorTest {
	@Test
	public void theTerminatorLiesNinetyDegreesFromTheSubSolarPoint() {
		// full moon: on the limb, moved in by the libration adjustment
		FeatureDrawCache full = LunarMap.terminatorOutline(new Point(0, 0, false), 100);
		// With the sub-solar point at 0,0, every point is on the near side at one distance from
		// the centre: 100 times sin(90 degrees times LIB_ADJUST).
		for (int i = 0 ; i < full.n ; i++) {
			assertFalse(full.back[i]);
			assertEquals(100 * Math.sin(Math.PI / 2 * Point.LIB_ADJUST), Math.hypot(full.x[i], full.y[i]), 1e-3);
		}
		// first quarter: the central meridian, pole to pole
		FeatureDrawCache quarter = LunarMap.terminatorOutline(new Point(90, 0, false), 100);
		// Starting both at 0 and taking min and max records how far near-side points reach up and
		// down; both must pass 99 on a radius of 100.
		float top = 0, bottom = 0;
		for (int i = 0 ; i < quarter.n ; i++) {
			if (quarter.back[i])
				continue;
			assertEquals(0, quarter.x[i], 1e-3);
			top = Math.min(top, quarter.y[i]);
			bottom = Math.max(bottom, quarter.y[i]);
		}
		assertTrue(top < -99 && bottom > 99);
	}

	@Test
	public void subSolarInterpolatesWithinItsTable() throws Exception {
		DataInputStream in = new DataInputStream(RuntimeEnvironment.getApplication().getAssets().open("subsolar.bin"));
		int n = in.readInt();
		// Header times are seconds; multiplying by 1000L makes the product a long, so turning them
		// into milliseconds cannot overflow an int.
		long spacing = in.readInt() * 1000L, t0 = in.readInt() * 1000L;
		in.readInt();
		float lon0 = in.readFloat(), lat0 = in.readFloat(), lon1 = in.readFloat(), lat1 = in.readFloat();

		SubSolar subSolar = new SubSolar(RuntimeEnvironment.getApplication());
		assertTrue(subSolar.isValid());
		// A quarter of the way from the first record to the second, so the expected values weigh
		// them 0.75 and 0.25.
		Point p = subSolar.getSubSolarLongitudeLatitude(t0 + spacing / 4);
		assertEquals(lon0 * 0.75 + lon1 * 0.25, p.x, 1e-4);
		assertEquals(lat0 * 0.75 + lat1 * 0.25, p.y, 1e-4);
		// about 12.2 degrees a day, westwards
		assertEquals(-360 / 29.530589, lon1 - lon0, 1e-3);
		assertNull(subSolar.getSubSolarLongitudeLatitude(t0 - 1000));
		// The last valid instant is one millisecond before the final record's time; that time
		// itself returns null.
		assertTrue(subSolar.getSubSolarLongitudeLatitude(t0 + (n - 1) * spacing - 1) != null);
		assertNull(subSolar.getSubSolarLongitudeLatitude(t0 + (n - 1) * spacing));
		// Depends on the clock: this check fails once the current time leaves the table.
		assertTrue(subSolar.getSubSolarLongitudeLatitude(System.currentTimeMillis()) != null);
	}

	@Test
	public void liteDrawsNoTerminator() {
		noFeatures();
		prefs().edit().putBoolean("terminator", true).commit();
		LunarMap lunarMap = start().get();
		assertFalse(lunarMap.terminator);
		assertNull(lunarMap.subSolar);
		assertFalse(FeaturesTest.shows(draw(lunarMap), 0xffffffff));
	}
}
