/*
 * Backs the screen for adding a new passcode or editing an existing one on one device, taking the
 * mode, device id and code id from the launch Bundle. The constructor subscribes to the device's
 * passcode list and then asks for a refresh and for the device status. Each accepted list fills
 * the passcode fields and LiveData through updatePasscodeInfo, and then
 * prepareSwitchFragmentBundle reads group info to build the Bundle for the fragment switch. Each
 * of the three sources sets its own readiness flag, and isAllInitDataReady publishes true once all
 * three are set. generateCodeData later turns the fields, plus what a PasscodeFragment adds, into
 * the JSON to save.
 */
package tw.com.galmevel.view.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.protocol.PasscodeFragment;
import tw.com.galmevel.view.storage.DeviceStatusRepository;
import tw.com.galmevel.view.storage.GroupRepository;
import tw.com.galmevel.view.storage.PasscodeDataSource;
import tw.com.galmevel.view.util.PasscodeUtil;

public class AddPasscodeViewModel extends AndroidViewModel {

    /**
     * Holds the passcode-list subscription; onCleared clears it so list updates stop reaching this
     * ViewModel.
     */
    public CompositeDisposable disposables = new CompositeDisposable();

    public boolean addPasscodeMode;
    public String deviceId;
    public String codeId;

    public String masterCode;
    public String passcode;
    public int passcodeType;
    public String alias;

    public String deviceType;

    /**
     * Holds the codes of every existing passcode in add mode, and an empty list in edit mode.
     */
    public ArrayList<String> codeList;

    public JSONObject passcodeInfo; // stores saved data of passcode

    /**
     * In edit mode this is the same JSONObject as passcodeInfo, taken from the list; in add mode
     * it is an empty object. Its string form goes into the switch-fragment Bundle, so it must be
     * set before prepareSwitchFragmentBundle runs.
     */
    public JSONObject origPasscode;

    /**
     * Only ever 0 or 1; see setFragmentIndex and updatePasscodeInfo.
     */
    public int fragmentIndex;

    public boolean dirty;
    public String placeholder;

    /**
     * These flags are set by the device-status, passcode-list and group-info steps respectively,
     * and all three must be true before allInitDataReadyData becomes true.
     */
    public boolean deviceStatusReady;
    public boolean passcodeListReady;
    public boolean groupInfoReady;

    public MutableLiveData<Boolean> addPasscodeData;
    public MutableLiveData<Boolean> dirtyData;
    public MutableLiveData<Integer> passcodeTypeData;
    public MutableLiveData<Integer> fragmentIndexData;
    public MutableLiveData<String> passcodeData;
    public MutableLiveData<String> displayTextData;
    public MutableLiveData<String> aliasData;
    public MutableLiveData<Bundle> switchFragmentBundleData;

    public MutableLiveData<Boolean> allInitDataReadyData;

    public AddPasscodeViewModel(@NonNull Application application, Bundle args) {
        super(application);

        addPasscodeMode = args.getBoolean("is_add_passcode", false);
        deviceId = args.getString("device_id", "");
        codeId = args.getString("code_id", "");

        dirty = false;
        placeholder = "";
        deviceStatusReady = false;
        passcodeListReady = false;
        groupInfoReady = false;

        addPasscodeData = new MutableLiveData<>();
        dirtyData = new MutableLiveData<>();
        passcodeTypeData = new MutableLiveData<>();
        fragmentIndexData = new MutableLiveData<>();
        passcodeData = new MutableLiveData<>();
        displayTextData = new MutableLiveData<>();
        aliasData = new MutableLiveData<>();
        switchFragmentBundleData = new MutableLiveData<>();
        allInitDataReadyData = new MutableLiveData<>();

        // The subscription is made before loadInitialData requests a refresh. The list is fetched
        // on the io scheduler and delivered on the main thread, where LiveData.setValue may be
        // called.
        disposables.add(PasscodeDataSource.getInstance()
                .getPasscodeList(deviceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPasscodeListLoaded)
        );

        loadInitialData();
    }

    /**
     * Runs for each emitted list. In add mode any list is accepted; in edit mode a list lacking
     * codeId is ignored. updatePasscodeInfo must run first, because prepareSwitchFragmentBundle
     * serializes the origPasscode it sets.
     */
    private void onPasscodeListLoaded(JSONArray passcodeList) {
        if (!addPasscodeMode && findObjectById(passcodeList, codeId) == null) return; // not this list yet (e.g. the first, empty one)
        updatePasscodeInfo(passcodeList);
        prepareSwitchFragmentBundle();
        passcodeListReady = true;
        isAllInitDataReady();
    }

