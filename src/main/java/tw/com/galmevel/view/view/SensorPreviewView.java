/*
 * Abstract base for a sensor preview tile that shows live state and can flip the sensor's switch.
 * Status JSON arrives through requestDeviceStatus (into sensor_handler) or through
 * showSensorStatus. Values are parsed into protected fields, and each change is announced by
 * pushing an event-name string through the single Observer from createObserver, which calls the
 * matching subclass method on the main thread. The "update_sensor_status" event runs
 * applySensorParams, which reads sensor_params and emits further events. setCompositeDisposable
 * must come before any event, since onSubscribe adds every subscription to that container.
 */
package tw.com.galmevel.view.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.callback.SensorPreviewViewInterface;
import tw.com.galmevel.view.controller.OnLongClickDeviceListener;
import tw.com.galmevel.view.util.Const;

public abstract class SensorPreviewView extends DevicePreviewViewImpl implements SensorPreviewViewInterface {
    /**
     * Latest params object from a status, read by applySensorParams; sensor_handler and
     * showSensorStatus set it just before they emit the event that runs that method.
     */
    protected JSONObject sensor_params;
    protected Bitmap sensor_image;

    /**
     * Starts from the gateway state in initParams and is later set from cameraStatusCode in
     * sensor_handler; is_sensor_online starts equal to it and is then driven by the
     * sensor_available flag.
     */
    protected boolean is_online;
    protected boolean is_sensor_online;

    /**
     * Raw switch value from switch_control; update_sensor_status sends its opposite, so its first
     * character decides the next request.
     */
    protected String switch_value;
    protected String gateway_name;
    protected String device_mac;

    protected Context context;
    protected FragmentActivity activity;
    protected boolean show_toggle;
    /**
     * True while a toggle request is pending; it blocks further toggles and is cleared only by
     * init or by applySensorParams once value_control.raw no longer contains "__P__".
     */
    protected boolean is_updating;
    protected boolean alert_status;
    protected String sensor_name;
    protected String as_of_text;
    protected boolean use_native;
    protected int preview_background_color;
    protected String sensor_status_text;
    public ImageView imageView = null;
    /**
     * Held by update_sensor_status while it marks the update and queues the request.
     */
    public final Object updateLock = new Object();

    /**
     * Shared Volley queue, taken from the application singleton in init.
     */
    public RequestQueue requestQueue;

    /**
     * Event names sent through observer; onNext maps each one to an update method, and one status
     * can emit several of them.
     */
    protected static final String EVENT_UPDATE_TOGGLE_STATUS = "update_toggle_status";
    protected static final String EVENT_HIDE_TOGGLE_BUTTON = "hide_toggle_butotn";
    protected static final String EVENT_UPDATE_LOADING_SPINNER = "update_loading_spinner";
    protected static final String EVENT_UPDATE_TOGGLE_VISIBILITY = "update_toggle_visibility";
    protected static final String EVENT_UPDATE_ALERT_STATUS = "update_alert_status";
    protected static final String EVENT_UPDATE_ASOF_TEXT = "update_asof_text";
    protected static final String EVENT_UPDATE_SENSOR_NAME = "update_sensor_name";
    /**
     * Its value "update_sensor_status" is the literal matched in onNext and emitted by
     * sensor_handler and showSensorStatus, so changing it breaks that routing.
     */
    protected static final String EVENT_UPDATE_SENSOR_PARAMS = "update_sensor_status";
    protected static final String EVENT_UPDATE_SENSOR_STATUS_TEXT = "update_sensor_status_text";
    protected static final String EVENT_UPDATE_BATTERY_VALUE = "update_battery_value";
    protected static final String EVENT_UPDATE_BACKGROUND_COLOR = "update_background_color";
    protected static final String EVENT_SHOW_SENSOR_IMAGE = "show_sensor_image";
    protected Observer<String> observer;
    protected CompositeDisposable compositeDisposable;
    protected OnClickSensorPreviewListener listener;
    protected JSONObject sensor;
    protected JSONArray modes;

