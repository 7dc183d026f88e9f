/*
 * Holds the state of one device's live view. This covers a paged event list from
 * EventDataSourceFactory, flags for live and temporary-archive mode, the temporary archive time,
 * and whether the device has CR. Device info and the cache time come from Volley GET requests, and
 * their replies set LiveData on the main thread, where Volley delivers them. Some refresh methods
 * re-set a LiveData to its current value only so that observers run again.
 */
package tw.com.galmevel.view.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.factory.EventDataSourceFactory;

public class LiveViewFragmentViewModel extends ViewModel {

    private MutableLiveData<Boolean> isLiveData;
    private MutableLiveData<Boolean> isTempArchiveData;
    private MutableLiveData<String> tempArchiveTimeData;
    private MutableLiveData<Boolean> hasCRData;
    /**
     * A plain field, not LiveData, so no observer is told when it changes.
     */
    private int selectedEventId;

    private String deviceId;

    private LiveData<PagedList<JSONObject>> pagedList;
    private DataSource dataSource;

    public LiveViewFragmentViewModel(String deviceId) {
        super();
        this.deviceId = deviceId;

        // data source
        EventDataSourceFactory factory = new EventDataSourceFactory(deviceId);
        // This instance is created separately from the one LivePagedListBuilder asks the factory
        // for. invalidateData acts on the one backing the current paged list instead.
        dataSource = factory.create();

        /* Set PagedList with a 10-item page size. */
        PagedList.Config config = (new PagedList.Config.Builder().setPageSize(10)).build();

        // Pages of 10 items are loaded on a fixed pool of 8 threads.
        pagedList = (new LivePagedListBuilder(factory, config))
                .setFetchExecutor(Executors.newFixedThreadPool(8))
                .build();

        isLiveData = new MutableLiveData<>();
        // Starts in live mode, with temporary archive off, an empty archive time and no CR.
        isLiveData.setValue(true);

        isTempArchiveData = new MutableLiveData<>();
        isTempArchiveData.setValue(false);

        tempArchiveTimeData = new MutableLiveData<>();
        tempArchiveTimeData.setValue("");

        hasCRData = new MutableLiveData<>();
        hasCRData.setValue(false);
    }

    public LiveData<PagedList<JSONObject>> getData() {
        return pagedList;
    }

    public int getSelectEventId() {
        return selectedEventId;
    }

    public LiveData<String> getTempArchiveTime() {
        return tempArchiveTimeData;
    }

    public LiveData<Boolean> hasCR() {
        return hasCRData;
    }

    /**
     * Invalidating the source of the current list makes LivePagedListBuilder ask the factory for a
     * new source and emit a new PagedList. Before the first list is emitted, nothing happens.
     */
    public void invalidateData() {
        PagedList<JSONObject> currentList = pagedList.getValue();
        if (currentList != null) {
            currentList.getDataSource().invalidate();
        }
    }

    public LiveData<Boolean> isLive() {
        return isLiveData;
    }

    public LiveData<Boolean> isTempArchive() {
        return isTempArchiveData;
    }

    public void refreahTempArchiveTime() {
        // Re-sets the same value so observers run again without any change in data.
        tempArchiveTimeData.setValue(tempArchiveTimeData.getValue());
    }

    public void refreshDeviceData() {
        String url = GalmevelAPI.get_restful_api_url(String.format("devices/%s", deviceId));
        // This StringRequest constructor sends a GET.
        Request<String> request = new StringRequest(url,
                LiveViewFragmentViewModel.this::onDeviceInfoReceived,
                LiveViewFragmentViewModel::logDeviceError);

        // A 15000 ms timeout with no retries.
        request.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1f));
        GalmevelApp.getInstance().getRequestQueue().add(request);
    }

    public void refreshTempArchiveIcon() {
        isTempArchiveData.setValue(isTempArchiveData.getValue());
    }

    public void setIsLive(boolean isLive) {
        isLiveData.setValue(isLive);
    }

    public void setIsTempArchive(boolean isTempArchive) {
        isTempArchiveData.setValue(isTempArchive);
    }

    public void setSelectedEventId(int id) {
        selectedEventId = id;
    }

    public void updateTempArchiveTime() {
        HashMap<String, String> params = new HashMap<>();
        // The current timestamp goes as a string query parameter, and the raw response body
        // becomes the archive time.
        params.put("timestamp", "" + Utility.GetCurrentTimestamp());

        String url = GalmevelAPI.get_restful_api_url(String.format("devices/%s/cachetime", deviceId), params);
        Request<String> request = new StringRequest(url, this::setTempArchiveTime, LiveViewFragmentViewModel::logCacheTimeError);
        request.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1f));
        GalmevelApp.getInstance().getRequestQueue().add(request);
    }

    private static void logCacheTimeError(VolleyError error) {
        error.printStackTrace();
    }

    private static void logDeviceError(VolleyError error) {
        error.printStackTrace();
    }

    private void onDeviceInfoReceived(String response) {
        try {
            JSONObject responseJSON = new JSONObject(response);
            // CR is true if either has_cr or has_cr_pro is the string "1"; a missing key reads as
            // "" and counts as false.
            boolean hasCR = responseJSON.optString("has_cr").equals("1");
            boolean hasCRPro = responseJSON.optString("has_cr_pro").equals("1");

            hasCRData.setValue(hasCR || hasCRPro);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setTempArchiveTime(String time) {
        tempArchiveTimeData.setValue(time);
    }
}
