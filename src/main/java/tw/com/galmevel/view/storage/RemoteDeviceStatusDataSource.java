/*
 * Fetches a device's status object from devices/{id}/status through the shared Volley queue and
 * passes it to the repository callback. updateDeviceStatus and refresh have empty bodies, so this
 * source holds no status itself.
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

public class RemoteDeviceStatusDataSource implements DeviceStatusDataSource {

    @Override
    public void updateDeviceStatus(String device_id, JSONObject device_status) {

    }

    @Override
    public void getDeviceStatus(String device_id, DeviceStatusRepository.DeviceStatusCallback callback) {
        // Parse failures and Volley errors are both reported through onError, so the caller gets
        // exactly one of the two outcomes per request.
        String resUrl = GalmevelAPI.get_restful_api_url(String.format("devices/%s/status", device_id));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, resUrl,
                (String response) -> {
                    try {
                        JSONObject deviceStatus = new JSONObject(response);
                        callback.onDataReceived(deviceStatus);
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
