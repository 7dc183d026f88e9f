/*
 * Holds two archive flags and a temporary-archive title for one device as LiveData. The flags
 * change only through the setters. Each call to getTempArchiveTitle first sends a request for the
 * device's cache time and then returns the LiveData, which gets the raw response body when the
 * reply arrives.
 */
package tw.com.galmevel.view.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;
import tw.com.galmevel.view.Utility;

public class RecordingFragmentViewModel extends ViewModel {
    public String deviceId = "";
    public MutableLiveData<Boolean> tempArchive;
    public MutableLiveData<Boolean> archive;
    public MutableLiveData<String> tempArchiveTitle;

    public RecordingFragmentViewModel(String device_id) {
        deviceId = device_id;
        tempArchive = new MutableLiveData<>();
        archive = new MutableLiveData<>();
        tempArchiveTitle = new MutableLiveData<>();

        // Initial values let observers read false and an empty title before any request completes.
        tempArchive.setValue(false);
        archive.setValue(false);
        tempArchiveTitle.setValue("");
    }

    private void updateTempArchiveTitle(String cache_timestamp) {
        tempArchiveTitle.setValue(cache_timestamp);
    }

    public static void logError(VolleyError error) {
        error.printStackTrace();
    }
    /**
     * Every call fires a new network request, so calling this repeatedly sends repeated requests.
     */
    public LiveData<String> getTempArchiveTitle() { // wrapper
        updateTempArchiveTime();
        return tempArchiveTitle;
    }

    public LiveData<Boolean> isArchive() { // wrapper
        return archive;
    }

    public LiveData<Boolean> isTempArchive() { // wrapper
        return tempArchive;
    }

    public void setIsArchive(boolean isArchive) {
        archive.setValue(isArchive);
    }

    public void setIsTempArchive(boolean isTempArchive) {
        tempArchive.setValue(isTempArchive);
    }

    /**
     * Sends the current timestamp as a query parameter. Volley's default retry policy applies, and
     * errors are only logged, leaving the previous title in place.
     */
    public void updateTempArchiveTime() {
        HashMap<String, String> query_params = new HashMap<>();
        query_params.put("timestamp", Utility.GetCurrentTimestamp() + "");
        String url = GalmevelAPI.get_restful_api_url(String.format("devices/%s/cachetime", deviceId), query_params);
        StringRequest string_request = new StringRequest(url, response -> { updateTempArchiveTitle(response);}, error -> {logError(error);});
        GalmevelApp.getInstance().getRequestQueue().add(string_request);
    }
}
