/*
 * Reads one device's data from the devices/{id} endpoint with a Volley GET and hands the parsed
 * object to the repository callback. updateDeviceData and refresh do nothing, so this source keeps
 * no state of its own.
 */
package tw.com.galmevel.view.storage;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;

public class RemoteDeviceDataDataSource implements DeviceDataDataSource {

    @Override
    public void updateDeviceData(String device_id, JSONObject device_data) {
        // Do nothing here
    }

    @Override
    public void getDeviceData(String device_id, DeviceDataRepository.DeviceDataCallback callback) {
        // Each request ends in one of two callbacks: onDataReceived for a JSON object body, or
        // onError for an unparsable body or any Volley error. The repository can therefore always
        // expect an answer.
        String resUrl = GalmevelAPI.get_restful_api_url(String.format("devices/%s", device_id));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, resUrl,
                (String response) -> {
                    try {
                        JSONObject device_data = new JSONObject(response);
                        Timber.d("device data from %s remote: %s", resUrl, device_data.toString());
                        callback.onDataReceived(device_data);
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
        // Do nothing
    }
}
