package tw.com.galmevel.view;

import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;

/**
 * Loads a camera's settings form (GET devices/{id}/settings) for CameraSettingsActivity:
 * message 0 when it starts, 1 with the JSONArray, 2 when the request fails.
 */
public class doGetCameraSettingsThread extends Thread {
    public Handler handler;
    public String deviceId;

    public doGetCameraSettingsThread(Handler handler, String deviceId) {
        this.handler = handler;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        // Sent from this background thread; the handler delivers all messages on its own looper.
        handler.sendEmptyMessage(0);
        String result = (String) HttpClient.HTTPGet(GalmevelAPI.get_restful_api_url("devices/" + deviceId + "/settings"),
                Utility.HTTP_TIMEOUT, Utility.HTTP_READ_TIMEOUT, new String());
        // No answer and a body that is not a JSON array both end in message 2.
        try {
            Message msg = handler.obtainMessage(1, new JSONArray(result));
            handler.sendMessage(msg);
        } catch (Exception e) {
            handler.sendEmptyMessage(2);
        }
    }
}
