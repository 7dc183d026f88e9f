package tw.com.galmevel.view.storage;

import org.json.JSONObject;

/**
 * A source of device status (GET devices/{id}/status).
 */
public interface DeviceStatusDataSource {

    /**
     * Hands the source a status for the device that was received another way.
     */
    void updateDeviceStatus(String device_id, JSONObject device_status);

    void getDeviceStatus(String device_id, DeviceStatusRepository.DeviceStatusCallback callback);

    // Drops whatever the source keeps locally.
    void refresh();
}
