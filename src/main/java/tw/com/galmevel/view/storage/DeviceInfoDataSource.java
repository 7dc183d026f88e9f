package tw.com.galmevel.view.storage;

import org.json.JSONObject;

/**
 * A source of device info (GET devices/{id}/info).
 */
public interface DeviceInfoDataSource {

    /**
     * Hands the source info for the device that was received another way.
     */
    void updateDeviceInfo(String device_id, JSONObject device_info);

    void getDeviceInfo(String device_id, DeviceInfoRepository.DeviceInfoCallback callback);

    // Drops whatever the source keeps locally.
    void refresh();
}
