/*
 * Base for device preview cards that fetch a device's status in the background. startUpdate runs
 * one pass of deviceHandler on a new worker thread, guarded by the shared is_running flag.
 * get_device_status asks DeviceStatusRepository for the device's status, stores it in
 * device_status, tells the hosting listener and then the caller. parse_device_status caches the
 * JSON under status_json_key and reduces it to offline, online or wrong password.
 */
package tw.com.galmevel.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.JsonObjectCache;
import tw.com.galmevel.view.GalmevelApp;
import tw.com.galmevel.view.callback.DevicePreviewViewInterface;
import tw.com.galmevel.view.storage.DeviceStatusRepository;

public abstract class DevicePreviewViewImpl extends RelativeLayout implements DevicePreviewViewInterface {
    /**
     * These match the values parse_device_status returns, which it writes as the literals -1, 0
     * and 1.
     */
    protected static final int STATUS_WRONG_PASSWORD = -1;
    protected static final int STATUS_OFFLINE = 0;
    protected static final int STATUS_ONLINE = 1;

    public static final String TAG = "DeviceView";

    protected String device_type;
    protected String device_id;
    protected String owner_name;
    protected String device_name;
    protected String model_id;

    protected boolean is_online;
    protected boolean is_running;
    protected boolean has_image_cache;
    protected String info_json_key;
    protected String status_json_key;
    protected String service_image_key;
    public String status_image_key;

    protected RequestQueue request_queue;
    protected UpdateThread update_thread;
    protected JSONObject device_status;

    protected DevicePreviewViewListener listener;

    public static final int UPDATE_PERIOD = 1000*30;
    // Runs the device handler once, then marks the update as finished.
    public class UpdateThread extends Thread{

        public UpdateThread(){
        }
        @Override
        public void run(){
            try {
                // If deviceHandler throws, is_running is left true, so later startUpdate calls do
                // nothing until stopUpdate clears it.
                while (is_running) {
                    deviceHandler();
                    break;
                }
                // Cleared after one pass, so the next startUpdate starts a fresh UpdateThread.
                is_running = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public DevicePreviewViewImpl(Context context) {
        super(context);
        init(context);
    }

    public DevicePreviewViewImpl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DevicePreviewViewImpl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        is_running = false;
        has_image_cache = false;
        request_queue = GalmevelApp.getInstance().getRequestQueue();
        update_thread = new UpdateThread();
        // The listener is taken from the hosting context only when it implements
        // DevicePreviewViewListener; otherwise it stays null and status results go only to the
        // caller of get_device_status.
        if (context instanceof DevicePreviewViewListener) {
            listener = (DevicePreviewViewListener) context;
        }else{
            Log.e(TAG, "No DevicePrevireUpdatedListener!");
        }
    }

    public void get_device_status(Response.Listener<JSONObject> responseListener){
        DeviceStatusRepository.getInstance().getDeviceStatus(device_id, new DeviceStatusRepository.DeviceStatusCallback() {
            @Override
            public void onDataReceived(JSONObject data) {
                device_status = data;
                if (listener != null) {
                    listener.onDeviceStatusUpdated(device_id, data);
                }
                // The caller is told after device_status and the listener are updated; onError
                // does nothing, so on failure responseListener is never called.
                responseListener.onResponse(data);
            }

            @Override
            public void onError() {
            }
        }, true);
    }

    public int parse_device_status(JSONObject data){
        int status = 0;
        if(data==null){
            return status;
        }
        // The data is cached before parsing, so even an offline or incomplete status is stored.
        JsonObjectCache.putJson(status_json_key, data);
        try {
            // An online cameraStatusCode wins over wrong_password; if cameraStatusCode is missing,
            // or it is not online and wrong_password is missing, the JSONException leaves 0. For
            // example {"cameraStatusCode":"offline","wrong_password":"1"} gives -1.
            if(data.getString("cameraStatusCode").equalsIgnoreCase("online")){
                status = 1;
            }else if(data.getString("wrong_password").equalsIgnoreCase("1")){
                status = -1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    public interface DevicePreviewViewListener {
        void onDeviceStatusUpdated(String deviceId, JSONObject newStatus);
    }

    public void startUpdate(){
        if(!is_running){
            is_running = true;
            // A Thread can start only once, so each call starts a fresh thread object.
            update_thread = new UpdateThread();
            update_thread.start();
        }
    }
    public void stopUpdate(){
        // Only clears the flag; a pass already inside deviceHandler runs to its end.
        is_running = false;
    }
}
