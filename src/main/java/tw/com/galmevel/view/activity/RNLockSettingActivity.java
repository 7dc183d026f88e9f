/*
 * Hosts a React Native lock-settings screen loaded from the editLockSetting asset bundle and feeds
 * it device details taken from the launching Intent. onCreate reads the extras into public fields,
 * rewrites the group list, registers a download-completion receiver and subscribes to the
 * websocket manager and the device-list thread. All of this happens before super.onCreate, so the
 * delegate's getLaunchOptions finds the fields already filled. Events arriving through update are
 * cleaned and forwarded to JavaScript as device events through the React context.
 * downloadSensorHistory queues a CSV download through the system DownloadManager, and onDestroy
 * undoes the subscriptions and the receiver registration.
 */
package tw.com.galmevel.view.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.UserData;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.doUpdateDeviceListThread;
import tw.com.galmevel.view.object.SimpleObservable;
import tw.com.galmevel.view.react_native.RnBundle;
import tw.com.galmevel.view.websocket.WebsocketMgr;

public class RNLockSettingActivity extends AsyncReactActivity implements Observer {
    public String deviceId;
    public String modelId;
    public String gatewayModelId;
    public String deviceName;
    public String mac;
    public boolean isOnline;
    public String parentDeviceId;
    public boolean permissions;
    /**
     * Parsed from the sensor_status extra; it is either the status itself or a wrapper holding it
     * under "params", which getLaunchOptions checks for.
     */
    public JSONObject sensorStatus;
    /**
     * Maps keys to group objects with "id" and "name"; onCreate renames the id -1 group and
     * removes the id -999 group before React sees the list.
     */
    public JSONObject groupList;
    /**
     * Cached in onResume and refreshed in update; it stays null until the React instance has a
     * context.
     */
    public ReactContext reactContext;

    /**
     * Obtained in onCreate, where the receiver is also built and registered; onDestroy unregisters
     * the receiver.
     */
    public DownloadManager downloadManager;
    public BroadcastReceiver downloadReceiver;

    public static DownloadManager getDownloadManager(RNLockSettingActivity f) { return f.downloadManager; }

    /**
     * Event name under which update emits cleaned camera-status JSON to JavaScript.
     */
    public final String sensorOnlineEventName = "event_sensor_online_status";
    public final String accountPasswordChangedEventName = "event_account_password_changed";

    /**
     * These static accessors take the activity as an argument, which lets the anonymous delegate
     * and receiver read its fields.
     */
    public static String getDeviceId(RNLockSettingActivity f) {
        return f.deviceId;
    }
    public static String getGatewayModelId(RNLockSettingActivity f) {
        return f.gatewayModelId;
    }
    public static String getDeviceName(RNLockSettingActivity f) {
        return f.deviceName;
    }
    public static String getGatewayMac(RNLockSettingActivity f) {
        return f.mac;
    }
    public static boolean isDeviceOnline(RNLockSettingActivity f) {
        return f.isOnline;
    }
    public static String getModelId(RNLockSettingActivity f) {
        return f.modelId;
    }
    public static String getParentDeviceId(RNLockSettingActivity f) {
        return f.parentDeviceId;
    }
    public static JSONObject getGroupList(RNLockSettingActivity f) {
        return f.groupList;
    }
    public static JSONObject getSensorStatus(RNLockSettingActivity f) {
        return f.sensorStatus;
    }
    public static boolean isPermissions(RNLockSettingActivity f) {
        return f.permissions;
    }