    public SensorPreviewView(Context context) {
        super(context);
        init(context);
    }

    public SensorPreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SensorPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * A separate method so sensor_handler can post it; is_online is read when the posted call
     * runs, not when it was queued.
     */
    private void refreshOnlineState() {
        handleIsOnline(is_online);
    }

    private void handleSensorObject(JSONObject object) {
        sensor_handler(object);
    }

    /**
     * Volley success handler for the toggle POST. A body that parses as a JSON object emits a
     * spinner refresh, a non-JSON body only prints the stack trace, and is_updating is untouched
     * either way.
     */
    private void handleStatusResponse(String response) {
        try {
            JSONObject json_response = new JSONObject(response);
            JSONObject status = new JSONObject();
            status.put("params", json_response);
            Observable.just(EVENT_UPDATE_LOADING_SPINNER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Error handler for the toggle POST; it only logs, so is_updating stays set and further
     * toggles are ignored until applySensorParams clears it.
     */
    private void logUpdateFailure(String api_url, VolleyError error) {
        Log.e("Sensor", String.format("Update sensor %s status to %s failed: %s because of %s", device_id, switch_value, api_url, error.getMessage()));
    }

    @Override
    public void deviceHandler() {
        requestDeviceStatus();
    }

    /**
     * Runs on the main thread through the "update_sensor_status" event. Each known key is applied
     * in its own try, so a malformed entry skips only that key.
     */
    public final void applySensorParams() {
        if(sensor_params.has("switch_control")) {
            try {
                JSONObject switch_control = sensor_params.getJSONObject("switch_control");
                switch_value = switch_control.getString("raw");
                Observable.just(EVENT_UPDATE_TOGGLE_STATUS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(sensor_params.has("sensor_available")) {
            try {
                JSONObject is_available_obj = sensor_params.getJSONObject("sensor_available");
                // Only the exact string "1" counts as available; any other raw value sets it
                // false.
                is_sensor_online = is_available_obj.getString("raw").equals("1");
                Observable.just(EVENT_UPDATE_TOGGLE_STATUS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(sensor_params.has("alert_control")) {
            try {
                JSONObject alert_control = sensor_params.getJSONObject("alert_control");
                alert_status = alert_control.getString("value").equalsIgnoreCase("1");
                Observable.just(EVENT_UPDATE_ALERT_STATUS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(sensor_params.has("background_color")) {
            try {
                JSONObject bgcolor = sensor_params.getJSONObject("background_color");
                // a is scaled from 0–100 to 0–255 and truncated: a = 50 gives 127.5, cast to 127;
                // a = 100 gives 255.
                int alpha = (int)(bgcolor.getInt("a") * 2.55);
                    preview_background_color = Color.argb(alpha, bgcolor.getInt("r"), bgcolor.getInt("g"), bgcolor.getInt("b"));
                    Observable.just(EVENT_UPDATE_BACKGROUND_COLOR).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(sensor_params.has("value_control")) {
            try {
                JSONObject jsonObject = sensor_params.getJSONObject("value_control");
                // The status text is stored before the two events, so onNext reads the new value.
                sensor_status_text = jsonObject.getString("value");
                Observable.just(EVENT_UPDATE_SENSOR_STATUS_TEXT).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
                Observable.just(EVENT_UPDATE_BACKGROUND_COLOR).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
                String raw = jsonObject.getString("raw");
                // While raw contains "__P__", is_updating stays set and the spinner is left as it
                // is; otherwise the pending toggle counts as finished.
                if(!raw.contains("__P__")) {
                    is_updating = false;
                    Observable.just(EVENT_UPDATE_LOADING_SPINNER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // door_status only triggers a redraw with the current preview_background_color; no value
        // is read from it.
        if(sensor_params.has("door_status")) {
            Observable.just(EVENT_UPDATE_BACKGROUND_COLOR).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        }

        // Emitted every time, even when none of the keys above is present.
        Observable.just(EVENT_UPDATE_BATTERY_VALUE).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    public final void createObserver() {
        observer = new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {compositeDisposable.add(d);}
            @Override
            public void onNext(String s) {
                switch (s) {
                    case EVENT_SHOW_SENSOR_IMAGE:
                        updateSensorImage();
                        break;
                    case EVENT_UPDATE_TOGGLE_STATUS:
                        updateToggleStatus();
                        break;
                    case EVENT_UPDATE_LOADING_SPINNER:
                        updateSpinner();
                        break;
                    // Handled the same way as a toggle status update.
                    case EVENT_HIDE_TOGGLE_BUTTON:
                        updateToggleStatus();
                        break;
                    // applyParams is static and just calls applySensorParams on the given view.
                    case "update_sensor_status":
                        SensorPreviewView.applyParams(SensorPreviewView.this);
                        break;
                    case EVENT_UPDATE_TOGGLE_VISIBILITY:
                        updateToggleVisibility();
                        break;
                    case EVENT_UPDATE_SENSOR_STATUS_TEXT:
                        setSensorStatusText(sensor_status_text);
                        break;
                    case EVENT_UPDATE_ALERT_STATUS:
                        updateAlertStatus();
                        break;
                    case EVENT_UPDATE_ASOF_TEXT:
                        updateAsofText();
                        break;
                    case EVENT_UPDATE_SENSOR_NAME:
                        setSensorName(sensor_name);
                        break;
                    case EVENT_UPDATE_BATTERY_VALUE:
                        updateIndicator();
                        break;
                    case EVENT_UPDATE_BACKGROUND_COLOR:
                        setPreviewBackgroundColor(preview_background_color);
                        break;
                }
            }

            // Observable.just emits one item and then completes, so these callbacks have nothing
            // to handle.
            @Override
            public void onError(Throwable e) {}

            @Override
            public void onComplete() {}
        };
    }

    public interface OnClickSensorPreviewListener extends OnLongClickDeviceListener.OnClickDevicePreviewListener {
        void onClickSensorPreview(JSONObject device, String type, String id, String name, String model_id, boolean is_favorite, JSONArray children, JSONObject preview_params, boolean enable);
    }

    /**
     * Called by every constructor. It sets defaults and builds the observer before any event can
     * be sent, then stores the context and inflates the layout.
     */
    public void init(Context context) {
        requestQueue = GalmevelApp.getInstance().getRequestQueue();
        is_updating = false;
        alert_status = false;
        as_of_text = "";
        preview_background_color = context.getResources().getColor(R.color.galmevel_blue);
        sensor_status_text = "";
        show_toggle = false;
        sensor_name = "";
        createObserver();

        this.context = context;
        inflateLayout();
    }

    public static void applyParams(SensorPreviewView view) {
        view.applySensorParams();
    }

    /**
     * Copies identity fields from a device JSON. A missing device_type, id, model_id or name
     * throws and skips every later assignment in the first try, including modes and
     * handleIsOnline.
     */
    public void initParams(JSONObject data, String gateway_name, boolean is_gateway_online) {
        try {
            this.gateway_name = gateway_name;
            // Falls back to gateway_name when the device has no "name".
            sensor_name = data.optString("name", gateway_name);
            is_online = is_gateway_online;
            is_sensor_online = is_gateway_online;
            switch_value = "";
            device_type = data.getString("device_type");
            device_id = data.getString("id");
            model_id = data.getString("model_id");
            device_name = data.getString("name");
            // "params" may be a nested object or a JSON string; optString turns either into text,
            // which is reparsed, and an empty object is used when the key is absent.
            device_status = new JSONObject(data.optString("params", (new JSONObject()).toString()));
            device_mac = data.optString("mac", "");
            use_native = Arrays.asList(Const.USE_NATIVE_SENSOR_VIEW).contains(model_id);
            // Cache keys are derived from the id: id "42" gives "service_42", "image_42",
            // "status_42" and "info_42".
            service_image_key = "service_" + device_id;
            status_image_key = "image_" + device_id;
            status_json_key = "status_" + device_id;
            info_json_key = "info_" + device_id;
            modes = data.optJSONArray("modes_available");
            handleIsOnline(is_gateway_online);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Kept in its own try, so the tag is still set when the block above failed on a later
        // field.
        try {
            setTag(R.id.SENSOR_DEVICE_ID, data.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void requestDeviceStatus() {
        get_device_status(this::handleSensorObject);
    }

    /**
     * Callback of get_device_status. Without a "params" object the first line throws, and the
     * outer catch skips every update below, including is_online.
     */
    public void sensor_handler(JSONObject sensor) {
        Timber.d("sensor_handler: %s %s", device_id, sensor.toString());
        try {
            JSONObject params = sensor.getJSONObject("params");
            if(sensor.has("cameraStatusCode")) {
                // When cameraStatusCode is present, only the exact value "online" counts as
                // online; devices without the key are always treated as online.
                is_online = sensor.optString("cameraStatusCode", "offline").equals("online");
            } else {
                is_online = true;
            }
            // post defers handleIsOnline to the UI thread's queue.
            post(this::refreshOnlineState);

            try {
                sensor_params = sensor.getJSONObject("params");
                Observable.just("update_sensor_status").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (params.has("as_of")) {

                    String as_of = params.getJSONObject("as_of").getString("value");
                    // A time wrapped as a JSON object string is unwrapped to its inner "value".
                    if (as_of.startsWith("{") && as_of.endsWith("}")) {
                        as_of = new JSONObject(as_of).getString("value");
                    }
                    if (as_of.equals("")) {
                        Log.d("DeviceView", "Empty as_of time value.");
                    } else {
                        // as_of is Unix seconds, so it is multiplied by 1000 for Date. A diff
                        // under 24 * 3600 = 86400 shows "HH:mm"; a diff of 90000 shows "MM/dd". A
                        // non-numeric value throws NumberFormatException, caught below.
                        Date time = new Date(1000L * Integer.parseInt(as_of));
                        long diff = Utility.GetCurrentTimestamp() - Integer.parseInt(as_of);
                        if(diff < (24 * 3600)) {
                            as_of_text = context.getString(R.string.as_of) + " " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time);
                        } else {
                            as_of_text = context.getString(R.string.as_of) + " " + new SimpleDateFormat("MM/dd", Locale.getDefault()).format(time);
                        }

                        Observable.just(EVENT_UPDATE_ASOF_TEXT).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (params.has("background_color")) {
                    try {
                        JSONObject bgcolor = params.getJSONObject("background_color");
                        int alpha = (int)(bgcolor.getInt("a") * 2.55);
                        preview_background_color = Color.argb(alpha, bgcolor.getInt("r"), bgcolor.getInt("g"), bgcolor.getInt("b"));
                        // value_control is read in the same try, so when it is absent the color is
                        // stored but neither event below is emitted.
                        sensor_status_text = params.getJSONObject("value_control").getString("value");
                        Observable.just(EVENT_UPDATE_BACKGROUND_COLOR).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
                        Observable.just(EVENT_UPDATE_SENSOR_STATUS_TEXT).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                if (params.has("switch_control") && params.has("value_control")) {
                    try {
                        JSONObject switch_control = params.getJSONObject("switch_control");
                        JSONObject value_control = params.getJSONObject("value_control");
                        // This local shadows the field switch_value, which stays unchanged here;
                        // only applySensorParams assigns the field.
                        String switch_value = switch_control.getString("value");
                        String value_raw = value_control.getString("raw");

                        // Empty and "__U__" values do not trigger a toggle status refresh.
                        if (!switch_value.equals("") && !switch_value.equals("__U__")) {
                            Observable.just(EVENT_UPDATE_TOGGLE_STATUS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
                        }

                        // The toggle is hidden when the switch value contains "__U__" or the raw
                        // value contains "__P__"; otherwise it is shown only when the device is
                        // online.
                        if (switch_value.contains("__U__") || value_raw.contains("__P__")) {
                            show_toggle = false;
                        } else {
                            show_toggle = is_online;
                        }

                        Observable.just(EVENT_UPDATE_TOGGLE_VISIBILITY).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    if (params.has("alert_control")) {
                        JSONObject alert_control = params.getJSONObject("alert_control");
                        // Same rule as in applySensorParams: "1" in any case means the alert is
                        // on.
                        alert_status = alert_control.getString("value").equalsIgnoreCase("1");
                        Observable.just(EVENT_UPDATE_ALERT_STATUS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setAsofText(String as_of_text) {
        this.as_of_text = as_of_text;
        Observable.just(EVENT_UPDATE_ASOF_TEXT).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    public void setCompositeDisposable(CompositeDisposable disposable) {
        this.compositeDisposable = disposable;
    }

    public void setOnClickSensorPreviewListener(OnClickSensorPreviewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSensor(JSONObject sensor, String gateway_name, boolean is_gateway_online, int sensor_id) {
        this.sensor = sensor;
    }

    public void showSensorImage(Bitmap image) {
        sensor_image = image;
        Observable.just(EVENT_SHOW_SENSOR_IMAGE).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * Accepts either a status wrapper holding "params" or the params object itself.
     */
    public void showSensorStatus(JSONObject json_status) {
        if(json_status.has("params")) {
            sensor_params = json_status.optJSONObject("params");
        } else {
            sensor_params = json_status;
        }

        Observable.just("update_sensor_status").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * Toggles the sensor switch. The check before the lock returns at once while a toggle is
     * pending; inside the lock, the spinner is shown and the toggle hidden before the POST is
     * queued.
     */
    public void update_sensor_status() {
        if(is_updating) {
            return;
        }
        synchronized (updateLock) {
            is_updating = true;
            show_toggle = false;
            Observable.just(EVENT_UPDATE_LOADING_SPINNER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
            Observable.just(EVENT_UPDATE_TOGGLE_VISIBILITY).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
            String api_url = GalmevelAPI.get_restful_api_url("devices/" + device_id + "/status");
            StringRequest update_request = new StringRequest(Request.Method.POST, api_url,
                    this::handleStatusResponse,
                    error -> logUpdateFailure(api_url, error)) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Sends the opposite of the current value: "1…" gives "0", and anything else,
                    // including the empty initial value, gives "1". Volley calls getParams when it
                    // builds the body, so switch_value is read at that moment.
                    params.put("params[switch_control]", switch_value.startsWith("1") ? "0" : "1");
                    params.put("method_type", "POST");
                    return params;
                }
            };
            requestQueue.add(update_request);
        }
    }

    /**
     * An inner class, so it can reach the enclosing view's listener.
     */
    public class OnLongClickSensorListener extends OnLongClickDeviceListener {
        public OnLongClickSensorListener(JSONObject child, ArrayList<JSONObject> parents) {
            super(child, new ArrayList<>());
            // optString yields "" when "active" is missing, so device_active is not null here.
            device_active = child.optString("active");
        }

        @Override
        public boolean onLongClick(View view) {
            // Only an active device ("1", any case) opens the edit dialog and consumes the long
            // press; false lets normal handling continue. setOnClickSensorPreviewListener must
            // have been called first.
            if(device_active != null && device_active.equalsIgnoreCase("1")) {
                SensorPreviewView.this.listener.show_edit_device_dialog(device_data, children);
                return true;
            }
            return false;
        }
    }
}
