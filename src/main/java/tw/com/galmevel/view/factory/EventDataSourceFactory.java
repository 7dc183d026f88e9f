package tw.com.galmevel.view.factory;

import androidx.annotation.NonNull;
import androidx.paging.DataSource;
import androidx.paging.PositionalDataSource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.HttpClient;

/** The camera's events, newest first, a page at a time from GET timeline (device_id, offset, length). */
public class EventDataSourceFactory extends DataSource.Factory<Integer, JSONObject> {
    private final String deviceId;

    public EventDataSourceFactory(String deviceId) {
        this.deviceId = deviceId;
    }

    @NonNull
    @Override
    public DataSource<Integer, JSONObject> create() {
        return new EventDataSource(deviceId);
    }

    public static class EventDataSource extends PositionalDataSource<JSONObject> {
        private final String deviceId;

        public EventDataSource(String deviceId) {
            this.deviceId = deviceId;
        }

        private List<JSONObject> load(int offset, int length) {
            HashMap<String, String> params = new HashMap<>();
            params.put("device_id", deviceId);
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

        @Override
        public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<JSONObject> callback) {
            callback.onResult(load(0, params.requestedLoadSize), 0);
        }

        @Override
        public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<JSONObject> callback) {
            callback.onResult(load(params.startPosition, params.loadSize));
        }
    }
}
