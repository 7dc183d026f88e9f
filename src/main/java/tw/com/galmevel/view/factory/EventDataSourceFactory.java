/*
 * Pages a camera timeline for the Android paging library. The factory makes a new EventDataSource
 * on each create call, and each source fetches JSON events from the timeline endpoint by offset
 * and length. loadInitial starts at offset 0, and loadAfter continues from its key, adding the
 * count received to get the next key. An empty page gives a null next key, which ends paging.
 * Nothing is loaded backwards.
 */
package tw.com.galmevel.view.factory;

import androidx.annotation.NonNull;
import androidx.paging.DataSource;
import androidx.paging.PageKeyedDataSource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.HttpClient;

/** The camera's events (every device's for a null id), newest first, a page at a time from GET timeline (device_id, offset, length). */
public class EventDataSourceFactory extends DataSource.Factory<Integer, JSONObject> {
    private final String deviceId;

    public EventDataSourceFactory(String deviceId) {
        this.deviceId = deviceId;
    }

    @NonNull
    @Override
    public DataSource<Integer, JSONObject> create() {
        // An invalidated DataSource cannot be reused, so each create returns a new one that shares
        // only the device id.
        return new EventDataSource(deviceId);
    }

    public static class EventDataSource extends PageKeyedDataSource<Integer, JSONObject> {
        private final String deviceId;

        public EventDataSource(String deviceId) {
            this.deviceId = deviceId;
        }

        /**
         * A network or parse failure is printed, and the method returns the events parsed so far,
         * possibly none. The callers read an empty result as the end of the list.
         */
        private List<JSONObject> load(int offset, int length) {
            HashMap<String, String> params = new HashMap<>();
            // With no device id the parameter is left out rather than sent empty, which asks for
            // every device.
            if (deviceId != null) params.put("device_id", deviceId);
            params.put("offset", "" + offset);
            params.put("length", "" + length);
            List<JSONObject> events = new ArrayList<>();
            try {
                String result = (String) HttpClient.HTTPGet(GalmevelAPI.get_restful_api_url("timeline", params), 5000, 20000, new String());
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    events.add(array.getJSONObject(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return events;
        }

        /** The key of a page is the offset of its first event. */
        @Override
        public void loadInitial(@NonNull LoadInitialParams<Integer> params, @NonNull LoadInitialCallback<Integer, JSONObject> callback) {
            List<JSONObject> events = load(0, params.requestedLoadSize);
            // Example: a request of 30 that returns 30 events gives next key 30. The previous key
            // is null, so the library never calls loadBefore.
            callback.onResult(events, null, events.isEmpty() ? null : events.size());
        }

        @Override
        public void loadBefore(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, JSONObject> callback) {
        }

        @Override
        public void loadAfter(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, JSONObject> callback) {
            List<JSONObject> events = load(params.key, params.requestedLoadSize);
            // Example: key 30 with 30 events gives next key 60, and a short page of 12 gives 42. A
            // fetch from 42 that returns nothing yields a null key and stops paging.
            callback.onResult(events, events.isEmpty() ? null : params.key + events.size());
        }
    }
}