    public LiveData<Boolean> allInitDataReady()
    {
        return allInitDataReadyData;
    }

    /**
     * Builds the JSON to save. Add mode takes code and alias from the edited fields. Edit mode
     * takes id and code from the stored passcodeInfo record, not from the passcode field, and adds
     * alias only when it is non-empty. The fragment, when given, then adds its own keys. On
     * JSONException the trace is printed and the partly filled object is still returned.
     */
    public JSONObject generateCodeData(PasscodeFragment f) {
        JSONObject passcodeData = new JSONObject();
        if(addPasscodeMode) {
            try {

                passcodeData.put("code", this.passcode);
                passcodeData.put("alias", this.alias);

                if(f != null)
                    f.generatePasscodeData(passcodeData);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                String code_id = this.passcodeInfo.getString("id");
                String code = this.passcodeInfo.getString("code");
                passcodeData.put("id", code_id);
                passcodeData.put("code", code);
                if (!this.alias.equals(""))
                    passcodeData.put("alias", this.alias);

                if(f != null)
                    f.generatePasscodeData(passcodeData);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return passcodeData;
    }

    /**
     * Picks a length of 4 to 8 digits, then draws that many random digits and publishes the result
     * through setPasscode. For example, a draw of 17 gives 17 % 5 + 4 = 6 digits.
     */
    public void generate_random_code() {
        Random r = new SecureRandom();
        // generate number between 4~8
        int digit_count = (java.lang.Math.abs(r.nextInt()) % 5) + 4;
        String code = "";
        for( int a=0; a<digit_count; a++) {
            code += java.lang.Math.abs(r.nextInt())%10 + "";
        }
        this.setPasscode(code);
    }

    public LiveData<String> getAlias() {return aliasData;}

    public ArrayList<String> getCodeList() {return codeList;}

    public String getDeviceType() {
        return deviceType;
    }

    public LiveData<Integer> getFragmentIndex() {return fragmentIndexData;}

    public String getMasterCode() {return masterCode;}

    public JSONObject getOrigPasscode() {
        return origPasscode;
    }

    public LiveData<String> getPasscode() {return passcodeData;}

    /**
     * Unlike generateCodeData, this returns null when a put fails.
     */
    public JSONObject getPasscodeData() {
        JSONObject data = new JSONObject();
        try {
            data.put("code", this.passcode);
            data.put("alias", this.alias);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return data;
    }

    public LiveData<Bundle> getSwitchFragmentBundleData() {
        return  switchFragmentBundleData;
    }

    /**
     * Scans every group's "cameras" array and returns the attribute of the first camera whose id
     * matches; groups without that array are skipped. Returns "" when groupList is null or no
     * camera matches.
     */
    public final String findCameraAttribute(JSONArray groupList, String cameraId, String attribute) {
        if (groupList == null) {
            return "";
        }

        for (int i = 0; i < groupList.length(); i++) {
            JSONObject group = groupList.optJSONObject(i);
            JSONArray cameraList = group.optJSONArray("cameras");
            if (cameraList == null) {
                continue;
            }

            for(int j = 0; j < cameraList.length(); j++) {
                JSONObject cameraObj = cameraList.optJSONObject(j);
                if(cameraId.equals(cameraObj.optString("id")))
                    return cameraObj.optString(attribute);
            }
        }

        return "";
    }

    public LiveData<Boolean> isAddPasscode() {return addPasscodeData;}

    /**
     * Publishes true only if the LiveData is not already true, so observers are not notified again
     * on a repeat check. The return value tells the caller whether all three sources are ready.
     */
    public boolean isAllInitDataReady()
    {
        if(deviceStatusReady && passcodeListReady && groupInfoReady)
        {
            if(allInitDataReadyData.getValue() == null || !allInitDataReadyData.getValue())
                allInitDataReadyData.setValue(true);
            return true;
        }

        return false;
    }

    public LiveData<Boolean> isDirty() {return dirtyData;}

    /**
     * Returns null when no entry matches.
     */
    public final JSONObject findObjectById(JSONArray jsonArray, String id) {
        // This is a linear scan, and the first element whose "id" equals id is returned, so any
        // later duplicates are never reached.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (id.equals(jsonObject.optString("id"))) {
                return jsonObject;
            }
        }

        return null;
    }

    /**
     * Keeps the array's order and its duplicates; an element without "code" contributes "".
     */
    public final ArrayList<String> collectCodes(JSONArray jsonArray) {
        ArrayList<String> codeList = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            codeList.add(jsonObject.optString("code"));
        }

        return codeList;
    }

