/*
 * Broadcast receiver that logs the Location carried in an intent's location extra.
 */
package tw.com.galmevel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

public class LocationReceiver extends BroadcastReceiver {
    public final String tag;

    public LocationReceiver() {
        tag = "LocationReceiver";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the bundle or the extra is missing, this line or the log call throws
        // NullPointerException.
        Location location = (Location) intent.getExtras().get("location");
        Log.wtf(tag, "Received location: " + location.toString());
    }
}
