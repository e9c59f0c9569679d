/*
 * Declares the preference key names and shows the settings screen, where each listed choice
 * preference displays its current choice as its summary. Four parallel static arrays hold each
 * such key with its value array, label array and default. onResume applies the stored orientation,
 * registers this activity as a change listener and fills every summary, and onPause unregisters
 * it. While registered, each changed key refreshes only its own summary. Static helpers read the
 * same preferences with the same defaults.
 */
package mobi.norvavo.LunarMap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Window;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class Options extends SherlockPreferenceActivity implements OnSharedPreferenceChangeListener {

	public static final String PREF_MULTITOUCH    = "multitouch";
	public static final String PREF_SOUTHERN_HEMISPHERE = "southernHemisphere";
	public static final String PREF_GOTO_FEATURE  = "goToFeature";
	public static final String PREF_GOTO_GOTO_FEATURE = "gotoGotoFeature";
	public static final String PREF_SMART_LABELS  = "smartLabels";
	public static final String PREF_FADE_LARGER  = "fadeLarger";
	public static final String PREF_ORIENTATION   = "orientation";
	public static final String PREF_PREV_ORIENTATION   = "prevOrientation";
	public static final String PREF_ACTIONBAR     = "actionbar";
	public static final String PREF_OMIT_CIRCLES_FOR_PRELABELED     = "omitCirclesForPrelabeled";
	public static final String PREF_OBJECT_ORIENTATION   = "objectOrientation";
	public static final String PREF_ZOOM_VOLUME = "zoomVolume";
	public static final String PREF_SCREEN_X = "screenX";
	public static final String PREF_SCREEN_Y = "screenY";
	public static final String PREF_BIG_ZOOM = "bigZoom";
	public static final String PREF_FAST_PAN = "fastPan";
	public static final String PREF_CIRCLES = "circles";
	public static final String PREF_TERMINATOR = "terminator";
	public static final String PREF_TERMINATOR_COLOR = "terminatorColor";
	public static final String PREF_MAP = "map";
	public static final String PREF_ZOOM = "zoom";
	public static final String PREF_LABELS = "labels";
	public static final String PREF_COORDS = "coords";
	public static final String PREF_TAP_INFO = "tapInfo";
	public static final String PREF_LEGEND = "legend";
	public static final String PREF_MIN_LABEL_SIZE = "minLabelSize";
	public static final String PREF_LINE_WIDTH = "lineWidth";
	public static final String PREF_LABEL_COLOR = "labelColor";
	public static final String PREF_CIRCLE_COLOR = "circleColor";
	public static final String PREF_SET_DETAIL = "setDetails";
	public static final String PREF_TERRAIN = "terrain";
	public static final String PREF_PLEASEBUY_TIME="pleaseBuyTime";
	public static final String PREF_PLEASEBUY_VERSION="pleaseBuyVersion";
	public static final String PREF_INTERNET_SOURCE="internetSource";
	public static final String PREF_LITE_ZOOM_MESSAGE_DONE="liteZoomMessageDone";
	public static final String PREF_DOUBLE_TAP_ZOOM = "doubleTapZoom";
	public static final String PREF_CURRENT_LATITUDE="currentLatitude";
	public static final String PREF_CURRENT_LONGITUDE="currentLongitude";
	public static final String PREF_LAST_CENTER_LONGITUDE="lastCenterLongitudeDegrees";
	public static final String PREF_LAST_MAP = "lastMap";
	public static final String PREF_UPDATE_VERSION = "updateVersion";
	public static final String PREF_ZOOM_BUTTONS_MODE = "zoomButtonsMode2";

	/**
	 * Index i in these four arrays describes one preference, so a new key needs an entry at the
	 * same position in all four or setSummary(int) reads the wrong resources or runs out of
	 * bounds; for example index 2, "labelColor", pairs R.array.colors with R.array.color_labels
	 * and the default "yellow".
	 */
	private static String[] summaryKeys = { "orientation", "objectOrientation", "labelColor", "circleColor", 
		"lineWidth", "minLabelSize", "internetSource", "terminatorColor",
		"zoomButtonsMode2"};
	private static int[] summaryEntryValues = { R.array.orientations, R.array.object_orientations, R.array.colors,
		R.array.colors, R.array.widths, R.array.min_label_sizes, R.array.internet_sources, 
		R.array.colors, R.array.zoom_button_modes};
	private static int[] summaryEntries = { R.array.orientation_labels, R.array.object_orientation_labels, 
		R.array.color_labels, R.array.color_labels, R.array.width_labels, 
		R.array.min_label_size_labels, R.array.internet_sources, R.array.color_labels,
		R.array.zoom_button_mode_labels};
	/**
	 * Defaults are stored values, not labels, and both getString and setSummary(int) fall back on
	 * them when nothing is stored.
	 */
	private static String[] summaryDefaults = { "0", "0", "yellow", "#0000FF", "0", "13", "The-Moon Wiki", "white", "2" };

	private static final String PREF_DETAIL = "detail_";

	/**
	 * The value "3" matches no case in setOrientation, so it falls to the default branch,
	 * SCREEN_ORIENTATION_BEHIND.
	 */
	public static String ORIENTATION_HARD = "3";
	
	/**
	 * summaryDefaults gives "zoomButtonsMode2" the string "2", the same number as
	 * OPTION_ZOOM_BUTTONS_NEVER.
	 */
	public static final int OPTION_ZOOM_BUTTONS_ALWAYS = 0;
	public static final int OPTION_ZOOM_BUTTONS_AUTO = 1;
	public static final int OPTION_ZOOM_BUTTONS_NEVER = 2;

	/**
	 * Searches summaryKeys for a default and otherwise falls back to the empty string; with
	 * nothing stored, getString(prefs, "orientation") returns "0" and getString(prefs, "map")
	 * returns "".
	 */
	public static String getString(SharedPreferences preferences, String key) {
		for (int i = 0 ; i < summaryKeys.length ; i++)
			if (summaryKeys[i].equals(key))
				return preferences.getString(key, summaryDefaults[i]);
		return preferences.getString(key, "");
	}
	
	/**
	 * Zoom levels that ImageLoader.roundZoom maps to the same value share one "detail_" key.
	 */
	public static String prefDetail(int zoom) {
		return PREF_DETAIL + ImageLoader.roundZoom(zoom);
	}
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
       	// the long overload goes through ActionBarSherlock
       	requestWindowFeature((long) Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
    	// Shows the up affordance, which onOptionsItemSelected handles through android.R.id.home.
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.options);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The up button starts the LunarMap activity; any other item returns false, so it isn't
    	// consumed here.
    	if (item.getItemId() == android.R.id.home) {
    		startActivity(new Intent(this, LunarMap.class));
    		return true;
    	}
    	return false;
    }
  
	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so an orientation change takes effect when the screen comes back.
		setOrientation(this);
		// The listener is registered only while resumed, and onPause removes it, so summaries
		// change only while the screen is visible.
		getPreferenceScreen().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);
		setSummaries();
	}
	
	/**
	 * True when circles or labels are on; both count as on when never set.
	 */
	public static boolean detailable(SharedPreferences prefs) {
		return prefs.getBoolean(PREF_CIRCLES, true) || 
				prefs.getBoolean(PREF_LABELS, true);
	}

	public void setSummaries() {
		for (int i = 0 ; i < this.summaryKeys.length ; i++ ) {
			setSummary(i);
		}
		
		// When LunarMap.checkVersion returns 1, four preferences are marked as available only in
		// the HD version, after the list summaries are set.
		if (LunarMap.checkVersion(this) == 1) {
			findPreference(PREF_OMIT_CIRCLES_FOR_PRELABELED).setSummary("only in HD version");
			findPreference(PREF_TERMINATOR).setSummary("only in HD version");
			findPreference(PREF_TERMINATOR_COLOR).setSummary("only in HD version");
			findPreference("Satellite feature").setSummary("only in HD version");
		}
	}

	/**
	 * Keys not in summaryKeys, such as the boolean preferences, pass through without any change.
	 */
	public void setSummary(String key) {
		LunarMap.log("summary " + key);
		for (int i = 0 ; i < this.summaryKeys.length ; i++ ) {
			if (this.summaryKeys[i].equals(key)) {
				setSummary(i);
				return;
			}
		}
	}
	
	/**
	 * Reads the stored value, finds its position in the value array and shows the label at that
	 * position; a stored "yellow" for "labelColor" shows the color_labels entry whose colors entry
	 * is "yellow". If no value matches, the summary stays as it was.
	 */
	public void setSummary(int index) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    Resources resources = this.getResources();
	    
		Preference p = findPreference(this.summaryKeys[index]);
		String value = prefs.getString(this.summaryKeys[index], this.summaryDefaults[index]);
		String [] values = resources.getStringArray(this.summaryEntryValues[index]);
		String [] entries = resources.getStringArray(this.summaryEntries[index]);
		LunarMap.log("v " + values.length + " e " + entries.length);
		for (int j = 0 ; j < values.length ; j++) {
			LunarMap.log("hello " + j);
			if (values[j] != null && values[j].equals(value)) {
				p.setSummary(entries[j]);
				return;
			}
		}
	}
	
	/**
	 * Parses the orientation setting: "0" follows the sensor, "1" forces portrait, "2" forces
	 * landscape, and any other number uses SCREEN_ORIENTATION_BEHIND. With nothing stored the
	 * default "0" applies, and a non-numeric value makes Integer.parseInt throw.
	 */
	public static void setOrientation(Activity self) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
		String orientation = getString(prefs, PREF_ORIENTATION);
		switch(Integer.parseInt(orientation)) {
		case 0:
			self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		case 1:
			self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:
			self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		default:
			self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		getPreferenceScreen().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Gets every changed key, and setSummary(String) ignores any key without a summary.
		setSummary(key);
	}
		
}
