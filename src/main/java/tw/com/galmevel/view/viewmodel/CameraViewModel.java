/*
 * Loads the info JSON of one device and publishes it through deviceInfoData. It tries
 * JsonObjectCache first under "info_" plus the id, and otherwise makes a Volley GET to the
 * device's info endpoint. The constructor starts the first load, and getDeviceInfo starts another
 * only while no info is held. A loading flag keeps a second request from starting while one is
 * pending.
 */
package tw.com.galmevel.view.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.JsonObjectCache;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;

public class CameraViewModel extends ViewModel {

    public String deviceId;
    public boolean loading;
    public JSONObject deviceInfo;
    public MutableLiveData<JSONObject> deviceInfoData;

    public CameraViewModel(String deviceId){
        this.deviceId = deviceId;
        this.loading = false;
        this.deviceInfo = null;
        this.deviceInfoData = new MutableLiveData<>();
        loadDeviceInfo();
    }

    public final void loadDeviceInfo() {
        if(loading)
            return;

        this.loading = true;

        Timber.d("refresh device info");

        String cacheKey = "info_" + deviceId;
        JSONObject cachedDeviceInfo = JsonObjectCache.getJson(cacheKey);
        // On a miss the response is parsed, published and cached; on a hit the cached object is
        // published at once.
        if(cachedDeviceInfo == null) {
            String api = GalmevelAPI.get_restful_api_url("devices/" + deviceId + "/info");
            StringRequest postRequest = new StringRequest(
                    api,
                    response -> {
                        Timber.d("get device info: %s", response);
                        try {
                            deviceInfo = new JSONObject(response);
                            // Volley delivers listener callbacks on the main thread, so setValue
                            // is valid here.
                            deviceInfoData.setValue(deviceInfo);
                            JsonObjectCache.putJson(cacheKey, deviceInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Reset in finally so a parse error does not block later loads; the
                            // error listener resets it too, so a network failure does not block
                            // later loads either.
                            loading = false;
                        }
                    },
                    error -> {
                        error.printStackTrace();
                        loading = false;
                    });

            // Sets a 7000 ms timeout with no retries and a backoff multiplier of 1, so a slow
            // request fails once rather than repeating.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(7000,
                    0,
                    1.0F));

            GalmevelApp.getInstance().getRequestQueue().add(postRequest);
        } else{
            // cache hits
            deviceInfo = cachedDeviceInfo;
            deviceInfoData.setValue(cachedDeviceInfo);
        }
    }

    public LiveData<JSONObject> getDeviceInfo(){
        if(deviceInfo == null){
            loadDeviceInfo();
        }

        return deviceInfoData;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Drops the held info, while deviceInfoData keeps its last value.
        this.deviceInfo = null;
    }
}
