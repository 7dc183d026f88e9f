/*
 * Fetches three lists for one device over Volley: passcodes, sharing entries and accountless
 * sharing. It merges them into a single JSON access list published through a MediatorLiveData.
 * Each response callback replaces its field and then sets the matching source LiveData. The
 * mediator's source callback then rebuilds the whole list from all three fields, not from the
 * emitted value. Every update call increments pendingRequests and every response or error callback
 * decrements it, and isUpdating maps that count to whether any request is still outstanding.
 */
package tw.com.galmevel.view.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.util.PasscodeUtil;

public class PasscodeListFragmentViewModel extends ViewModel {
    public String deviceId = "";
    /**
     * Holds a JSON object with "passcode" and "share" keys, rebuilt whenever any of the three
     * sources below changes.
     */
    public MediatorLiveData<JSONObject> accessList; // main data observable

    public MutableLiveData<JSONArray> passcodesLiveData; // sub data observable
    public MutableLiveData<JSONArray> sharingLiveData; // sub data observable
    public MutableLiveData<JSONArray> accountlessLiveData; // sub data observable

    /**
     * Mirrors pendingRequests so observers can see it; only isUpdating reads it here.
     */
    public MutableLiveData<Integer> pendingCount; // for checking is the onging update requests are done

    /**
     * Latest parsed server data; buildAccessList always reads these fields, so a response must
     * assign them before setting its LiveData.
     */
    public JSONArray passcodes;
    public JSONArray sharingList;
    public JSONArray accountlessSharing;

    public int pendingRequests;

    public PasscodeListFragmentViewModel(String deviceid) {
        deviceId = deviceid;
        passcodes = new JSONArray();
        sharingList = new JSONArray();
        accountlessSharing = new JSONArray();
        pendingRequests = 0;

        passcodesLiveData = new MutableLiveData<>();
        sharingLiveData = new MutableLiveData<>();
        pendingCount = new MutableLiveData<>();
        accountlessLiveData = new MutableLiveData<>();

        accessList = new MediatorLiveData<>();

        // The mediator forwards source changes only while it has an active observer. Every
        // callback runs the same full rebuild.
        accessList.addSource(passcodesLiveData, value -> {onPasscodesChanged(deviceid, value);});
        accessList.addSource(sharingLiveData, value -> {onSharingChanged(deviceid, value);});
        accessList.addSource(accountlessLiveData, value -> {onAccountlessChanged(deviceid, value);});

        // Seeds the passcode and sharing sources with empty arrays so the first observer gets a
        // list at once. The accountless source stays unset until its first response.
        passcodesLiveData.setValue(passcodes);
        sharingLiveData.setValue(sharingList);
        pendingCount.setValue(pendingRequests);
    }

