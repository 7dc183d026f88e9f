/*
 * Handles Firebase Cloud Messaging callbacks. An incoming push has its notification body, or a
 * "message" data entry if one is present, recorded through NotificationMap and shown as a short
 * toast. Each refreshed registration token is saved to private preferences and handed to UserData.
 * Any exception while handling a message is printed and swallowed, so none reaches the messaging
 * service.
 */
package tw.com.galmevel.view.fcm;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import tw.com.galmevel.view.NotificationMap;
import tw.com.galmevel.view.UserData;

public class FcmMessageService extends FirebaseMessagingService {
    public static String TAG = "FCM";
    public static final String KEY_FCM = "FCM_TOKEN";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(TAG, "!! onMessageReceived:" + remoteMessage.getFrom());
        //取得PUSH傳遞的資料

        // using iterator on a map
        Map<String, String> map = remoteMessage.getData();
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        try {
            // requireNonNull throws when the push carries only data and no notification block, and
            // the catch below then ends handling without recording or showing anything.
            String message = Objects.requireNonNull(remoteMessage.getNotification()).getBody();

            while (iterator.hasNext()) {
                Map.Entry<String, String> mEntry = iterator.next();
                Log.d("!!", "!! " + mEntry.getKey() + " = " + mEntry.getValue());
                String key = mEntry.getKey();
                String value = mEntry.getValue();
                // A "message" data entry replaces the notification body, so data {message=Hi} with
                // body "Hello" shows "Hi".
                if (key.equals("message")) {
                    message = value;
                }
                iterator.remove(); // right way to remove entries from map.
            }
            if (!message.equals("")) {
                //顯示通知
                String finalMessage = message;
                NotificationMap.AddNotification(remoteMessage.getNotification().getTitle(), message);
                // onMessageReceived does not run on the main thread, and a toast must be shown
                // from the main looper, so the display is posted there.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), finalMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d(TAG, "!! Token refreshed");
        // Mode 0 is MODE_PRIVATE. UserData.load_user_data reads it back from the preferences file
        // KEY_FCM, key "token".
        SharedPreferences sharedPreferences = FcmMessageService.this.getSharedPreferences(KEY_FCM, 0);
        // apply() commits the edit in the background, and the in-memory copy is set on the next
        // line through UserData.
        sharedPreferences.edit().putString("token", token).apply();
        UserData.set_current_gcm_token(token);
    }
}