    @Override
    public ReactActivityDelegate createReactActivityDelegate() {
        // Builds the delegate with a gesture-handler root view and supplies initial props from the
        // fields set in onCreate.
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            public ReactRootView createRootView() {
                return new RNGestureHandlerEnabledRootView(getApplicationContext());
            }
            @Nullable
            @Override
            public Bundle getLaunchOptions() {
                Bundle initProps = new Bundle();
                initProps.putString("initialScreen", "editLockSetting");
                initProps.putString("apiKey", UserData.get_api_key());
                initProps.putString("apiUrl", GalmevelAPI.get_site_root() + "/");

                // 將通過 Intent 傳遞過來的參數加到 initProps 中
                initProps.putBoolean("isAccountLessSubscription", isPermissions(RNLockSettingActivity.this));
                initProps.putString("currentDeviceId", getDeviceId(RNLockSettingActivity.this));
                initProps.putString("gatewayModelId", getGatewayModelId(RNLockSettingActivity.this));
                initProps.putString("deviceName", getDeviceName(RNLockSettingActivity.this));
                initProps.putString("gatewayMac", getGatewayMac(RNLockSettingActivity.this));
                initProps.putString("gatewayDeviceId", getParentDeviceId(RNLockSettingActivity.this));
                initProps.putBoolean("deviceIsOnline", isDeviceOnline(RNLockSettingActivity.this));
                initProps.putString("currentModelId", getModelId(RNLockSettingActivity.this));

                // Status fields may sit under a "params" wrapper or at the top level; for example,
                // {"params":{"mode":{"raw":"2"}}} and {"mode":{"raw":"2"}} both resolve to the
                // same params object.
                JSONObject params;
                Timber.d("sensor_status: %s", getSensorStatus(RNLockSettingActivity.this).toString());
                if(getSensorStatus(RNLockSettingActivity.this).has("params")) {
                    params = getSensorStatus(RNLockSettingActivity.this).optJSONObject("params");
                }else{
                    params = getSensorStatus(RNLockSettingActivity.this);
                }

                // Only the "raw" member of mode and autolock is passed on, and a missing key gives
                // an empty string; with {"mode":{"raw":"2"}}, autoMode becomes "2" and autoLock
                // becomes "".
                String send_mode;
                if(params.has("mode")) { send_mode = params.optJSONObject("mode").optString("raw", ""); }
                else { send_mode = ""; }

                String send_auto_lock;
                if(params.has("autolock")) { send_auto_lock = params.optJSONObject("autolock").optString("raw", ""); }
                else { send_auto_lock = ""; }
                Timber.d("sensor_status[mode]: %s", send_mode);
                Timber.d("sensor_status[autolock]: %s", send_auto_lock);
                initProps.putString("autoMode", send_mode);
                initProps.putString("autoLock", send_auto_lock);

                // Serialized to a JSON string; this is the group list already rewritten in
                // onCreate.
                initProps.putString("groupList", getGroupList(RNLockSettingActivity.this).toString());

                return initProps;
            }
        };
    }

    /**
     * Queues a CSV history download for one device and returns the DownloadManager id. The query
     * window runs from today's timestamp minus 5,184,000 (60*60*24*60) to today's timestamp plus
     * 86,400 (60*60*24). The file name takes its two dates from the current time and the same
     * 5,184,000 offset, giving, for example, Door_History_<start>_<end>.csv in the public
     * Downloads folder.
     */
    public long downloadSensorHistory(String device_id, String device_name) {
        Timber.d("download sensor %s history", device_id);

        HashMap<String, String> params = new HashMap<>();
        params.put("filetype", "csv");
        params.put("start_time", String.format("%d", Utility.GetTimestampToday() - 60 * 60 * 24 * 60));
        params.put("end_time", String.format("%d", Utility.GetTimestampToday() + 60 * 60 * 24));
        Uri uri = Uri.parse(GalmevelAPI.get_restful_api_url(String.format("devices/%s/history", device_id), params));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        String file_name = String.format(
                "%s_History_%s_%s.csv",
                device_name,
                Utility.get_formatted_text(Utility.GetCurrentTimestamp() - (60 * 60 * 24 * 60), "Y-M-d"),
                Utility.get_formatted_text(Utility.GetCurrentTimestamp(), "Y-M-d")
        );

        // The notification stays visible during the download and after it completes; completion
        // also fires ACTION_DOWNLOAD_COMPLETE, which the receiver from onCreate handles.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file_name);

        return downloadManager.enqueue(request);
    }

    /**
     * Loads the screen's JavaScript from the editLockSetting.bundle asset; getMainComponentName
     * must match the component that this bundle registers.
     */
    @Override
    public RnBundle getBundle() {
        RnBundle bundle = new RnBundle();
        bundle.scriptType = ScriptType.ASSET;
        bundle.scriptPath = "editLockSetting.bundle";
        bundle.scriptUrl = "editLockSetting.bundle";

        return bundle;
    }

    @Nullable
    @Override
    public String getMainComponentName() {
        return "editLockSetting";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate so that getLaunchOptions sees them; getExtras()
        // must be non-null, missing string extras stay null and missing booleans become false.
        deviceId = this.getIntent().getExtras().getString("device_id");
        modelId = this.getIntent().getExtras().getString("model_id");
        gatewayModelId = this.getIntent().getExtras().getString("gateway_model_id");
        deviceName = this.getIntent().getExtras().getString("device_name");
        mac = this.getIntent().getExtras().getString("mac");
        isOnline = this.getIntent().getExtras().getBoolean("is_online");
        parentDeviceId = this.getIntent().getExtras().getString("parent_device_id");
        permissions = this.getIntent().getExtras().getBoolean("permissions");

        try {
            // Missing sensor_status or group_list extras default to "{}", which yields empty
            // objects.
            sensorStatus = new JSONObject(this.getIntent().getExtras().getString("sensor_status", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            groupList = new JSONObject(this.getIntent().getExtras().getString("group_list", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 將 group_id 從 -1 改為 My Device, 並把 group_id -999 移外
        Timber.d("group_data: %s", groupList.toString());
        // Renames the group whose id is "-1" to the localized My Device label and drops the group
        // whose id is "-999". Removing through the key iterator deletes that entry from groupList,
        // and continue skips the write-back. The put reuses an existing key, so it only replaces
        // the value while iteration goes on. Any failure is logged, and the list stays as far as
        // the loop got.
        try {
            Iterator<String> keys = groupList.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject group_name_dict = groupList.getJSONObject(key);
                if (group_name_dict.optString("id").equals("-1")) {
                    Timber.d("group_data replace mydevice");
                    group_name_dict.put("name", getString(R.string.MyDevice));
                } else if (group_name_dict.optString("id").equals("-999")) {
                    keys.remove();
                    continue;
                }
                groupList.put(key, group_name_dict);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Timber.d("group_data: %s", groupList.toString());

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // On ACTION_DOWNLOAD_COMPLETE, the receiver looks up the download id from the intent (-1
        // if absent) and shows a toast only when that download's status is STATUS_SUCCESSFUL;
        // other outcomes show nothing.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Timber.d("receive download manager event: %s", id);
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    Cursor c = getDownloadManager(RNLockSettingActivity.this).query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.download_successful), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                } else if (DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS.equals(action)) {
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);

        // From Android 13 on, apps targeting that level must state whether a runtime receiver is
        // exported; here it is registered as exported so that broadcasts sent from outside the
        // app's process can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(this, downloadReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(downloadReceiver, filter);
        }

        // Subscribes this activity as an Observer; update receives these events until onDestroy
        // removes the subscription.
        WebsocketMgr.getInstance().add_observer(this);
        doUpdateDeviceListThread.add_observer(this, null, null);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WebsocketMgr.getInstance().remove_observer(this);
        doUpdateDeviceListThread.remove_observer(this);
        // unregisterReceiver throws if the receiver is not registered, so that failure is only
        // logged.
        try {
            this.unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The context may still be null here if the React instance has not finished starting.
        reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The superclass gets a fresh Bundle instead of outState, so nothing it writes ends up in
        // the saved state.
        super.onSaveInstanceState(new Bundle());
    }

    @Override
    public void update(Observable o, Object arg) {
        String event = (String) arg;
        Timber.d("receive event %s", event);
        Timber.d("%s %s", o instanceof SimpleObservable ? "1" : "0", arg != null ? "1" : "0");
        Timber.d("receive event %s", event);
        if (o instanceof SimpleObservable && arg != null) {
            String event_name = (String) arg;
            String json_string = ((SimpleObservable) o).getData();
            Timber.d("receive event: %s %s", event_name, json_string);

            if (event_name.equals("update_camera_status_beta")) {
                try {
                    // Keeps the text from the first { to the last } and unescapes it; for example,
                    // the quoted payload "{\"status\":1}" becomes {"status":1}, and a doubled
                    // backslash before u is reduced to one for the JSON parser.
                    json_string = json_string.substring(
                            json_string.indexOf("{"),
                            json_string.lastIndexOf("}") + 1
                    ).replace("\\\"", "\"")
                            .replace("\\\\u", "\\u");
                    JSONObject json_obj = new JSONObject(json_string);

                    String deviceSn = json_obj.optString("camera_id");
                    // Events without a status field are ignored.
                    if (!json_obj.has("status")) {
                        return;
                    }

                    // 再將該數值回吐給RN
                    reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
                    if (reactContext != null) {
                        Timber.d("emit event to RN: %s", json_string);
                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit(sensorOnlineEventName, json_string);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Timber.d("%s %s", o instanceof SimpleObservable? "1" : "0", arg == null? "0" : "1");
        }
    }
}
