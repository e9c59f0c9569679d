/*
 * Drives the Search activity under Robolectric: each query is typed into the search field, and the
 * test reads back the names the features list adapter then holds. Clicking a result must store the
 * feature name under "goToFeature" in the default preferences and start LunarMap.
 */
package mobi.norvavo.LunarMap.Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mobi.norvavo.LunarMap.LunarMap;
import mobi.norvavo.LunarMap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	Search search;
	ListView list;

	@Before
	public void open() {
		// setup() runs the create, start and resume steps, so the layout exists before
		// findViewById.
		search = Robolectric.buildActivity(Search.class).setup().get();
		list = (ListView) search.findViewById(R.id.features);
	}

	/**
	 * Reads the adapter right after setText with no looper idling, so the list is expected to be
	 * filtered at once.
	 */
	List<String> listed(String text) {
		((EditText) search.findViewById(R.id.searchText)).setText(text);
		List<String> names = new ArrayList<String>();
		for (int i = 0 ; i < list.getAdapter().getCount() ; i++)
			names.add((String) list.getAdapter().getItem(i));
		return names;
	}

	@Test
	public void listsNearSideFeaturesByNameOrSimplerName() {
		List<String> all = listed("");
		// features.txt holds 50 features, one of them on the far side
		assertEquals(49, all.size());
		assertTrue(all.contains("Copernicus"));
		assertTrue(all.indexOf("Alphonsus") < all.indexOf("Tycho"));
		// An upper-case fragment matches two entries, so matching ignores case and reaches beyond
		// the listed name itself.
		assertEquals(List.of("Mare Tranquillitatis", "Apollo 11"), listed("TRANQUIL"));
		assertEquals(List.of("Mare Crisium"), listed("sea of cri"));
		assertEquals(List.of(), listed("tsiolkovskiy"));
	}

	@Test
	public void aPickIsHandedToTheMap() {
		listed("tycho");
		list.performItemClick(null, 0, 0);
		assertEquals("Tycho", PreferenceManager.getDefaultSharedPreferences(search).getString("goToFeature", null));
		Intent started = shadowOf(search).getNextStartedActivity();
		assertEquals(LunarMap.class.getName(), started.getComponent().getClassName());
	}
}
