/*
 * Builds one access list per device and pushes it to subscribers. The list merges the device's
 * passcodes with those account sharing entries that name the device. A caller gets a per-device
 * Observable from getPasscodeList, and subscribing stores that subscriber's emitter; until then
 * publishAccessList delivers nothing. updatePasscodeList and the two get...FromNetwork methods
 * fill passcodeData_s and sharingData_s through Volley GET requests, and each reply calls
 * publishAccessList. It emits an empty array until both caches hold data for the device, then
 * emits and caches the merged list.
 */
package tw.com.galmevel.view.storage;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;
import tw.com.galmevel.view.Utility;

public class PasscodeDataSource {

    /**
     * Set once by getInstance; the constructor is public too, so code that calls it directly gets
     * its own separate caches.
     */
    public static PasscodeDataSource instance = null;

    /**
     * One Observable per device, created on first request and handed back unchanged afterwards, so
     * every caller of getPasscodeList shares it.
     */
    public HashMap<String, Observable<JSONArray>> passcodeObservables = new HashMap<>();

    /**
     * Emitter of the most recent subscriber per device; each new subscription overwrites the
     * entry, so earlier subscribers of that device stop receiving lists.
     */
    public HashMap<String, ObservableEmitter<JSONArray>> passcodeEmitters = new HashMap<>();

    /**
     * Raw passcode arrays per device; an entry exists once a reply or a 400 arrived, and refresh()
     * clears them all.
     */
    public HashMap<String, JSONArray> passcodeData_s = new HashMap<>();

    /**
     * The same account-wide reply from the sharing endpoint, stored under each device id it was
     * requested for; filtering by device happens in publishAccessList.
     */
    public HashMap<String, JSONArray> sharingData_s = new HashMap<>();

    /**
     * Last merged list per device, written only when both caches were present; read by
     * getCachedAccessList.
     */
    public HashMap<String, JSONArray> accessLists = new HashMap<>();

    /**
     * Double-checked creation inside a method already synchronized on the class, so this path
     * creates at most one instance.
     */
    public static synchronized PasscodeDataSource getInstance() {
        if (instance == null) {
            synchronized(PasscodeDataSource.class) {
                if (instance == null) {
                    instance = new PasscodeDataSource();
                }
            }
        }

        return instance;
    }

