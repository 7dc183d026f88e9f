package tw.com.galmevel.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;
import tw.com.galmevel.view.websocket.WebsocketMgr;

/**
 * Account settings: notifications, the location (GPS) setting, the camera tiles' preview stream,
 * change password, edit groups and sign out. Opened from the side menu, and with "key_expired"
 * when the server refused the key, in which case the user is asked to sign in again.
 */
public class SettingViewActivity extends DialogActivity {

    public boolean signingOut = false;

    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != doUpdateNotificationThread.CHANGE_NOTIFY_OK) return;
            hideProgressBar();
            if (signingOut) {
                UserData.log_out();
                UserData.save_user_data(SettingViewActivity.this);
                WebsocketMgr.getInstance().disconnect();
                Intent intent = new Intent(SettingViewActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_view);
        if (UserData.get_api_key().isEmpty())
            UserData.load_user_data(this);

        SimpleNavigationBar navigationBar = findViewById(R.id.setting_navbar);
        navigationBar.initialize(this);
        navigationBar.setTitle(getString(R.string.Settings));
        navigationBar.enableCancelButton();

        CompoundButton notification = findViewById(R.id.setting_notification);
        notification.setChecked(UserData.get_enable_notification());
        notification.setOnCheckedChangeListener((button, checked) -> {
            UserData.set_enable_notification(checked);
            UserData.save_user_data(this);
            showProgressBar();
            new doUpdateNotificationThread(handler, checked ? doUpdateNotificationThread.ENABLE_NOTIFY : doUpdateNotificationThread.DISABLE_NOTIFY, UserData.get_api_key()).start();
        });

        CompoundButton gps = findViewById(R.id.setting_gps);
        gps.setChecked(UserData.get_use_gps());
        gps.setOnCheckedChangeListener((button, checked) -> {
            UserData.set_use_gps(checked);
            UserData.save_user_data(this);
            sendBroadcast(new Intent(this, AlarmReceiver.class));
        });

        // The main screen streams its camera tiles when "enable" is true in its streaming setting,
        // which also keeps the last streamed device of each page.
        CompoundButton streaming = findViewById(R.id.setting_streaming);
        SharedPreferences preferences = getSharedPreferences("GALMEVEL_VIEW", 0);
        streaming.setChecked(streamingSetting(preferences).optBoolean("enable", false));
        streaming.setOnCheckedChangeListener((button, checked) -> {
            try {
                JSONObject setting = streamingSetting(preferences).put("enable", checked);
                preferences.edit().putString(DeviceViewActivity.getStreamingPrefsKey(), setting.toString()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.setting_change_password).setOnClickListener(v -> startActivity(new Intent(this, ChangePasswordActivity.class)));
        findViewById(R.id.setting_edit_groups).setOnClickListener(v -> startActivity(new Intent(this, EditGroupActivity.class)));
        findViewById(R.id.setting_sign_out).setOnClickListener(v -> signOut());

        if (getIntent().getBooleanExtra("key_expired", false)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.KeyExpired)
                    .setCancelable(false)
                    .setPositiveButton(R.string.OK, (dialog, which) -> signOut())
                    .show();
        }
    }

    private JSONObject streamingSetting(SharedPreferences preferences) {
        try {
            return new JSONObject(preferences.getString(DeviceViewActivity.getStreamingPrefsKey(), "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Turns push off for this key on the server, then forgets the stored credentials and returns
     * to the start screen.
     */
    public void signOut() {
        signingOut = true;
        showProgressBar();
        new doUpdateNotificationThread(handler, doUpdateNotificationThread.DISABLE_NOTIFY, UserData.get_api_key()).start();
    }
}
