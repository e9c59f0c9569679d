/*
 * Loads a table of evenly spaced longitude and latitude samples from the subsolar.bin asset and
 * linearly interpolates between them for a given time. The constructor reads a header of count,
 * spacing and start time, stored as big-endian ints in seconds, followed by float pairs. Any read
 * failure leaves the arrays null, which isValid and getSubSolarLongitudeLatitude both report.
 */
package mobi.norvavo.LunarMap.Lite;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import mobi.norvavo.LunarMap.LunarMap;
import mobi.norvavo.LunarMap.Point;

public class SubSolar {
    int n;
    float lon[], lat[];
    long spacing, t0;

    public SubSolar(Context c) {
        try {
            InputStream is = c.getAssets().open("subsolar.bin");

            n = readInt(is);

            // A zero count is treated like a read failure.
            if (n == 0)
                throw new IOException();

            LunarMap.log("SubSolar: " + n);

            spacing = readInt(is) * 1000l;  // in millisecond
            t0 = readInt(is) * 1000l;  // in millisecond
            int i = readInt(is);   // unused

            lon = new float[n];
            lat = new float[n];

            for (i = 0 ; i < n ; ++i) {
                lon[i] = Float.intBitsToFloat(readInt(is));
                lat[i] = Float.intBitsToFloat(readInt(is));
            }

            is.close();
        }
        catch (IOException e) {
            lon = null;
            lat = null;
        }
    }

    public Point getSubSolarLongitudeLatitude(long millis) {
            if (lon == null)
                return null;

            long i = (millis - t0) / spacing;
           Point p;

            LunarMap.log("SubSolar "+millis+"  "+t0+" "+spacing+" "+(t0+spacing*i)+" "+i);

            // Needs sample i+1 too, so the last sample can't start an interval; i rounds towards
            // zero, so a time less than one spacing before t0 is caught by millis < t0.
            if (millis < t0 || i + 1 >= n)
                return null;

            // This is the fraction of the way from sample i to sample i+1. For example, spacing
            // 3600000 ms, t0 0 and millis 5400000 give i 1 and a 0.5, which is the midpoint of
            // samples 1 and 2.
            double a = (millis - t0 - spacing * i) / (double) spacing;

            p = new Point(
                    (lon[(int)i] * (1-a) + lon[(int)i+1] * a),
                    (lat[(int)i] * (1-a) + lat[(int)i+1] * a),
                    false
            );

            return p;

    }

    /**
     * Throws IOException unless read returns exactly 4 bytes; the bytes are combined most
     * significant first.
     */
    private int readInt(InputStream is) throws IOException {
        byte bytes[] = new byte[4];
        if (4 != is.read(bytes, 0, 4))
            throw new IOException();

        return ((bytes[0]&0xff) << 24) | ((bytes[1]&0xff)<<16) |
                ((bytes[2]&0xff)<< 8) | (bytes[3]&0xff);
    }

    public boolean isValid() { return lon != null; }

}
