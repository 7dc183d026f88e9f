/*
 * Loads, edits and saves the lock-notification settings of one camera. updateSettings GETs the
 * settings; on success onSettingsReceived stores them in settings and then GETs the passcode list.
 * toggleStatus and togglePasscodeStatus change that same settings object in place, republish it
 * and set the dirty flag. saveSettings POSTs the settings back with the passcode lists reshaped.
 * The edit and save methods dereference settings, so a successful load must come first; a spinner
 * LiveData shows while a load or save is running.
 */
package tw.com.galmevel.view.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;
import tw.com.galmevel.view.UserData;

public class LockNotificationViewModel extends ViewModel {

    /**
     * Keys that callers pass to toggleStatus, which maps them to settings field names;
     * ID_MASTER_CODE maps to "mastercode".
     */
    public static final String ID_LOCK = "lock";
    public static final String ID_KEYCARD = "keycard";
    public static final String ID_MASTER_CODE = "master_code";
    public static final String ID_FINGERPRINT = "fingerprint";
    public static final String ID_OTHER = "other";

    private JSONObject defaultSettings = new JSONObject();
    /**
     * Null until the first successful load, and the settings LiveData starts with this null.
     */
    private JSONObject settings = null;
    private JSONArray passcodeList = new JSONArray();
    private MutableLiveData<JSONObject> settingsLiveData;
    private MutableLiveData<Boolean> spinnerVisible;
    private MutableLiveData<JSONArray> passcodeListLiveData;
    private MutableLiveData<Boolean> isDirtyData;
    private MutableLiveData<Boolean> showSchedulePasscodeData;
    private MutableLiveData<Boolean> showAlwaysPasscodeData;

    public LockNotificationViewModel() {
        super();

        settingsLiveData = new MutableLiveData<>();
        settingsLiveData.setValue(settings);

        isDirtyData = new MutableLiveData<>();
        isDirtyData.setValue(false);

        // Has no initial value, so observers see nothing until the first load or save starts.
        spinnerVisible = new MutableLiveData<>();
        passcodeListLiveData = new MutableLiveData<>();
        passcodeListLiveData.setValue(passcodeList);

        showSchedulePasscodeData = new MutableLiveData<>();
        showSchedulePasscodeData.setValue(false);

        showAlwaysPasscodeData = new MutableLiveData<>();
        showAlwaysPasscodeData.setValue(false);
    }

    public LiveData<Boolean> getIsDirtyData() {
        return isDirtyData;
    }

    public LiveData<JSONArray> getPasscodeList() {
        return passcodeListLiveData;
    }

    public LiveData<JSONObject> getSettingsData(String cameraId) {
        // Each call starts a new fetch and returns the same LiveData, which holds the previous
        // settings, or null, until the reply arrives.
        updateSettings(cameraId);
        return settingsLiveData;
    }

    public LiveData<Boolean> isShowAlwaysPasscode() {
        return showAlwaysPasscodeData;
    }

    public LiveData<Boolean> isShowSchedulePasscode() {
        return showSchedulePasscodeData;
    }

    public void toggleAlwaysPasscode() {
        // Unboxing works because the constructor seeds false; each call flips the flag.
        boolean isShow = showAlwaysPasscodeData.getValue();
        showAlwaysPasscodeData.setValue(!isShow);
    }

    public void toggleSchedulePasscode() {
        boolean isShow = showSchedulePasscodeData.getValue();
        showSchedulePasscodeData.setValue(!isShow);
    }

    public void saveSettings(String cameraId, Callback callback) {
        spinnerVisible.setValue(true);
        // The dirty flag is cleared before the request is sent and set again if the save fails.
        isDirtyData.setValue(false);
        // What is sent is read here, on the main thread, from the settings as they stand.
        final String sentSettings = settings.toString();
        String url = GalmevelAPI.get_restful_api_url(String.format("devices/%s/locknotification", cameraId));
        // With Request.Method.POST, Volley sends the map from getParams as a form-encoded body.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> onSettingsSaveResponse(callback, response),
                error -> {
                    error.printStackTrace();
                    spinnerVisible.setValue(false);
                    isDirtyData.setValue(true);
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("api_key", UserData.get_api_key());
                String lockNotification = sentSettings;
                try {
                    // Only the "disable" list is sent, as "disable_passcode"; the "enable" list is
                    // dropped. A copy is changed, so the settings that the LiveData holds keep
                    // their "passcode" object.
                    JSONObject sent = new JSONObject(sentSettings);
                    JSONObject convertedPasscodes = sent.getJSONObject("passcode");
                    sent.remove("passcode");
                    // Example: {"lock":"1","passcode":{"enable":["a"],"disable":["b"]}} is sent as
                    // {"lock":"1","disable_passcode":["b"]}.
                    sent.put("disable_passcode", convertedPasscodes.getJSONArray("disable"));
                    lockNotification = sent.toString();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                params.put("lock_notification", lockNotification);
                return params;
            }
        };
        GalmevelApp.getInstance().getRequestQueue().add(request);
    }

