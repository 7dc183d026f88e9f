package tw.com.galmevel.view;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Before the app asks for the notification permission (Android 13+), the channel its
 * notifications go to exists, so the system can show it in the request.
 */
public class NotificationPermissionHelper {
    public static final String CHANNEL_ID = "galmevel_notification";

    public static void prepare(Activity activity) {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    activity.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