    /**
     * Combines the three lists. Passcodes are tagged with has_passcode "true". Accountless records
     * for this device that have not expired either flag a matching passcode with QR data or become
     * new passcode-like entries tagged has_passcode "false".
     */
    public static JSONObject buildAccessList(String deviceid, JSONArray passcodes, JSONArray sharing_list, JSONArray accountless_sharing) {
        JSONObject jobj_new_access_list = new JSONObject();
        ArrayList<JSONObject> new_passcode_arr = new ArrayList<>();
        for (int i = 0; i < passcodes.length(); i++) {
            try {
                JSONObject jobj = passcodes.getJSONObject(i);
                // getJSONObject hands back the object held inside the array, so this tag is also
                // written into the caller's passcodes array.
                jobj.put("has_passcode", "true");
                new_passcode_arr.add(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayList<JSONObject> new_sharing_arr = new ArrayList<>();
        for (int i = 0; i < sharing_list.length(); i++) {
            try {
                JSONObject jobj = sharing_list.getJSONObject(i);
                new_sharing_arr.add(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashSet<Integer> remove_index = new HashSet<>();
        HashMap<Integer, String> remove_valid = new HashMap<>();
        // valid is the matched device's "valid" (default "0"); each kept entry's own value is
        // recorded in remove_valid for the later loop.
        String valid = "0";
        // A record is kept only if its device_list contains deviceid and its end_time has not
        // passed.
        for (int i = 0; i < accountless_sharing.length(); i++) {
            try {
                JSONObject jobj = accountless_sharing.getJSONObject(i);
                JSONArray device_list = jobj.optJSONArray("device_list");

                boolean in_this_device_list = false;
                // When several device entries match, the last one's "valid" is the one kept.
                for (int j = 0; j < device_list.length(); j++) {
                    // deviceid must parse as an integer; otherwise NumberFormatException skips the
                    // record, as a JSONException does.
                    if (device_list.getJSONObject(j).getInt("id") == Integer.parseInt(deviceid)) {
                        in_this_device_list = true;
                        valid = device_list.getJSONObject(j).optString("valid", "0");
                    }
                }
                if( in_this_device_list == false )
                    continue;

                // filter out expired guest account
                long start_timestamp = Long.parseLong(jobj.optString("start_time", "0"));
                long end_timestamp = Long.parseLong(jobj.optString("end_time", "0"));
                long now_timestamp = Utility.GetCurrentTimestamp();
                // A missing end_time defaults to "0", so any current timestamp exceeds it and the
                // record is dropped.
                if( now_timestamp > end_timestamp) in_this_device_list = false;
                if(in_this_device_list==false)
                    continue;

                String sharing_passcode = jobj.optString("sharing_passcode");
                String sharing_name = jobj.optString("sharing_name");

                //search in new_passcode_arr to find corresponding passcode, and set QRCode flag
                boolean has_progress = false;
                // A passcode matches when alias, code and schedule all agree; only the first match
                // is used.
                for (int j = 0; j < new_passcode_arr.size(); j++) {
                    JSONObject function = new_passcode_arr.get(j);
                    //match by passcode, alias and shedule
                    String alias = function.optString("alias");
                    String code =function.optString("code");
                    if( alias.equals(sharing_name) && code.equals(sharing_passcode)
                            && PasscodeUtil.hasSameSchedule(function, start_timestamp, end_timestamp)
                            ) {
                        Timber.d("accountless sharing + passcode: %s", jobj.toString());

                        // The QR flag, valid and sharing_uid are copied only when valid is "1". A
                        // matched record is still consumed, so it never becomes a separate entry.
                        if (valid.equals("1")) {
                            new_passcode_arr.get(j).put("has_qrcode", "1");
                            new_passcode_arr.get(j).put("valid", valid);
                            new_passcode_arr.get(j).put("sharing_uid", jobj.optString("sharing_uid", ""));
                        }

                        has_progress = true;
                        break;
                    }
                }

                // if not found, keep the sharing record to add it as a new entry
                if( has_progress == false) {
                    // Unmatched records are remembered by index along with their valid value, for
                    // the loop that builds new entries.
                    remove_index.add(i);
                    remove_valid.put(i, valid);
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        //Accountless sharing records without a corresponding passcode are added as new entries with QRCode.
        //Those with a corresponding passcode were already flagged on that passcode above.
        for (Integer remove_i : remove_index){
            try {
                // The new entries are appended in HashSet iteration order, which does not follow
                // the input order.
                JSONObject jobj = accountless_sharing.getJSONObject(remove_i);
                Timber.d("accountless sharing: %s", jobj.toString());
                JSONObject new_passcode_obj = new JSONObject();
                new_passcode_obj.put("code", jobj.optString("sharing_passcode"));
                new_passcode_obj.put("alias", jobj.optString("sharing_name"));
                new_passcode_obj.put("onetime", jobj.optString("onetime", "").equals("true"));
                new_passcode_obj.put("recurring", jobj.optString("recurring", ""));
                // The schedule is derived by PasscodeUtil from the sharing record, so these
                // entries can go through the same cell rendering as real passcodes.
                new_passcode_obj.put("schedule", PasscodeUtil.getScheduleFromAccountlessSharing(jobj));
                new_passcode_obj.put("has_qrcode", "1");
                new_passcode_obj.put("valid", remove_valid.get(remove_i));
                new_passcode_obj.put("sharing_uid", jobj.optString("sharing_uid", ""));
                new_passcode_obj.put("has_passcode", "false");
                new_passcode_obj.put("email_address", jobj.optString("email_address", ""));
                new_passcode_obj.put("status", jobj.optString("status"));
                new_passcode_arr.add(new_passcode_obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // Lists that failed to parse item by item have already dropped those items; the two
            // keys are always written unless put itself fails.
            jobj_new_access_list.put("passcode", new_passcode_arr);
            jobj_new_access_list.put("share", new_sharing_arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj_new_access_list;
    }

    /**
     * Used by isUpdating: for example 2 outstanding requests give true, and 0 gives false.
     */
    public static Boolean isPositive(Integer num) {
        return num > 0;
    }

    /**
     * The argument is ignored; the rebuild reads the fields, so all three lists are merged each
     * time.
     */
    private void onPasscodesChanged(String deviceid, JSONArray new_passcodes) {
        accessList.setValue(buildAccessList(deviceid, passcodes, sharingList, accountlessSharing));
    }

    private void onSharingChanged(String deviceid, JSONArray new_sharing_list) {
        accessList.setValue(buildAccessList(deviceid, passcodes, sharingList, accountlessSharing));
    }

    private void onAccountlessChanged(String deviceid, JSONArray new_accountless_sharing) {
        accessList.setValue(buildAccessList(deviceid, passcodes, sharingList, accountlessSharing));
    }

    private void onAccountlessResponse(String response) {
        try {
            // The field is replaced before setValue so the rebuild triggered by setValue sees the
            // new array. On a parse error the old array stays and no rebuild happens.
            accountlessSharing = new JSONArray(response);
            accountlessLiveData.setValue(accountlessSharing);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Decremented whether parsing succeeded or not, so the count returns to zero once every
        // reply has arrived.
        pendingRequests--;
        pendingCount.setValue(pendingRequests);
    }

    private void onAccountlessError(VolleyError error) {
        pendingRequests--;
        pendingCount.setValue(pendingRequests);
        error.printStackTrace();
    }

    private void onPasscodeResponse(String response) {
        try {
            passcodes = new JSONArray(response);
            passcodesLiveData.setValue(passcodes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pendingRequests--;
        pendingCount.setValue(pendingRequests);
    }

    private void onPasscodeError(VolleyError error) {
        pendingRequests--;
        pendingCount.setValue(pendingRequests);
        try {
            // A 400 reply publishes an empty array to trigger a rebuild. An error with no
            // networkResponse, such as a timeout, throws here and is only logged by the catch.
            if( error.networkResponse.statusCode == 400) {
                passcodesLiveData.setValue(new JSONArray());
            }
        } catch (Exception e) {
            error.printStackTrace();
            e.printStackTrace();
        }
    }
    private void onSharingResponse(String response) {
        try {
            JSONObject jobj = new JSONObject(response);
            // A response without "list" is treated as an empty list.
            sharingList = jobj.optJSONArray("list");
            if (sharingList == null) sharingList = new JSONArray();
            sharingLiveData.setValue(sharingList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pendingRequests--;
        pendingCount.setValue(pendingRequests);
    }
    private void onSharingError(VolleyError error) {
        pendingRequests--;
        pendingCount.setValue(pendingRequests);
        error.printStackTrace();
    }

    public LiveData<JSONObject> getAccessList() { // wrapper
        return accessList;
    }

    public LiveData<Boolean> isUpdating() {
        // For example, calling the three update methods gives counts 1, 2, 3, which read as true;
        // after three callbacks the count is 0 and reads as false.
        return Transformations.map(pendingCount, num -> {return isPositive(num);});
    }

    public void updateAccountlessList() {
        pendingRequests++;
        pendingCount.setValue(pendingRequests);
        StringRequest sharingRequest = new StringRequest(GalmevelAPI.get_restful_api_url("sharing"), response -> {onAccountlessResponse(response);}, error -> {onAccountlessError(error);});
        // Volley waits 7000 ms with 0 retries, and the backoff multiplier of 1.0 has no effect
        // without retries.
        sharingRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, 1.0f));
        GalmevelApp.getInstance().getRequestQueue().add(sharingRequest);
    }

    public void updatePasscodeList() {
        pendingRequests++;
        pendingCount.setValue(pendingRequests);
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "all_wo_removed");
        // The device id is placed in the path and a "type" query parameter is added; the response
        // body is parsed as a bare JSON array.
        StringRequest passcodeRequest = new StringRequest(GalmevelAPI.get_restful_api_url("devices/" + deviceId + "/passcode", params), response -> { onPasscodeResponse(response);}, error -> {onPasscodeError(error);});
        passcodeRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, 1.0f));
        GalmevelApp.getInstance().getRequestQueue().add(passcodeRequest);
    }

    public void updateSharingList() {
        pendingRequests++;
        pendingCount.setValue(pendingRequests);
        StringRequest sharingRequest = new StringRequest(GalmevelAPI.get_restful_api_url("devices/" + deviceId + "/share2"), response -> {onSharingResponse(response);}, error -> {onSharingError(error);});
        sharingRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, 1.0f));
        GalmevelApp.getInstance().getRequestQueue().add(sharingRequest);
    }
}
