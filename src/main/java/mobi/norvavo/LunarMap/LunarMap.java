/*
 * Opens a map package into an ImageLoader and shows its current level, with the terminator and
 * lunar features drawn over the tiles. onCreate builds the MapView and zoom controls and then
 * calls openMap, because setLevel updates both. onResume runs applyPreferences, which sets the
 * paints, the axis signs and a fresh feature list, and then may centre on a feature picked in
 * search. The view state lives in loader, levelIndex, centerX/centerY and sx/sy. openMap, setLevel
 * and the gestures change it, and onDraw and tap read it. onDraw refills drawn on every frame, so
 * a tap only finds features the last frame showed.
 */
package mobi.norvavo.LunarMap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipFile;

import mobi.norvavo.LunarMap.Lite.Search;
import mobi.norvavo.LunarMap.Lite.SubSolar;
import mobi.norvavo.LunarMap.Util.DownloadFile;

/**
 * The map screen: tiles of the current level, the features over them, and the menu.
 */
public class LunarMap extends SherlockActivity {
	/**
	 * Names the pak both as the asset item and as the copy in the files folder.
	 */
	public static final String MAP_PAK = "moon.pak";
	/**
	 * When this file exists in the files folder, openMap reads it in place of the pak, and
	 * DownloadTask writes to exactly this name.
	 */
	public static final String MAP_ZIP = "moonhd.zip";

	static final int MENU_SEARCH = 1;
	static final int MENU_OPTIONS = 2;
	static final int MENU_DETAILS = 3;
	static final int MENU_DOWNLOAD = 4;

	// on-screen radius in px a feature needs to be drawn, for detail Few, Normal, Many, All
	static final int[] DETAIL_RADIUS = { 24, 12, 6, 0 };
	/**
	 * Number of sample points on a feature's outline. The terminator is a great circle and gets
	 * 120.
	 */
	static final int CIRCLE_POINTS = 32;
	static final int TERMINATOR_POINTS = 120;

	SharedPreferences prefs;
	/**
	 * Holds the tiles of every level of the current loader, and openMap empties it whenever a
	 * package is opened.
	 */
	BitmapCache bitmapCache = new BitmapCache(16000000);
	/**
	 * Null while no map could be opened. setLevel, onScroll, onScale and onDraw all check for this
	 * before they touch levels.
	 */
	ImageLoader loader;
	/**
	 * Index into loader.levels. setLevel keeps it between 0 and length - 1.
	 */
	int levelIndex;
	// the point of the unit disc (x east, y north) at the centre of the screen
	double centerX, centerY;
	// -1 mirrors the x or y axis, as objectOrientation asks
	int sx = 1, sy = 1;
	/**
	 * Empty until the first onResume. After that it is in Collections.sort order, and onDraw's
	 * early break relies on that order.
	 */
	Feature[] features = new Feature[0];
	// the features of the last frame, largest first
	ArrayList<Feature> drawn = new ArrayList<Feature>();
	/**
	 * pinching is true from onScaleBegin to onScaleEnd, and onDraw passes it to getTile for each
	 * tile.
	 */
	boolean circles, labels, omitCircles, terminator, pinching;
	float minLabelSize;
	Paint tilePaint = new Paint(), circlePaint = new Paint(), labelPaint = new Paint(), terminatorPaint = new Paint();
	/**
	 * Created the first time the terminator is on, and kept even after it is turned off.
	 */
	SubSolar subSolar;
	MapView map;
	ZoomControls zoomControls;
	DownloadTask downloadTask;

	/**
	 * In auto mode each touch removes the pending hide and posts a new one, so the controls
	 * disappear 3 s after the last touch.
	 */
	private final Runnable hideZoom = new Runnable() {
		public void run() {
			zoomControls.setVisibility(View.GONE);
		}
	};

	public static void log(String s) {
		if (BuildConfig.DEBUG)
			Log.d("LunarMap", s);
	}

