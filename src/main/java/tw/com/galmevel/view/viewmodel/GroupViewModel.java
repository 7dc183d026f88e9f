/*
 * Exposes the list of all groups as LiveData, seeded from GroupRepository's cached value.
 * refreshGroupData can first refresh the repository, then subscribes to its group stream on the io
 * scheduler and asks it to fetch from the server. Each emission passes through
 * onGroupDataReceived, which skips unchanged data unless a reload was requested. get_group_id
 * finds the group holding a camera in the array stored last.
 */
package tw.com.galmevel.view.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.storage.GroupRepository;

public class GroupViewModel extends AndroidViewModel {


    private CompositeDisposable disposables;
    private MutableLiveData<JSONArray> groupLiveData;
    private JSONArray groupInfo;
    /**
     * Guards refreshGroupData against re-entry; a call that finds the lock held returns without
     * doing anything.
     */
    private ReentrantLock refreshLock = new ReentrantLock();

    public GroupViewModel(@NonNull Application application) {
        super(application);
        // initialize viewModel
        disposables = new CompositeDisposable();
        groupLiveData = new MutableLiveData<>();
        groupInfo = GroupRepository.getInstance().getGroupInfoValue();
        groupLiveData.setValue(groupInfo);
    }

    public LiveData<JSONArray> getGroupData() {
        return groupLiveData;
    }

    public void refreshGroupData(boolean reload) {
        // Acquire lock to prevent update multiple times
        if (refreshLock.isLocked()) {
            return;
        } else {
            refreshLock.lock();
        }


        Timber.d("update_group refreshGroupData %s", reload? "0":"1");

        if (reload) {
            GroupRepository.getInstance().refresh();
        }
        // Each call adds one more subscription to the repository stream, and onCleared disposes
        // all of them together.
        disposables.add(GroupRepository.getInstance()
                .getGroupInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(data -> onGroupDataReceived(reload, data)));

        // Fetch group data from server anyway
        GroupRepository.getInstance().refreshGroupInfo();
        refreshLock.unlock();
    }

    private void onGroupDataReceived(boolean reload, JSONArray data) {
        Timber.d("update_group onDataReceived");

        // Data is compared by its serialized JSON text. With reload true, or when either array is
        // null, the data is always published.
        if (!reload && data != null && groupInfo != null && data.toString().equals(groupInfo.toString())) {
            Timber.d("group_data is as same as previous, no need to update");
            return;
        }

        groupInfo = data;
        // postValue is used because this runs on an io scheduler thread.
        groupLiveData.postValue(groupInfo);

    }

    @Override
    protected void onCleared() {
        super.onCleared();
        groupInfo = null;
        disposables.clear();
    }

    /**
     * Returns an empty string when no group holds the camera or no group data is stored.
     */
    public String get_group_id(String cameraId) {
        JSONObject group = findGroupByCameraId(cameraId);

        if (group == null) {
            return "";
        }
        
        return group.optString("id");
    }

    private JSONObject findGroupByCameraId(String cameraId) {
        if (groupInfo == null) {
            return null;
        }
        for (int i = 0; i < groupInfo.length(); i += 1) {
            try {
                JSONObject group = groupInfo.getJSONObject(i);
                JSONArray cameras= group.optJSONArray("cameras");

                // Groups without a cameras array are skipped. A group that throws is logged and
                // the scan goes on.
                if (cameras == null) {
                    continue;
                }
                for (int j = 0; j < cameras.length(); j += 1) {
                    JSONObject camera = cameras.optJSONObject(j);
                    if (camera.optString("id").equals(cameraId)) {
                        return group;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
