/*
 * Serves items straight from the app's assets through AssetManager.open; close keeps the base
 * no-op, so the AssetManager is never closed here.
 */
package mobi.norvavo.LunarMap;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class PackageReaderAssets extends PackageReader {
	public AssetManager assetManager;
	
	public PackageReaderAssets(AssetManager assetManager) {
		this.assetManager = assetManager;
	}
	
	@Override
	InputStream getItemStream(String name) throws IOException {
		return assetManager.open(name);
	}
}
