/*
 * Checks the Options preference screen: summaries show the display names of stored list values,
 * fall back to defaults when nothing is stored, change as soon as a value does, and mark settings
 * kept for the HD version. The home item must start LunarMap.
 */
package mobi.norvavo.LunarMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	@Test
	public void summariesFollowStoredValuesAndDefaults() {
		// Written before the activity starts, so the first summaries are built from these values.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("labelColor", "red").putString("zoomButtonsMode2", "1").commit();
		Options options = Robolectric.buildActivity(Options.class).setup().get();
		assertEquals("Red", options.findPreference("labelColor").getSummary());
		assertEquals("On touch", options.findPreference("zoomButtonsMode2").getSummary());
		assertEquals("Blue", options.findPreference("circleColor").getSummary());
		assertEquals("Normal", options.findPreference("minLabelSize").getSummary());
		assertEquals("The-Moon Wiki", options.findPreference("internetSource").getSummary());
		// a change shows at once
		options.getPreferenceScreen().getSharedPreferences().edit().putString("circleColor", "white").commit();
		// No call on the screen follows the edit, so the summary must update from the stored
		// change alone.
		assertEquals("White", options.findPreference("circleColor").getSummary());
		// the HD-only settings are marked in this build
		for (String key : new String[] { "omitCirclesForPrelabeled", "terminator", "terminatorColor", "Satellite feature" })
			assertEquals("only in HD version", options.findPreference(key).getSummary());
	}

	@Test
	public void homeStartsTheMap() {
		Options options = Robolectric.buildActivity(Options.class).setup().get();
		// android.R.id.home is the id of the action bar's up button.
		shadowOf(options).clickMenuItem(android.R.id.home);
		Intent started = shadowOf(options).getNextStartedActivity();
		assertEquals(LunarMap.class.getName(), started.getComponent().getClassName());
	}
}