	/**
	 * 1 when the running package is the Lite one, 0 otherwise.
	 */
	public static int checkVersion(Context c) {
		return c.getPackageName().endsWith(".Lite") ? 1 : 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only the stroke style and anti-aliasing are set here; applyPreferences sets colours and
		// widths again on every resume.
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setAntiAlias(true);
		terminatorPaint.setStyle(Paint.Style.STROKE);
		labelPaint.setAntiAlias(true);

		FrameLayout frame = new FrameLayout(this);
		map = new MapView(this);
		frame.addView(map);
		zoomControls = new ZoomControls(this);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Going past either end is harmless, because setLevel clamps the index.
				setLevel(levelIndex + 1);
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setLevel(levelIndex - 1);
			}
		});
		frame.addView(zoomControls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(frame);
		// Must come after map and zoomControls exist, since setLevel, which openMap calls, uses
		// both.
		openMap();
	}

	/**
	 * Opens the downloaded map when there is one, else the built-in one, copied from the assets
	 * on first start; the zoom saved under "zoom" is restored.
	 */
	void openMap() {
		// The old package is closed and its cached bitmaps dropped before a new one opens, so no
		// tile of the old map is drawn from the cache.
		if (loader != null)
			loader.close();
		loader = null;
		bitmapCache.clear();
		try {
			File zip = new File(getFilesDir(), MAP_ZIP);
			PackageReader pr;
			// A downloaded zip takes precedence over the built-in pak.
			if (zip.exists()) {
				pr = new PackageReaderZip(new ZipFile(zip));
			}
			else {
				File pak = new File(getFilesDir(), MAP_PAK);
				// Only the first start copies the pak out of the assets; later starts reuse the
				// copy.
				if (!pak.exists()) {
					FileOutputStream out = new FileOutputStream(pak);
					try {
						DownloadFile.copyStream(new PackageReaderAssets(getAssets()).getItemStream(MAP_PAK), out);
					}
					finally {
						out.close();
					}
				}
				pr = new PackageReaderLunarPak(pak);
			}
			// The fast-pan setting is read only here, so changing it takes effect the next time a
			// map opens.
			loader = new ImageLoader(pr, bitmapCache, prefs.getBoolean(Options.PREF_FAST_PAN, false));
		}
		catch (Exception e) {
			// Any failure leaves loader null, so the screen stays black and gestures do nothing.
			Log.e("LunarMap", "cannot open map: " + e);
			Toast.makeText(this, "Cannot open the map", Toast.LENGTH_LONG).show();
			return;
		}
		int zoom = prefs.getInt(Options.PREF_ZOOM, 0);
		levelIndex = 0;
		// Keeps the last level, in list order, whose zoom is not above the saved one. With zooms
		// 2, 3, 4, 8, 16 and a saved 6, this gives index 2. A saved value below every zoom leaves
		// index 0.
		for (int i = 0 ; i < loader.levels.length ; i++)
			if (loader.levels[i].zoom <= zoom)
				levelIndex = i;
		setLevel(levelIndex);
	}

	ImageLevel level() {
		return loader.levels[levelIndex];
	}

	void setLevel(int i) {
		if (loader == null)
			return;
		// Also saves the new zoom under "zoom" on every call, so the next openMap restores it.
		levelIndex = Math.max(0, Math.min(loader.levels.length - 1, i));
		prefs.edit().putInt(Options.PREF_ZOOM, level().zoom).commit();
		// Each button is disabled at its end of the list.
		zoomControls.setIsZoomInEnabled(levelIndex < loader.levels.length - 1);
		zoomControls.setIsZoomOutEnabled(levelIndex > 0);
		map.invalidate();
	}

	@Override
	public void onResume() {
		super.onResume();
		Options.setOrientation(this);
		applyPreferences();
		// "Set details" follows the circles and labels settings
		supportInvalidateOptionsMenu();

		// Search leaves a feature name here. It is removed right away so the map centres on it
		// only once. If several features share the name the last wins, and an unknown name leaves
		// the centre as it was.
		String name = prefs.getString(Options.PREF_GOTO_FEATURE, null);
		if (name != null) {
			prefs.edit().remove(Options.PREF_GOTO_FEATURE).commit();
			for (Feature f : features) {
				if (f.name.equals(name)) {
					// Uses the librated position, the same one onDraw draws the feature at.
					centerX = f.getPoint(true).x;
					centerY = f.getPoint(true).y;
				}
			}
		}
		map.invalidate();
	}

	void applyPreferences() {
		int o = Integer.parseInt(Options.getString(prefs, Options.PREF_OBJECT_ORIENTATION));
		// Code 1 mirrors both axes, 2 only x and 3 only y. The bitmap cache gets the same signs so
		// the tiles mirror with the overlay.
		sx = (o == 1 || o == 2) ? -1 : 1;
		sy = (o == 1 || o == 3) ? -1 : 1;
		bitmapCache.setOrientation(sx, sy);

		// In the Lite package, omitCircles, the terminator and the satellite features stay off
		// whatever the preferences say.
		boolean hd = checkVersion(this) != 1;
		circles = prefs.getBoolean(Options.PREF_CIRCLES, true);
		labels = prefs.getBoolean(Options.PREF_LABELS, true);
		omitCircles = hd && prefs.getBoolean(Options.PREF_OMIT_CIRCLES_FOR_PRELABELED, false);
		terminator = hd && prefs.getBoolean(Options.PREF_TERMINATOR, true);
		minLabelSize = Float.parseFloat(Options.getString(prefs, Options.PREF_MIN_LABEL_SIZE));
		float width = Float.parseFloat(Options.getString(prefs, Options.PREF_LINE_WIDTH));
		circlePaint.setStrokeWidth(width);
		terminatorPaint.setStrokeWidth(width);
		circlePaint.setColor(Color.parseColor(Options.getString(prefs, Options.PREF_CIRCLE_COLOR)));
		labelPaint.setColor(Color.parseColor(Options.getString(prefs, Options.PREF_LABEL_COLOR)));
		terminatorPaint.setColor(Color.parseColor(Options.getString(prefs, Options.PREF_TERMINATOR_COLOR)));

		// new Feature objects, so no outline or label size of the old settings stays cached
		ArrayList<Feature> list = Feature.appendFeatures(new ArrayList<Feature>(), getAssets(), "features.txt", 0);
		if (hd && prefs.getBoolean("Satellite feature", true))
			Feature.appendFeatures(list, getAssets(), "satfeatures.txt", 0);
		Collections.sort(list);
		features = list.toArray(new Feature[list.size()]);
		if (terminator && subSolar == null)
			subSolar = new SubSolar(this);

		// In auto mode the controls start hidden and onDown shows them; in always mode they show
		// right away.
		zoomControls.setVisibility(zoomButtonsMode() == Options.OPTION_ZOOM_BUTTONS_ALWAYS ? View.VISIBLE : View.GONE);
	}

	/**
	 * Read again on every call, so a change in Options applies without reopening the map.
	 */
	int zoomButtonsMode() {
		return Integer.parseInt(Options.getString(prefs, Options.PREF_ZOOM_BUTTONS_MODE));
	}

	/**
	 * The outline of the circle of angular radius r round the point given by the cosines and sines
	 * of its latitude and longitude, librated, in px from the disc's centre at the given scale.
	 */
	static FeatureDrawCache outline(double cosLat, double sinLat, double cosLon, double sinLon, double r, int n, double scale) {
		// The points are kept in px from the disc's centre at this scale. Panning only shifts
		// them, so they stay valid until the scale changes.
		FeatureDrawCache fc = new FeatureDrawCache(n, scale);
		double cr = Math.cos(r), sr = Math.sin(r);
		for (int i = 0 ; i < n ; i++) {
			double t = 2 * Math.PI * i / n;
			double ct = Math.cos(t) * sr, st = Math.sin(t) * sr;
			// (x, y, z) is the point at angular distance r from the centre and at angle t around
			// it, with y north and z toward the viewer. With r = 0 it is the centre itself:
			// (cosLat·sinLon, sinLat, cosLat·cosLon).
			double x = cosLat * sinLon * cr + cosLon * ct - sinLat * sinLon * st;
			double y = sinLat * cr + cosLat * st;
			double z = cosLat * cosLon * cr - sinLon * ct - sinLat * cosLon * st;
			// rounding can put a point of the limb just outside the disc
			double d = Math.max(1, Math.hypot(x, y));
			// z < 0 marks the far hemisphere, and drawOutline leaves those points out.
			Point p = new Point(x / d, y / d, z < 0);
			p.libratedAdjust();
			fc.x[i] = (float) (p.x * scale);
			// Negated because screen y grows downward. cacheY negates it back when drawing.
			fc.y[i] = (float) (-p.y * scale);
			fc.back[i] = p.back;
		}
		return fc;
	}

	/**
	 * The terminator: the great circle 90 degrees from the sub-solar point (longitude, latitude in
	 * degrees).
	 */
	static FeatureDrawCache terminatorOutline(Point subSolar, double scale) {
		double lon = subSolar.x * Point.DEG2RAD, lat = subSolar.y * Point.DEG2RAD;
		// An angular radius of π/2 gives the great circle that divides day from night.
		return outline(Math.cos(lat), Math.sin(lat), Math.cos(lon), Math.sin(lon), Math.PI / 2, TERMINATOR_POINTS, scale);
	}

	/**
	 * The feature's outline and label size at this scale, computed once per scale.
	 */
	FeatureDrawCache featureCache(Feature f, double scale) {
		// The cache is keyed only on scale. A new scale recomputes it; panning does not.
		if (f.cache == null || f.cache.scale != scale) {
			f.cache = outline(f.cosLatitude, f.sinLatitude, f.cosLongitude, f.sinLongitude, f.radius, CIRCLE_POINTS, scale);
			// The label is half the feature's radius in px, but never below minLabelSize. A radius
			// of 0.02 at scale 600 is 12 px, which gives max(minLabelSize, 6).
			f.cache.textSize = (float) Math.max(minLabelSize, f.radius * scale / 2);
			labelPaint.setTextSize(f.cache.textSize);
			// Measured at the label's own size, so onDraw can centre the text on the feature.
			f.cache.width = labelPaint.measureText(f.name);
		}
		return f.cache;
	}

	void tap(float x, float y) {
		Feature found = null;
		// drawn runs largest first and each hit overwrites found. The smallest feature whose
		// circle holds the tap therefore wins, for example Copernicus over a mare around it.
		for (Feature f : drawn) {
			Point p = f.getPoint(true);
			if (Math.hypot(x - map.screenX(p.x), y - map.screenY(p.y)) <= f.radius * level().scale)
				found = f;
		}
		if (found != null) {
			showFeature(found);
			return;
		}
		double scale = level().scale;
		// This inverts screenX and screenY. With sx = 1, a tap 128 px right of centre at scale s
		// maps to x = centerX + 128 / s.
		Point p = new Point(centerX + (x - map.getWidth() / 2f) / (sx * scale),
				centerY - (y - map.getHeight() / 2f) / (sy * scale), false);
		Toast.makeText(this, p.getLongitudeLatitudeDegrees(true).formatLongitudeLatitudeDegrees("0.0"),
				Toast.LENGTH_LONG).show();
	}

	void showFeature(final Feature f) {
		new AlertDialog.Builder(this)
			.setTitle(f.name)
			.setMessage(Html.fromHtml(f.getInfo()))
			.setPositiveButton("More", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The link comes from getURL, which chooses the site from the internetSource
					// preference.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(f.getURL(prefs))));
				}
			})
			.setNegativeButton("Close", null)
			.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SEARCH, 0, "Search");
		menu.add(Menu.NONE, MENU_OPTIONS, 0, "Options");
		menu.add(Menu.NONE, MENU_DETAILS, 0, "Set details");
		menu.add(Menu.NONE, MENU_DOWNLOAD, 0, "Download maps");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onResume calls supportInvalidateOptionsMenu, which reruns this check after the settings
		// change.
		menu.findItem(MENU_DETAILS).setVisible(Options.detailable(prefs));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SEARCH:
			start(new Intent(this, Search.class).putExtra(Search.CENTER_LONGITUDE, 0.0));
			return true;
		case MENU_OPTIONS:
			start(new Intent(this, Options.class));
			return true;
		case MENU_DETAILS:
			// The detail choice is stored under a key derived from the current zoom, so different
			// zooms can keep different settings. The default index 1 is Normal in DETAIL_RADIUS.
			final String key = Options.prefDetail(level().zoom);
			new AlertDialog.Builder(this)
				.setTitle("Set details")
				.setSingleChoiceItems(R.array.detail_labels, prefs.getInt(key, 1), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putInt(key, which).commit();
						dialog.dismiss();
						map.invalidate();
					}
				})
				.show();
			return true;
		case MENU_DOWNLOAD:
			// A fresh task on every click, since an AsyncTask can run only once. The field keeps
			// the latest one.
			downloadTask = new DownloadTask();
			downloadTask.execute(getString(R.string.map_url));
			return true;
		}
		return false;
	}

	private void start(Intent intent) {
		startActivity(intent);
		CompatibilityWrapper.overridePendingTransition(this, android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Downloads the map package into the files folder behind a progress dialog; Cancel cancels it.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, Boolean> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(LunarMap.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage("Downloading maps");
			// The back key can't close the dialog; only Cancel stops the download.
			dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					// cancel(false) does not interrupt the worker. Once doInBackground returns,
					// AsyncTask calls onCancelled in place of onPostExecute.
					cancel(false);
				}
			});
			dialog.show();
		}

		/**
		 * Called from the worker thread. publishProgress hands the values to onProgressUpdate on
		 * the UI thread.
		 */
		public void setProgress(int done, int total) {
			publishProgress(done, total);
		}

		@Override
		protected Boolean doInBackground(String... url) {
			try {
				// Writes the zip under MAP_ZIP in the files folder and uses the cache folder for
				// the download on the way. Only a RuntimeException becomes a failed result.
				DownloadFile.download(this, url[0], new File(getFilesDir(), MAP_ZIP), getCacheDir());
				return true;
			}
			catch (RuntimeException e) {
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... p) {
			// A total of 0 or less leaves the bar's maximum as it was, and only the done count
			// moves.
			if (p[1] > 0)
				dialog.setMax(p[1]);
			dialog.setProgress(p[0]);
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			dialog.dismiss();
			// The zip is now in place, so openMap switches to it and restores the saved zoom.
			if (ok)
				openMap();
			Toast.makeText(LunarMap.this, ok ? "Maps downloaded" : "Download failed", Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onCancelled() {
			dialog.dismiss();
			Toast.makeText(LunarMap.this, "Download cancelled", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Draws the tiles and features; drag pans, pinch zooms, a tap asks what is there.
	 */
	class MapView extends View {
		/**
		 * A single Image is refilled by getTile for each tile drawn.
		 */
		private final Image image = new Image();
		/**
		 * The scale factor gathered since the pinch began or since the last level step.
		 */
		private double pinch;
		private final GestureDetector gestures;
		private final ScaleGestureDetector scaleGestures;

		MapView(Context context) {
			super(context);
			gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					if (zoomButtonsMode() == Options.OPTION_ZOOM_BUTTONS_AUTO) {
						zoomControls.setVisibility(View.VISIBLE);
						removeCallbacks(hideZoom);
						postDelayed(hideZoom, 3000);
					}
					return true;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
					if (loader == null)
						return false;
					// onScroll's distances are the previous position minus the current one, so
					// adding them moves the map with the finger. The sign flips on a mirrored
					// axis, and the centre is clamped to the square around the disc.
					centerX = Math.max(-1, Math.min(1, centerX + sx * dx / level().scale));
					centerY = Math.max(-1, Math.min(1, centerY - sy * dy / level().scale));
					invalidate();
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					tap(e.getX(), e.getY());
					return true;
				}
			});
			scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScaleBegin(ScaleGestureDetector d) {
					pinch = 1;
					pinching = true;
					return true;
				}

				@Override
				public boolean onScale(ScaleGestureDetector d) {
					if (loader == null)
						return false;
					pinch *= d.getScaleFactor();
					ImageLevel[] l = loader.levels;
					// steps through the levels as the fingers pass each level's scale
					if (levelIndex + 1 < l.length && pinch >= l[levelIndex + 1].scale / level().scale) {
						pinch /= l[levelIndex + 1].scale / level().scale;
						setLevel(levelIndex + 1);
					}
					else if (levelIndex > 0 && pinch <= l[levelIndex - 1].scale / level().scale) {
						pinch /= l[levelIndex - 1].scale / level().scale;
						setLevel(levelIndex - 1);
					}
					return true;
				}

				@Override
				public void onScaleEnd(ScaleGestureDetector d) {
					pinching = false;
					invalidate();
				}
			});
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// The scale detector sees every event. The gesture detector is skipped during a pinch,
			// so the fingers neither pan nor tap.
			scaleGestures.onTouchEvent(e);
			if (!scaleGestures.isInProgress())
				gestures.onTouchEvent(e);
			return true;
		}

		// screen position of a point of the unit disc, or of px from the disc's centre at this scale
		float screenX(double x) {
			// With width 360, centerX 0.1, x 0.3 and scale 1000, this gives 180 + 200 = 380.
			return (float) (getWidth() / 2 + sx * (x - centerX) * level().scale);
		}

		float screenY(double y) {
			return (float) (getHeight() / 2 - sy * (y - centerY) * level().scale);
		}

		/**
		 * Turns a cached px offset back into disc units, so cached outlines follow the pan.
		 */
		private float cacheX(float x) {
			return screenX(x / level().scale);
		}

		private float cacheY(float y) {
			return screenY(-y / level().scale);
		}

		@Override
		protected void onDraw(Canvas c) {
			c.drawColor(Color.BLACK);
			// Cleared before the null check, so a tap never finds features from an older frame.
			drawn.clear();
			if (loader == null)
				return;
			ImageLevel l = level();
			int w = getWidth(), h = getHeight();
			// a derived level has its base level's tiles, drawn at its own scale
			ImageLevel base = l;
			while (base.baseLevel != null)
				base = base.baseLevel;
			// Rounds up so the partial tiles at the right and bottom count. For example, resX 1000
			// with tileX 256 gives 4 columns.
			int nx = (base.resX + base.tileX - 1) / base.tileX, ny = (base.resY + base.tileY - 1) / base.tileY;
			// A tile's size in px at this level. A level at 0.75 of its base's scale draws a 256
			// px tile as 192 px.
			double tw = base.tileX * l.scale / base.scale, th = base.tileY * l.scale / base.scale;
			for (int x = 0 ; x < nx ; x++) {
				for (int y = 0 ; y < ny ; y++) {
					// the tile's left and top edges, which are its right and bottom ones when mirrored
					float left = cacheX((float) ((sx == 1 ? x : x + 1) * tw - l.centerX));
					float top = cacheY((float) ((sy == 1 ? y : y + 1) * th - l.centerY));
					if (left >= w || top >= h || left + tw <= 0 || top + th <= 0)
						continue;
					// Tiles getTile can't supply for this frame are skipped.
					if (!l.getTile(image, x, y, pinching))
						continue;
					c.save();
					c.translate(left, top);
					// A tile that comes with a matrix is drawn through it, relative to the tile's
					// corner.
					if (image.m != null)
						c.concat(image.m);
					c.drawBitmap(image.b, 0, 0, tilePaint);
					c.restore();
				}
			}

			if (terminator && subSolar != null) {
				// The sub-solar point at the current time. A null result skips the terminator for
				// this frame.
				Point p = subSolar.getSubSolarLongitudeLatitude(System.currentTimeMillis());
				if (p != null)
					drawOutline(c, terminatorOutline(p, l.scale), terminatorPaint);
			}

			if (!circles && !labels)
				return;
			// The per-zoom detail choice picks the minimum radius. At the default Normal (12 px)
			// and scale 1000, a feature of radius 0.01 is 10 px and ends the loop.
			int minRadius = DETAIL_RADIUS[prefs.getInt(Options.prefDetail(l.zoom), 1)];
			for (Feature f : features) {
				double r = f.radius * l.scale;
				// features are sorted largest first, so none after this one is big enough
				if (r < minRadius)
					break;
				Point p = f.getPoint(true);
				float x = screenX(p.x), y = screenY(p.y);
				// Features on the far side, or whose bounding square is off screen, are skipped
				// but do not end the loop.
				if (p.back || x + r < 0 || x - r > w || y + r < 0 || y - r > h)
					continue;
				FeatureDrawCache fc = featureCache(f, l.scale);
				// Only features that pass these checks can be found by a tap.
				drawn.add(f);
				// Circles are left out only when omitCircles and labels are both on.
				if (circles && !(omitCircles && labels))
					drawOutline(c, fc, circlePaint);
				if (labels) {
					labelPaint.setTextSize(fc.textSize);
					// The text is centred on the feature horizontally, and the baseline sits a
					// third of the text size below it.
					c.drawText(f.name, x - fc.width / 2, y + fc.textSize / 3, labelPaint);
				}
			}
		}

		/**
		 * Joins the outline's points, leaving out those on the far side.
		 */
		private void drawOutline(Canvas c, FeatureDrawCache fc, Paint paint) {
			Path path = new Path();
			boolean joined = false;
			// i runs to n so the last point joins back to the first. A far-side point breaks the
			// line, and the next visible point starts a new piece.
			for (int i = 0 ; i <= fc.n ; i++) {
				int j = i % fc.n;
				if (fc.back[j]) {
					joined = false;
					continue;
				}
				if (joined)
					path.lineTo(cacheX(fc.x[j]), cacheY(fc.y[j]));
				else
					path.moveTo(cacheX(fc.x[j]), cacheY(fc.y[j]));
				joined = true;
			}
			c.drawPath(path, paint);
		}
	}
}
