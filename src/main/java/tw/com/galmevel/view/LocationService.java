package tw.com.galmevel.view;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

/**
 * Keeps the phone's last known location while it runs (AlarmReceiver starts and stops it, as a
 * foreground service); the map screens read it through getCurrentLocation, and each update is
 * also handed to LocationReceiver (extra "location").
 */
public class LocationService extends Service implements LocationListener {

    public static boolean isActivityRunning = false;
    public static Location currentLocation = null;
    public static final String CHANNEL_ID = "location";
    public PendingIntent updates = null;

    public static Location getCurrentLocation() {
        return currentLocation;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isActivityRunning = true;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_corner)
                .setContentTitle(getString(R.string.app_name))
                .build());

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null)
                currentLocation = last;
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 50, this);
            updates = PendingIntent.getBroadcast(this, 0, new Intent(this, LocationReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 50, updates);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
    }

    @Override
    public void onDestroy() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        manager.removeUpdates(this);
        if (updates != null)
            manager.removeUpdates(updates);
        isActivityRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
