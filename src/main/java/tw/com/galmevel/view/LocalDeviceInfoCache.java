/*
 * Keeps string values per key in a private SharedPreferences file named by preferencesName, so
 * they survive app restarts until cleared.
 */
package tw.com.galmevel.view;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalDeviceInfoCache {
    public static String preferencesName = "GALMEVEL_VIEW_response_cache";

    // save device info with given key
    public static void saveDeviceInfo(Context ctx, String key, String value) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);

        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // getDeviceInfo that follows already sees the value.
        editor.apply();
    }

    // get device info with given key
    public static String getDeviceInfo(Context ctx, String key) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE);

        // Returns null when the key was never saved or has been cleared.
        return sharedPref.getString(key, null);
    }

    // clear data in saved device info
    public static void clearDeviceInfo(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        // Removes every key in this preferences file.
        editor.clear();

        editor.apply();
    }
}