    public LiveData<Boolean> showSpinner() {
        return spinnerVisible;
    }

    /**
     * Update the enable and disable lists of the passcodes and mark the data as dirty.
     * @param cameraId the camera the settings belong to
     * @param enablePasscodes the passcodes to enable
     * @param disablePasscodes the passcodes to disable
     */
    public void togglePasscodeStatus(String cameraId, JSONArray enablePasscodes, JSONArray disablePasscodes) {
        try {
            // Edits the loaded settings in place, so after setValue the LiveData holds the same
            // object. cameraId is not used.
            settings.getJSONObject("passcode").put("enable", enablePasscodes);
            settings.getJSONObject("passcode").put("disable", disablePasscodes);
            settingsLiveData.setValue(settings);
            isDirtyData.setValue(true);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unknown keys map to an empty string and are ignored.
     */
    public void toggleStatus(String settingsKey) {
        switch (settingsKey) {
            case ID_LOCK:
                settingsKey = "lock";
                break;
            case ID_KEYCARD:
                settingsKey = "keycard";
                break;
            case ID_MASTER_CODE:
                settingsKey = "mastercode";
                break;
            case ID_FINGERPRINT:
                settingsKey = "fingerprint";
                break;
            case ID_OTHER:
                settingsKey = "other";
                break;
            default:
                settingsKey = "";
        }

        if (!settingsKey.isEmpty()) {

            // Flips a "0"/"1" string: a missing value, or any value other than "1", counts as off
            // and becomes "1". For example, lock "1" becomes "0".
            boolean enabled = settings.optString(settingsKey, "0").equals("1");

            try {
                settings.put(settingsKey, enabled ? "0" : "1");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            settingsLiveData.setValue(settings);
            isDirtyData.setValue(true);
        }
    }

    public void updateSettings(String cameraId) {
        spinnerVisible.setValue(true);
        String url = GalmevelAPI.get_restful_api_url(String.format("devices/%s/locknotification", cameraId));
        StringRequest request = new StringRequest(url,
                response -> onSettingsReceived(cameraId, response),
                error -> {
                    error.printStackTrace();
                    spinnerVisible.setValue(false);
                });

        GalmevelApp.getInstance().getRequestQueue().add(request);
    }

    private void onSettingsReceived(String cameraId, String response) {
        try {
            // On a parse failure the old settings are kept and the spinner stays visible, but the
            // passcode request below is still sent.
            settings = new JSONObject(response);
            settingsLiveData.setValue(settings);
            spinnerVisible.setValue(false);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // fetch passcode list
        String url = GalmevelAPI.get_restful_api_url(String.format("devices/%s/passcode", cameraId));
        StringRequest request = new StringRequest(url,
                LockNotificationViewModel.this::onPasscodeListReceived,
                Throwable::printStackTrace);

        GalmevelApp.getInstance().getRequestQueue().add(request);
    }

    private void onPasscodeListReceived(String response) {
        try {
            // Replaces the whole list; if parsing fails, the previous list is kept.
            passcodeList = new JSONArray(response);
            passcodeListLiveData.setValue(passcodeList);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void onSettingsSaveResponse(Callback callback, String response) {
        spinnerVisible.setValue(false);

        // Called for any successful HTTP response, whatever the body says. On an error the
        // callback is not called; the spinner is hidden and the settings are dirty again.
        callback.onSettingsSaved();
    }

    /**
     * Supplied by the caller of saveSettings and called once for each successful HTTP response.
     */
    public interface Callback {
        void onSettingsSaved();
    }
}
