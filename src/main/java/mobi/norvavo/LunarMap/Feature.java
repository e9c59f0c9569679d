/*
 * Holds one named lunar feature read from a binary asset record. The constructor reads the fields
 * in a fixed order, shifts the longitude by the libration angle, and precomputes sines, cosines
 * and both a plain and a librated Point. appendFeatures builds Features until the stream fails,
 * and compareTo orders them by descending radius. getInfo and getURL turn a Feature into HTML text
 * and a page address for display.
 */
package mobi.norvavo.LunarMap;

import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class Feature implements Comparable<Feature> {
	public String name;
	/**
	 * Indexes both types and typeInfo, so a value outside 0 to 18 makes getInfo throw.
	 */
	public short type;
	public float diameterKM;
	private float latitudeDegrees;
	private float longitudeDegrees;
	/**
	 * These use the libration-shifted longitude, not the stored longitudeDegrees.
	 */
	public double cosLatitude;
	public double sinLatitude;
	public double cosLongitude;
	public double sinLongitude;
	private byte[] nameOrigin;
	public double radius;
    private String simplerName;
    private Point coord;
    public Point libratedCoord;
	
	/**
	 * The order must match typeInfo and the CRATER and SATELLITE_FEATURE indices.
	 */
	public static final String types[] = { "Albedo feature",
		"Catena", "Crater", "Dorsum", "Fossa", "Lacus", "Landing site name", "Mare",
		"Mons", "Oceanus", "Palus", "Planitia", "Promontorium", "Rima", "Rupes", "Satellite feature", "Sinus", "Vallis", 
		"Apollo landing site"
	};

	public static final String typeInfo[] = { 
			"An <a href='http://the-moon.wikispaces.com/Albedo+feature'>albedo feature</a> is a darker or brighter area.  Albedo is the degree to which light is reflected.",
			"<a href='http://the-moon.wikispaces.com/Catena'>Catenae</a> are chains of craters.  'Catena' means chain in Latin.",
			"<a href='http://the-moon.wikispaces.com/Crater'>Craters</a> are round depressions typically caused by an impact.",
			"<a href='http://the-moon.wikispaces.com/Dorsum'>Dorsa</a> are ridges.  'Dorsum' means ridge in Latin.",
			"<a href='http://the-moon.wikispaces.com/Fossa'>Fossae</a> are long and narrow depressions.  'Fossa' means ditch in Latin.",
			"<a href='http://the-moon.wikispaces.com/Lacus'>Lacus</a> are basaltic plains, smaller than maria.  'Lacus' means lake in Latin.",
			"<a href='http://the-moon.wikispaces.com/Landing%20site%20name'>Landing site names</a> designate features either discovered by Apollo astronauts or used in their training.",
			"<a href='http://the-moon.wikispaces.com/Mare'>Maria</a> are larger basaltic flood plains.  'Mare' means sea in Latin.",
			"<a href='http://the-moon.wikispaces.com/Mons'>Montes</a> are mountains.  'Mons' means mountain in Latin.",
			"An <a href='http://the-moon.wikispaces.com/Oceanus'>oceanus</a> is a particularly large mare.  'Oceanus' means ocean in Latin.",
			"<a href='http://the-moon.wikispaces.com/Palus'>Paludes</a> are small plains.  'Palus' means swamp in Latin.",
			"<a href='http://the-moon.wikispaces.com/Planitia'>Planitiae</a> are low plains.  'Planitia' means plain in Latin.",
			"<a href='http://the-moon.wikispaces.com/Promontorium'>Promonotoria</a> are 'capes' or 'headlands', and that's what the Latin word means.",
			"<a href='http://the-moon.wikispaces.com/Rima'>Rimae</a> (also known as rilles) are fissures, and that's what the Latin word means.",
			"<a href='http://the-moon.wikispaces.com/Rupes'>Rupees</a> are scarps or faults.  'Rupes' means cliff in Latin.",
			"<a href='http://the-moon.wikispaces.com/Satellite%20feature'>Satellite features</a> are named for a more major feature nearby.",
			"<a href='http://the-moon.wikispaces.com/Sinus'>Sini</a> are small plains.  'Sinus' means bay in Latin.",
			"<a href='http://the-moon.wikispaces.com/Vallis'>Valles</a> are valleys, and that's what the Latin word means.",
			"These landing sites are not official IAU named lunar features."
		};
	
	/**
	 * Starts as null when a record is read.
	 */
	public FeatureDrawCache cache;
	
	public static final int SATELLITE_FEATURE = 15;
	
	public static final int CRATER = 2;
	
	public Point getPoint(boolean librated) {
	    return(librated ? libratedCoord : coord);
	}
	
	/**
	 * A larger radius sorts first, so a sorted array starts with the biggest features, and equal
	 * radii compare as 0.
	 */
	@Override
	public int compareTo(Feature b) {
		if (radius>b.radius)
			return -1;
		if (b.radius>radius)
			return 1;
		return 0;
	}

    /**
     * Returns the records read before the first failure, which may be an empty array.
     */
    public static Feature[] getFeatures(AssetManager assets, String nameTemplate, double libration) {
        ArrayList<Feature> list = new ArrayList<Feature>();
        
        LunarMap.log("requested features " + nameTemplate);

        appendFeatures(list, assets, nameTemplate, libration);
        
        Feature features[] = new Feature[ list.size() ];
        list.toArray(features);
        
        return features;
        
    }
	
	/**
	 * Record layout: a length-prefixed name, a length-prefixed simpler name where length 0 means
	 * none, a type byte, then big-endian floats for diameter, latitude and longitude, then a
	 * length-prefixed name origin.
	 */
	public Feature(double libration, DataInputStream dis) throws IOException {
	    name = readString(dis);
        
        byte[] bytes;
        bytes = readByteArray(dis);
        if (bytes != null) {
            // The bytes are decoded with the platform default charset.
            simplerName = new String(bytes);
        } else
            simplerName = null;

		type = dis.readByte();
		diameterKM = dis.readFloat();
		// For a diameter of 93 km this gives about 0.0535, and radius becomes about 0.0268.
		double diameterRad = diameterKM / 1737.;
		latitudeDegrees = dis.readFloat();
		double latitudeRadians = Point.DEG2RAD * latitudeDegrees;
		longitudeDegrees = dis.readFloat();
		// Subtracting the libration angle in radians shifts every derived value, including coord
		// and libratedCoord.
		double longitudeRadians = Point.DEG2RAD * longitudeDegrees - libration;
		cosLatitude = Math.cos(latitudeRadians);
		sinLatitude = Math.sin(latitudeRadians);
		cosLongitude = Math.cos(longitudeRadians);
		sinLongitude = Math.sin(longitudeRadians);
		
		nameOrigin = readByteArray(dis);
		
		radius = diameterRad / 2;
		
		coord = new Point();
		
		coord.setLongitudeLatitude(longitudeRadians, latitudeRadians, false);
		
		libratedCoord = coord.toLibrated();
		
		cache = null;
	}

	public Feature() {
		super();
	}

    public static byte[] readByteArray(DataInputStream dis) throws IOException {
        // A zero length returns null rather than an empty array, which getSimplerName and getInfo
        // treat as absent.
        short l = dis.readShort();
        if (l == 0)
            return null;
        
        byte[] bytes = new byte[l];
        dis.readFully(bytes);
        return(bytes);
    }

    /**
     * Reads the same length prefix as readString but discards the bytes.
     */
    public static void skipString(DataInputStream dis) throws IOException {
        short l = dis.readShort();
        dis.skipBytes(l);
    }

    /**
     * Unlike readByteArray, a zero length yields an empty string, not null.
     */
    public static String readString(DataInputStream dis) throws IOException {
        short l = dis.readShort();
        byte bytes[] = new byte[l];
        dis.readFully(bytes);
        String result = new String(bytes);
        return(result);
    }
    
    public static ArrayList<Feature> appendFeatures(ArrayList<Feature> a, AssetManager assets, String nameTemplate, double libration) {
        DataInputStream dis = null;
        InputStream is = null;

        try {
            is = assets.open(nameTemplate);
            dis = new DataInputStream(is);

            // reads until the end of the stream raises an exception
            while(true) {
                // A record cut short by the end of the stream throws before add, so partial
                // records never enter the list. Any other IOException, including a failed open,
                // also ends the loop quietly.
                a.add(new Feature(libration, dis));
            }           
        }
        catch (IOException e) {
        }
        finally {
            // The DataInputStream wraps is, so closing is releases the asset.
            if (is != null)
                try { is.close(); } catch (IOException e) {}
        }
        return(a);
        
    }

	public String getInfo() {
		// Miles are kilometres divided by 1.609344 and shown to one decimal: 93 km prints as 57.8
		// miles.
		DecimalFormat df = new DecimalFormat("0.#");

		// Rebuilt from the stored degrees, so the location shown ignores libration.
		Point p = new Point(longitudeDegrees, latitudeDegrees, false);
		String c = types[type] + "<br/>" +
			"Location: " + p.formatLongitudeLatitudeDegrees("0.00") + "<br/>" +
			"Diameter: " + df.format(diameterKM) + " km (" + df.format(diameterKM / 1.609344) + " miles)";
		if (this.nameOrigin != null && nameOrigin.length > 0)
			c += "<br/>Origin of name: " + new String(nameOrigin);
		c += "<br/>";
		c += typeInfo[type];
		return(c);
	}

	private static String space2underline(String s) {
		return s.replace(" ", "_");
	}
	
	/**
	 * A source preference containing "Wikipedia" selects a title with spaces turned into
	 * underscores, and craters get a "_(crater)" suffix. Any other value uses spaces turned into
	 * plus signs.
	 */
	public String getURL(SharedPreferences prefs) {
		String url;

		if (Options.getString(prefs, "internetSource").contains("Wikipedia")) {
		    url = "http://en.wikipedia.org/wiki/" + space2underline(name);
		    if (type == Feature.CRATER)
		        url += "_(crater)";
		}
	    else
	        url = "http://the-moon.wikispaces.com/" + name.replaceAll(" ", "+");

		return(url);
	}

    public String getSimplerName() {
        // Falls back to name when the record had no simpler name.
        return(simplerName == null ? name : simplerName);
    }

    public static String suffix(double libration) {
        // A libration above π/4 in either direction picks ".1.bin": 0.9 gives ".1.bin", while
        // exactly π/4 gives ".0.bin".
        return(Math.abs(libration)>Math.PI/4 ? ".1.bin" : ".0.bin");
    }
}