    /**
     * Starts both requests, then publishes the mode, dirty flag and placeholder. Because setValue
     * is used here, the constructor must run on the main thread.
     */
    public final void loadInitialData(){
        // send request for data
        requestPasscodeList();
        loadDeviceStatus();

        addPasscodeData.setValue(addPasscodeMode);
        dirtyData.setValue(dirty);
        displayTextData.setValue(placeholder);
    }

    public final void loadDeviceStatus() {
        DeviceStatusRepository.getInstance().getDeviceStatus(deviceId, new DeviceStatusRepository.DeviceStatusCallback() {
            @Override
            public void onDataReceived(JSONObject deviceStatus) {
                // The master code is kept only in add mode; edit mode stores "".
                masterCode = addPasscodeMode ? deviceStatus.optString("master_code") : "";

                deviceStatusReady = true;
                isAllInitDataReady();
            }

            @Override
            public void onError() {

            }
        });
    }

    @SuppressLint("CheckResult")
    public final void requestPasscodeList(){
        // Returns nothing itself; onPasscodeListLoaded handles lists from the constructor's
        // subscription.
        PasscodeDataSource.getInstance().updatePasscodeList(deviceId, true);
    }

    @Override
    public void onCleared() {
        super.onCleared();
        disposables.clear();
    }

    /**
     * Resolves the device model in two lookups: first the device's "parent" id, then that parent's
     * "model_id". It also sets deviceType, and only after that marks group info ready. It needs
     * origPasscode to be non-null, so it runs after updatePasscodeInfo.
     */
    public final void prepareSwitchFragmentBundle(){
        // get the model_id of the device

        // List Devices of all Groups
        // find device model
        JSONArray groupInfo = GroupRepository.getInstance().getGroupInfoValue();
        String parentDeviceId = findCameraAttribute(groupInfo, deviceId, "parent");
        String deviceModel = findCameraAttribute(groupInfo, parentDeviceId, "model_id");

        deviceType = findCameraAttribute(groupInfo, deviceId, "type");

        Bundle data =  new Bundle();
        data.putBoolean("is_add_passcode", addPasscodeMode);
        data.putString("code", origPasscode.toString());
        data.putString("model_id", deviceModel);


        switchFragmentBundleData.setValue(data);
        groupInfoReady = true;
        isAllInitDataReady();
    }

    public void refreshPasscodeList(){
        // Clears only the list flag and publishes false, so observers see not-ready until the next
        // accepted list. Device status and group info stay ready, so that list alone completes
        // readiness again.
        passcodeListReady = false;
        allInitDataReadyData.setValue(false);
        requestPasscodeList();
    }

    public void setAlias(String alias) {
        this.alias = alias;
        this.aliasData.setValue(alias);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        this.dirtyData.setValue(dirty);
    }

    /**
     * Collapses any index to 0 or 1: 0 stays 0, while 2 or -1 become 1.
     */
    public void setFragmentIndex(int idx) {
        if(idx != 0)
            fragmentIndex = 1;
        else
            fragmentIndex = 0;

        fragmentIndexData.setValue(fragmentIndex);
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
        this.passcodeData.setValue(passcode);
    }

    /**
     * Replaces all editable state from a list and republishes the type, fragment index, passcode
     * and alias. Add mode starts blank with type -1 and fragment 1. Edit mode reads the record for
     * codeId, which onPasscodeListLoaded guarantees is present.
     */
    public void updatePasscodeInfo(JSONArray codes) {
        if (addPasscodeMode) {
            // adding a new code
            passcodeInfo = new JSONObject();
            origPasscode = new JSONObject();

            codeList = collectCodes(codes);

            passcodeType = -1;
            passcode = "";
            fragmentIndex = 1;
            alias = "";
        } else {
            passcodeInfo = findObjectById(codes, codeId);
            origPasscode = findObjectById(codes, codeId);

            codeList = new ArrayList<String>();

            passcodeType = PasscodeUtil.getPasscodeType(passcodeInfo);
            passcode = passcodeInfo.optString("code");
            // Types 1 and 3 select fragment 0; every other type selects fragment 1.
            fragmentIndex = (passcodeType == 1 || passcodeType == 3) ? 0 : 1;
            alias = passcodeInfo.optString("alias");

        }

        passcodeTypeData.setValue(passcodeType);
        fragmentIndexData.setValue(fragmentIndex);

        passcodeData.setValue(passcode);
        aliasData.setValue(alias);
    }
}
