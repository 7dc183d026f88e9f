/*
 * Fetches a device's info object from devices/{id}/info through the shared Volley queue and
 * returns it through the repository callback. updateDeviceInfo and refresh have empty bodies, so
 * nothing is cached here.
 */
package tw.com.galmevel.view.storage;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;

public class RemoteDeviceInfoDataSource implements DeviceInfoDataSource {

    @Override
    public void updateDeviceInfo(String device_id, JSONObject device_info) {

    }

    @Override
    public void getDeviceInfo(String device_id, DeviceInfoRepository.DeviceInfoCallback callback) {
        // A body that is not a JSON object and a network or HTTP error both end in onError, so
        // each request yields either onDataReceived or onError.
        String resUrl = GalmevelAPI.get_restful_api_url(String.format("devices/%s/info", device_id));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, resUrl,
                (String response) -> {
                    try {
                        JSONObject deviceInfo = new JSONObject(response);
                        callback.onDataReceived(deviceInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError();
                    }
                }, (VolleyError error) -> {
            error.printStackTrace();
            callback.onError();
        });

        RequestQueue queue = GalmevelApp.getInstance().getRequestQueue();
        queue.add(stringRequest);
    }

    @Override
    public void refresh() {

    }
}
