/*
 * Holds one group's data for a fragment; the group is picked by position from a JSON array of all
 * groups passed in a Bundle. LiveData for each camera's device data and device status is created
 * lazily in two maps keyed by camera id. Those LiveData are filled only by the refresh methods, so
 * a view first obtains one through getDeviceData or getDeviceStatus and then calls the matching
 * refresh. Rule-suggestion data and its enabled setting are fetched through RxJava on the io
 * scheduler and published with postValue. Their subscriptions go into a CompositeDisposable that
 * onCleared clears.
 */
package tw.com.galmevel.view.viewmodel;

import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.storage.AccountSettingDataSource;
import tw.com.galmevel.view.storage.DeviceStatusRepository;
import tw.com.galmevel.view.storage.RuleSuggestionDataSource;

public class GroupFragmentViewModel extends AndroidViewModel {

    private CompositeDisposable disposables;

    private MutableLiveData<JSONObject> groupData;
    private HashMap<String, MutableLiveData<JSONObject>> deviceDataMap;
    private HashMap<String, MutableLiveData<JSONObject>> deviceStatusMap;
    private MutableLiveData<JSONObject> ruleSuggestionData;
    private MutableLiveData<Boolean> ruleSuggestionSettingData;

    /**
     * Parsed once from the bundle; camera lookups scan this array, not the value held in
     * groupData.
     */
    private JSONArray allGroups;
    private JSONObject group;
    private int position;

    public GroupFragmentViewModel(Application application, Bundle bundle) {
        super(application);
        disposables = new CompositeDisposable();

        // Bundle.getInt returns 0 when the key is absent, which selects the first group.
        position = bundle.getInt("position");

        String contentsOfAllGroup = bundle.getString("all_group_data");
        // If the JSON cannot be parsed or position is out of range, getJSONObject throws. Both
        // fields then fall back to empty JSON, so later lookups find nothing.
        try {
            allGroups = new JSONArray(contentsOfAllGroup);
            group = allGroups.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            allGroups = new JSONArray();
            group = new JSONObject();
        }

        groupData = new MutableLiveData<>();
        groupData.setValue(group);
        deviceDataMap = new HashMap<>();
        deviceStatusMap = new HashMap<>();
        ruleSuggestionData = new MutableLiveData<>();
        ruleSuggestionSettingData = new MutableLiveData<>();
    }

    /**
     * Used from the anonymous callback in refreshDeviceStatus. It returns the raw map type, so the
     * caller casts the entry back to MutableLiveData.
     */
    private static HashMap getDeviceStatusMap(GroupFragmentViewModel viewModel) {
        return viewModel.deviceStatusMap;
    }

    private void setRuleSuggestionData(JSONObject json) {
        // postValue is used because the Rx subscribers call this on an io scheduler thread.
        ruleSuggestionData.postValue(json);
    }

    private void setRuleSuggestionSettingData(Boolean isEnabled) {
        ruleSuggestionSettingData.postValue(isEnabled);
    }

    /**
     * Get device data LiveData
     *
     * @param cameraId The unique Id of the camera
     * @return The LiveData holding a Device Data
     */
    public LiveData<JSONObject> getDeviceData(String cameraId) {
        // Repeated calls with one id return the same LiveData. A new entry holds no value until
        // refreshDeviceData runs.
        if (deviceDataMap.containsKey(cameraId)) {
            return deviceDataMap.get(cameraId);
        } else {
            MutableLiveData<JSONObject> deviceData = new MutableLiveData<>();
            deviceDataMap.put(cameraId, deviceData);
            return deviceDataMap.get(cameraId);
        }
    }

