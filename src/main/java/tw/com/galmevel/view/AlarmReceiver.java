/*
 * On each broadcast, matches LocationService to the user's settings. User data is loaded when the
 * API key is empty; the service is then started in the foreground if GPS use is on and fine
 * location permission is granted, and stopped otherwise.
 */
package tw.com.galmevel.view;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class AlarmReceiver extends BroadcastReceiver {

    public final void startLocationService(Context context) {
        // Skipped while LocationService.isActivityRunning is set.
        if (!LocationService.isActivityRunning) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ContextCompat.startForegroundService(context, new Intent(context, LocationService.class));
            } else {
                context.startForegroundService(new Intent(context, LocationService.class));
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An empty API key is taken to mean the user data has not been loaded yet.
        if (UserData.get_api_key().isEmpty()) {
            UserData.load_user_data(context);
        }

        if (UserData.get_use_gps() && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationService(context);
        } else {
            context.stopService(new Intent(context, LocationService.class));
        }
    }
}
