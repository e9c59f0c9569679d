/*
 * Calls Activity.overridePendingTransition only when Build.VERSION.SDK, parsed as an integer, is 6
 * or more.
 */
package mobi.norvavo.LunarMap;

import android.app.Activity;
import android.os.Build;

public class CompatibilityWrapper {

    public static void overridePendingTransition(Activity activity, int in, int out) {
        if (Integer.parseInt(Build.VERSION.SDK) >= 6) {
            activity.overridePendingTransition(in, out);
        }
    }
    
}