    /**
     * On a JSON array reply, replaces the cached array and republishes; a reply that is not a JSON
     * array is only logged, leaving the old cache and emitting nothing.
     */
    private void refreshPasscodeData(String device_id) {
        String resUrl = GalmevelAPI.get_restful_api_url("devices/" + device_id + "/passcode");

        StringRequest stringRequest = new StringRequest(Request.Method.GET, resUrl,
                (String response) -> {
                    try {
                        Timber.d("%s get passcode api response from server: %s", device_id, response);
                        JSONArray data = new JSONArray(response);
                        passcodeData_s.put(device_id, data);

                        publishAccessList(device_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
            error.printStackTrace();

            // A 400 reply is cached as an empty list and published so the device counts as having
            // no passcodes; other failures leave the cache untouched and nothing is published.
            if (error.networkResponse != null) {
                if (error.networkResponse.statusCode == 400) {
                    passcodeData_s.put(device_id, new JSONArray());
                    publishAccessList(device_id);
                }
            }
        });

        // 15000 ms timeout, 0 retries, backoff multiplier 1: a slow request fails once instead of
        // being resent.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                1f));

        GalmevelApp.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Requests the account-wide sharing list; device_id only picks the cache slot and the publish
     * target. Volley's default retry policy applies, and errors are only printed.
     */
    private void refreshSharingData(String device_id) {
        String resUrl = GalmevelAPI.get_restful_api_url("sharing");

        StringRequest stringRequest = new StringRequest(Request.Method.GET, resUrl,
                (String response) -> {
                    try {
                        JSONArray data = new JSONArray(response);
                        sharingData_s.put(device_id, data);

                        publishAccessList(device_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, Throwable::printStackTrace);

        RequestQueue queue = GalmevelApp.getInstance().getRequestQueue();
        queue.add(stringRequest);
    }

    /**
     * Called by the Observable.create source on every subscription; this is the only path by which
     * emitters reach passcodeEmitters.
     */
    private void registerEmitter(String device_id, ObservableEmitter<JSONArray> emitter) {
        this.passcodeEmitters.put(device_id, emitter);
    }

    /**
     * Returns at once when no one has subscribed for the device. If either cache is still missing,
     * it emits an empty array without touching accessLists, so a subscriber can see an empty list
     * before the full one.
     */
    public final void publishAccessList(String device_id) {
        JSONArray accessLists = new JSONArray();

        if(!passcodeEmitters.containsKey(device_id)) {
            return;
        }

        JSONArray passcodeData = this.passcodeData_s.get(device_id);
        JSONArray sharingData = this.sharingData_s.get(device_id);

        if (passcodeData != null && sharingData != null) {
            Timber.d("%s passcode_data: %s", device_id, passcodeData.toString());
            // Add passcode data first
            for (int ind = 0; ind < passcodeData.length(); ind ++) {
                try {
                    // Passcode entries are copied unchanged; a non-object element throws, is
                    // logged and is skipped, and the rest are kept.
                    accessLists.put(passcodeData.getJSONObject(ind));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Timber.d("%s sharing_data: %s", device_id, sharingData.toString());

            // Add sharing data second
            for (int ind = 0; ind < sharingData.length(); ind ++) {
                try {
                    // Each sharing entry is reshaped into the passcode format: sharing_name
                    // becomes alias, sharing_passcode becomes code, and sharing_uid is kept.
                    JSONObject sharingObj = sharingData.getJSONObject(ind);

                    JSONObject dummy = new JSONObject();

                    dummy.put("alias", sharingObj.optString("sharing_name"));
                    dummy.put("code", sharingObj.optString("sharing_passcode"));
                    dummy.put("sharing_uid", sharingObj.optString("sharing_uid"));

                    // Missing times default to 0 and 4102416000, so an entry without them is
                    // always in range; a non-numeric value throws NumberFormatException and the
                    // whole entry is dropped.
                    long start_time = Long.parseLong(sharingObj.optString("start_time", "0"));
                    long end_time = Long.parseLong(sharingObj.optString("end_time", "4102416000"));

                    // Check if now is in the range
                    boolean inRange = false;

                    // Both bounds are inclusive: with start 100 and end 200, a timestamp of 200
                    // gives success and 201 gives not_yet, so entries whose window has ended are
                    // also labelled not_yet.
                    if(Utility.GetCurrentTimestamp() >= start_time && Utility.GetCurrentTimestamp() <= end_time) {
                        inRange = true;
                    }

                    dummy.put("status", inRange ? "success" : "not_yet");

                    // schedule is written only when both bounds differ from their defaults: start
                    // 100 and end 200 give "100-200", while an entry with only an end time gets no
                    // schedule.
                    if(start_time != 0 && end_time != 4102416000L) {
                        dummy.put("schedule", String.format("%d-%d", start_time, end_time));
                    }

                    JSONArray device_list = sharingObj.optJSONArray("device_list");
                    boolean isValid = false;
                    if(device_list != null) {
                        for(int i = 0; i < device_list.length(); i++) {
                            // Matching uses the decimal text of the numeric id: id 42 matches
                            // device_id "42" but not "042", and a missing id reads as 0.
                            if(("" + device_list.optJSONObject(i).optInt("id")).equals(device_id)) {
                                isValid = true;
                                break;
                            }
                        }
                    }

                    Timber.d("device_id: %s dummy: %s, is_valid: %s", device_id, dummy.toString(), isValid ? "valid" : "not_valid");

                    // Entries that do not list this device, or that have no device_list, are left
                    // out of the merged list.
                    if(isValid) {
                        accessLists.put(dummy);
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            Timber.d("%s access data: %s", device_id, accessLists.toString());

            this.accessLists.put(device_id, accessLists);
            this.passcodeEmitters.get(device_id).onNext(accessLists);
        } else {
            this.passcodeEmitters.get(device_id).onNext(accessLists);
        }
    }

    public PasscodeDataSource() {
    }

    /**
     * Starts both fetches, and each reply publishes on its own, so a subscriber can get an empty
     * list first and then the merged one; true forces both requests even when data is cached.
     */
    public void updatePasscodeList(String device_id, boolean get_sys_category) {
        getPasscodeDataFromNetwork(device_id, get_sys_category);
        getSharingDataFromNetwork(device_id, get_sys_category);
    }

    /**
     * With get_sys false and data cached, the merged access list is published from the cache and
     * no request is made.
     */
    public final void getPasscodeDataFromNetwork(String device_id, boolean get_sys) {
        // In the other case (nothing cached, or get_sys true) a request is made, and publishing
        // waits for its reply.
        if (this.passcodeData_s.containsKey(device_id) && !get_sys) {
            if(passcodeEmitters.containsKey(device_id)) {
                publishAccessList(device_id);
            }
        } else {
            refreshPasscodeData(device_id);
        }
    }

    public final void getSharingDataFromNetwork(String device_id, boolean get_sys) {
        // Unlike the passcode path, a cached sharing list is not republished here; it reaches
        // subscribers only when a passcode publish runs.
        if (!this.sharingData_s.containsKey(device_id) || get_sys) {
            refreshSharingData(device_id);
        }
    }

    /**
     * Returns a new empty array when no merged list has been stored, so a missing key never yields
     * null.
     */
    public JSONArray getCachedAccessList(String device_id) {
        if(accessLists.containsKey(device_id)) {
            return accessLists.get(device_id);
        } else {
            return new JSONArray();
        }
    }

    /**
     * The emitter is registered only when someone subscribes, not here, so a publish before the
     * first subscription is dropped.
     */
    public Observable<JSONArray> getPasscodeList(String device_id) {
        if(passcodeObservables.containsKey(device_id)) {
            return passcodeObservables.get(device_id);
        } else {
            Observable<JSONArray> passcodeObservable = Observable.create(emitter -> registerEmitter(device_id, emitter));
            passcodeObservables.put(device_id, passcodeObservable);
            return passcodeObservable;
        }
    }

    /**
     * Clears only the passcodes. Sharing data, merged lists and emitters stay, so the next
     * getPasscodeDataFromNetwork refetches passcodes but reuses sharing data.
     */
    public void refresh() {
        passcodeData_s.clear();
    }

    /**
     * Only non-empty ids become query parameters. With an empty sharing_id the reply is decoded as
     * a Bitmap at full size; otherwise it is a String. The untyped listener must therefore accept
     * the type that matches the ids passed.
     */
    public void sharePasscode(String device_id, String code_id, String sharing_id, Response.Listener listener) {
        HashMap<String, String> params = new HashMap<>();

        String resUrl = "";

        if (!code_id.isEmpty()) {
            params.put("code_id", code_id);
        }

        if (!sharing_id.isEmpty()) {
            params.put("sharing_id", sharing_id);
        }

        resUrl = GalmevelAPI.get_restful_api_url("devices/" + device_id + "/shareImage", params);

        Request request;
        if (sharing_id.isEmpty()) {
            request = new ImageRequest(resUrl, listener, 0, 0, ImageView.ScaleType.FIT_START, Bitmap.Config.ARGB_8888, Throwable::printStackTrace);
            // Same single-attempt 15 s policy as the passcode fetch; the string branch keeps
            // Volley's default policy.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    15000,
                    0,
                    1f));
        } else {
            request = new StringRequest(Request.Method.GET, resUrl, listener, Throwable::printStackTrace);
        }

        RequestQueue queue = GalmevelApp.getInstance().getRequestQueue();
        queue.add(request);
    }
}
