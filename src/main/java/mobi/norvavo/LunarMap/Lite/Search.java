/*
 * Lets the user pick a lunar feature by typing a filter. Features are loaded from asset text files
 * each time the activity resumes, sorted by simpler name, and shown in a list that is rebuilt on
 * every text change. Tapping an entry saves its name under the "goToFeature" preference and starts
 * the LunarMap activity.
 */
package mobi.norvavo.LunarMap.Lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import mobi.norvavo.LunarMap.Feature;
import mobi.norvavo.LunarMap.LunarMap;
import mobi.norvavo.LunarMap.R;

public class Search extends Activity {

	ArrayList<Feature> features;
	ListView list;
	ArrayList<String> listItems;
	EditText text;
	double centerLongitude;
	public static final String CENTER_LONGITUDE = "centerLongitude";
	private SharedPreferences options;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		options = PreferenceManager.getDefaultSharedPreferences(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The caller's view centre is passed on to Feature.appendFeatures; without the extra it
        // defaults to 0.
        centerLongitude = getIntent().getDoubleExtra(CENTER_LONGITUDE, 0);
		setContentView(R.layout.search);
}
	
	public void onResume() {

		super.onResume();

		// The list is rebuilt on each resume, so it starts fresh; satfeatures.txt is added only
		// when checkVersion returns anything other than 1.
		features = Feature.appendFeatures(new ArrayList<Feature>(), getAssets(), "features.txt", centerLongitude);

		if (LunarMap.checkVersion(this) != 1) {
		    Feature.appendFeatures(features, getAssets(), "satfeatures.txt", centerLongitude);
		}

		        Collections.sort(features, new Comparator<Feature>() {
		            public int compare(Feature f0, Feature f1) {
		                //ascending order
		                return f0.getSimplerName().compareToIgnoreCase(f1.getSimplerName());
		            }
		        });

		listItems = new ArrayList<String>();
		
		text = (EditText)findViewById(R.id.searchText);
		text.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				generateListItems();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
		});
		// Returning false leaves every key event unconsumed, so the EditText handles it as usual.
		text.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
					return false;
			}
		});

        this.list = (ListView)findViewById(R.id.features);
		// Inside the anonymous classes below, this names the inner object, so the activity is
		// captured here.
		final Search search = this;
		// listItems is the adapter's backing list, so the adapter's clear and add in
		// generateListItems also change listItems, which the click handler indexes by position.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.oneline, listItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v;
				// A recycled row is reused as is, with only its text1 reset.
				if (convertView == null) {
					v = View.inflate(search, R.layout.oneline, null);
				}
				else {
					v = convertView;
				}
				
				((TextView)v.findViewById(R.id.text1)).setText(listItems.get(position));
				return v;
			}
		};

		list.setAdapter(adapter);
		generateListItems();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(search, LunarMap.class);

    			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(search).edit();
    			ed.putString("goToFeature", listItems.get(position));
    			ed.commit();
    			
                startActivity(intent);

			}
		});
	}
	
	/**
	 * An empty query matches every feature. Otherwise a feature matches when its name or simpler
	 * name contains the query, ignoring case, so "cop" lists a feature named Copernicus. Features
	 * whose librated coordinate has back set are always left out, and the full name is what gets
	 * listed.
	 */
	private void generateListItems() {
		boolean all;
		String data = text.getText().toString().toLowerCase();
		ArrayAdapter<String> adapter = (ArrayAdapter)list.getAdapter();
		adapter.clear();
		if (data.length() == 0)
			all = true;
		else
			all = false;
		for (Feature f: features) {
                if (f.libratedCoord.back)
                    continue;

				if (all || 
				    f.name.toLowerCase().contains(data) ||
						f.getSimplerName().toLowerCase().contains(data)
						) {
					adapter.add(f.name);
				}
		}
	}
}
