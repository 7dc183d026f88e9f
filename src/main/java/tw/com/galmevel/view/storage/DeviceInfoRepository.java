package tw.com.galmevel.view.storage;

import org.json.JSONObject;

/**
 * Device info (GET devices/{id}/info: host, mac, ...), fetched on every request; the callback
 * comes on the main thread.
 */
public class DeviceInfoRepository {

    public static DeviceInfoRepository instance = null;

    /**
     * Nothing is cached here. Every getDeviceInfo call goes straight to this source.
     */
    public DeviceInfoDataSource remoteDataSource = new RemoteDeviceInfoDataSource();

    public static synchronized DeviceInfoRepository getInstance() {
        if (instance == null) {
            synchronized(DeviceInfoRepository.class) {
                if (instance == null) {
                    instance = new DeviceInfoRepository();
                }
            }
        }

        return instance;
    }

    public void getDeviceInfo(String device_id, DeviceInfoCallback callback) {
        // Each call makes a request, and the callback comes from the source.
        remoteDataSource.getDeviceInfo(device_id, callback);
    }

    /**
     * Exactly one of the two is called per request.
     */
    public interface DeviceInfoCallback {
        void onDataReceived(JSONObject deviceInfo);

        void onError();
    }
}
