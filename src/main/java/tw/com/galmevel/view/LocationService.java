package tw.com.galmevel.view;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

/**
 * Keeps the phone's last known location while it runs (AlarmReceiver starts and stops it);
 * the map screens read it through getCurrentLocation.
 */
public class LocationService extends Service implements LocationListener {

    public static boolean isActivityRunning = false;
    public static Location currentLocation = null;

    public static Location getCurrentLocation() {
        return currentLocation;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isActivityRunning = true;

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null)
                currentLocation = last;
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 50, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        isActivityRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