    /**
     * Get device Data by camera Id
     *
     * @param cameraId The unique Id of a camera
     * @return A JSONObject that describes a camera
     */
    public JSONObject getDeviceDataById(String cameraId) {
        // Scans every group and its cameras array, and the first camera whose "id" string equals
        // cameraId is returned. A camera listed in two groups therefore resolves to the earlier
        // group; with no match the result is null.
        for (int i = 0; i < allGroups.length(); i += 1) {
            try {
                JSONObject group = allGroups.getJSONObject(i);

                if (group.has("cameras")) {
                    JSONArray cameras = group.optJSONArray("cameras");

                    for (int j = 0; j < cameras.length(); j += 1) {
                        JSONObject camera = cameras.optJSONObject(j);
                        if (camera.optString("id").equals(cameraId)) {
                            return camera;
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed group entry ends the whole search, not just that group, and the
                // method returns null.
                break;
            }
        }
        return null;
    }

    /**
     * Get device Status by camera Id
     *
     * @param cameraId The unique Id of a camera
     * @return The LiveData holding the camera status
     */
    public LiveData<JSONObject> getDeviceStatus(String cameraId) {
        // The status LiveData is created on first request and stays empty until
        // refreshDeviceStatus delivers data.
        if (!deviceStatusMap.containsKey(cameraId)) {
            MutableLiveData<JSONObject> deviceData = new MutableLiveData<>();
            deviceStatusMap.put(cameraId, deviceData);
        }

        if (DeviceStatusRepository.getInstance().getDeviceStatus(cameraId) != null) {
            deviceStatusMap.get(cameraId);
        }

        return deviceStatusMap.get(cameraId);
    }

    /**
     * Get Group data LiveData
     */
    public LiveData<JSONObject> getGroupData() {
        return groupData;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Get rule suggestion data
     * @return LiveData of rule suggestion
     */
    public LiveData<JSONObject> getRuleSuggestionData() {
        return ruleSuggestionData;
    }

    /**
     * Get rule suggestion setting
     * @return LiveData of whether rule suggestion is enabled
     */
    public LiveData<Boolean> getRuleSuggestionSettingData() {
        return ruleSuggestionSettingData;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        disposables.clear();
    }

    /**
     * Ids never requested through getDeviceData are ignored. Otherwise the current lookup is
     * published, and it may be null.
     */
    public void refreshDeviceData(String cameraId) {
        if (deviceDataMap.containsKey(cameraId)) {
            deviceDataMap.get(cameraId).setValue(getDeviceDataById(cameraId));
        }
    }

    public void refreshDeviceStatus(String cameraId) {
        // Runs only for ids first requested through getDeviceStatus. onError does nothing, so the
        // last status stays in place.
        if (deviceStatusMap.containsKey(cameraId)) {
            DeviceStatusRepository.getInstance().getDeviceStatus(cameraId,
                    new DeviceStatusRepository.DeviceStatusCallback() {
                        @Override
                        public void onDataReceived(JSONObject deviceStatus) {
                            MutableLiveData<JSONObject> statusLiveData =
                                    (MutableLiveData<JSONObject>) getDeviceStatusMap(GroupFragmentViewModel.this).get(cameraId);
                            statusLiveData.setValue(deviceStatus);
                        }

                        @Override
                        public void onError() {}
                    }, true);
        }
    }

    public void refreshRuleSuggestionData() {
        // Uses the id of the group taken from the bundle. The subscription is kept so onCleared
        // can dispose it.
        disposables.add(RuleSuggestionDataSource.getInstance()
                .getSuggestions(group.optString("id"))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this::setRuleSuggestionData));
    }

    public void refreshRuleSuggestionSettings() {
        disposables.add(AccountSettingDataSource.getInstance(getApplication().getApplicationContext())
                .getRuleSuggestionEnableData(group.optString("id"))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this::setRuleSuggestionSettingData));
    }

    /**
     * The result of this call is not used here. ruleSuggestionSettingData changes only through the
     * subscription made in refreshRuleSuggestionSettings.
     */
    public void updateRuleSuggestionSettings(boolean isEnabled) {
        AccountSettingDataSource.getInstance(getApplication().getApplicationContext())
                .updateRuleSuggestionEnableList(group.optString("id"), isEnabled);
    }
}
