package tw.com.galmevel.view;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

/**
 * Loads a device's services (GET devices/{id}/services) for ServiceListActivity: message 0 when
 * it starts, 1 with the JSONObject of service groups, 2 when the request fails.
 */
public class doGetServiceListThread extends Thread {
    public Handler handler;
    public String deviceId;

    public doGetServiceListThread(Handler handler, String deviceId) {
        this.handler = handler;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        // The handler's looper receives all three messages, not this thread.
        handler.sendEmptyMessage(0);
        String result = (String) HttpClient.HTTPGet(GalmevelAPI.get_restful_api_url("devices/" + deviceId + "/services"),
                Utility.HTTP_TIMEOUT, Utility.HTTP_READ_TIMEOUT, new String());
        // No answer, or a body that is not a JSON object, gives message 2 instead of 1.
        try {
            Message msg = handler.obtainMessage(1, new JSONObject(result));
            handler.sendMessage(msg);
        } catch (Exception e) {
            handler.sendEmptyMessage(2);
        }
    }
}
