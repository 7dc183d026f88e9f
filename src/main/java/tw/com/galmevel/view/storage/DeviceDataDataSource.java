package tw.com.galmevel.view.storage;

import org.json.JSONObject;

/**
 * A source of device data (GET devices/{id}).
 */
public interface DeviceDataDataSource {

    /**
     * Hands the source data for the device that was received another way.
     */
    void updateDeviceData(String device_id, JSONObject device_data);

    void getDeviceData(String device_id, DeviceDataRepository.DeviceDataCallback callback);

    // Drops whatever the source keeps locally.
    void refresh();
}
