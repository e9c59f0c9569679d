/*
 * Reads only the names from a feature asset: each record is two strings, 13 skipped bytes and one
 * skipped string. Records are appended to the given list until an IOException, normally end of
 * file, stops the loop. A record cut off at the end is dropped, because it is added only after all
 * its reads succeed.
 */
package mobi.norvavo.LunarMap;

import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class QuickFeature {
	public String name;
	public String simplerName;
  
	public QuickFeature() {
	}
	
	public QuickFeature(String name, String simplerName) {
		this.name = name;
		this.simplerName = simplerName;
	}
	
	public static ArrayList<QuickFeature> appendQuickFeatures(
			ArrayList<QuickFeature> features, AssetManager am, String fName, double lon) {
		InputStream is = null;
		try {
			is = am.open(fName);
			
			DataInputStream dis = new DataInputStream(is);
			// reads until end of file
			while (true) {
		    	String name = Feature.readString(dis);
		    	String simplerName = Feature.readString(dis);
		    	
		    	dis.skipBytes(13);
		    	Feature.skipString(dis);
		    	
		    	features.add(new QuickFeature(name, simplerName));
			}
		} catch (IOException e) {				
		} finally {
			if (is != null)
				try { is.close(); } catch (IOException e) {}
		}
	    	
    	return features;
	}

	/**
	 * Falls back to the full name when the simpler name is empty.
	 */
	public String getSimplerName() {
		if (this.simplerName.length() > 0)
			return this.simplerName;
		else
			return name;
	}
}
