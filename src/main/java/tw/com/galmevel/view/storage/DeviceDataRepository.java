package tw.com.galmevel.view.storage;

import org.json.JSONObject;

/**
 * Device data (GET devices/{id}); only the callback that its data sources answer through is used.
 */
public class DeviceDataRepository {

    /**
     * Exactly one of the two is called per request.
     */
    public interface DeviceDataCallback {
        void onDataReceived(JSONObject deviceData);

        /**
         * No detail is passed, so the caller only learns that the request failed.
         */
        void onError();
    }
}
