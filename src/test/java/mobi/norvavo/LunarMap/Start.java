/*
 * Renders the whole LunarMap window once at phone size and prints a one-line report. It asserts
 * nothing and fails only if start-up, drawing or writing the file throws.
 */
package mobi.norvavo.LunarMap;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part: starts LunarMap as Android would, at a phone's size, draws its window into
 * target/lunarmap.png and says what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {
	@Test
	public void start() throws Exception {
		LunarMap lunarMap = Robolectric.buildActivity(LunarMap.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The decor view is the window's root, so the picture holds everything in the window, not
		// just the map view.
		View window = lunarMap.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// The path is relative to the working directory, and the target folder must exist or
		// FileOutputStream throws FileNotFoundException.
		FileOutputStream out = new FileOutputStream("target/lunarmap.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("LunarMap " + window.getWidth() + "x" + window.getHeight() + ": zoom "
				+ lunarMap.level().zoom + " of " + lunarMap.loader.levels.length + " levels, "
				+ lunarMap.drawn.size() + " features drawn, written to target/lunarmap.png");
	}
}
