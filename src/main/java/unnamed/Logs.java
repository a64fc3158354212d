/*
 * Writes error and warning messages to the Android log under one shared tag.
 */
package unnamed;

import android.util.Log;

public final class Logs {
    private static final String TAG = "Security";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
