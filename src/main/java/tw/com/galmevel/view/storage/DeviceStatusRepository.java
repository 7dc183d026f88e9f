package tw.com.galmevel.view.storage;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Device status (GET devices/{id}/status) with the last status of each device kept in memory.
 * Callbacks come on the main thread when the status is fetched (Volley delivers there), and on the
 * caller's thread when it is answered from memory.
 */
public class DeviceStatusRepository {

    public static DeviceStatusRepository instance = null;

    public DeviceStatusDataSource remoteDataSource = new RemoteDeviceStatusDataSource();

    /**
     * Written from Volley callbacks and from callers' threads. ConcurrentHashMap rejects null keys
     * and values, so a null id or status throws.
     */
    public ConcurrentHashMap<String, JSONObject> deviceStatuses = new ConcurrentHashMap<>();

    public static synchronized DeviceStatusRepository getInstance() {
        if (instance == null) {
            synchronized(DeviceStatusRepository.class) {
                if (instance == null) {
                    instance = new DeviceStatusRepository();
                }
            }
        }

        return instance;
    }

    /**
     * The last status known for the device, or null if none has been fetched or set yet.
     */
    public JSONObject getDeviceStatus(String device_id) {
        return deviceStatuses.get(device_id);
    }

    /**
     * Always fetches, so a device marked changed (camera status events) shows its new state.
     */
    public void getDeviceStatus(String device_id, DeviceStatusCallback callback) {
        getDeviceStatus(device_id, callback, true);
    }

    /**
     * With forceUpdate false a status already in memory is answered at once; otherwise it is
     * fetched and kept.
     */
    public void getDeviceStatus(String device_id, DeviceStatusCallback callback, boolean forceUpdate) {
        JSONObject status = deviceStatuses.get(device_id);
        // A status in memory is used without a request only when forceUpdate is false. A device
        // with no status is fetched either way.
        if (!forceUpdate && status != null) {
            callback.onDataReceived(status);
            return;
        }

        remoteDataSource.getDeviceStatus(device_id, new DeviceStatusCallback() {
            @Override
            public void onDataReceived(JSONObject deviceStatus) {
                // Stored before the caller is told, so getDeviceStatus(id) already returns it
                // inside the callback.
                deviceStatuses.put(device_id, deviceStatus);
                callback.onDataReceived(deviceStatus);
            }

            @Override
            public void onError() {
                // On failure the last status in memory is kept, not cleared.
                callback.onError();
            }
        });
    }

    /**
     * Keeps a status received another way (websocket params, camera status) as the last one.
     */
    public void updateDeviceStatus(String device_id, JSONObject device_status) {
        // Memory is updated first, so readers of this repository see the status before the source
        // does.
        deviceStatuses.put(device_id, device_status);
        remoteDataSource.updateDeviceStatus(device_id, device_status);
    }

    /**
     * Exactly one of the two is called per request.
     */
    public interface DeviceStatusCallback {
        void onDataReceived(JSONObject deviceStatus);

        void onError();
    }
}
