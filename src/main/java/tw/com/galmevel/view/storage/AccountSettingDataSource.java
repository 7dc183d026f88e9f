/*
 * Stores the per-group switches as one JSON string in the shared preferences and streams them per
 * group with RxJava. setEnable is the single write path: it rewrites the stored JSON and pushes
 * the value to that group's emitter. Both local changes and server answers go through it.
 * Subscribing to a group's Observable registers its emitter and replays the stored value. The
 * instance lock guards the two maps and the preferences string, whose key depends on the current
 * user id.
 */
package tw.com.galmevel.view.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;
import tw.com.galmevel.view.UserData;

/**
 * Account settings kept on the server (GET/POST user/settings). Only the per-group rule-suggestion
 * switch is used: settings.rule_suggestion = {group_id: "1"|"0"}; a group not listed counts as on.
 * The switches are also kept in the preferences (GALMEVEL_VIEW, "{user_id}_rule_suggestion"), so
 * getRuleSuggestionEnable answers at once.
 */
public class AccountSettingDataSource {

    public static AccountSettingDataSource instance = null;

    public SharedPreferences preferences;

    /**
     * Holds one Observable per group, created on first request and handed to every caller. Each
     * new subscription runs registerEmitter again.
     */
    public HashMap<String, Observable<Boolean>> enableObservables = new HashMap<>();

    /**
     * Only the most recent subscriber's emitter is kept per group.
     */
    public HashMap<String, ObservableEmitter<Boolean>> enableEmitters = new HashMap<>();

    /**
     * The application context is stored, so the singleton does not keep a reference to the
     * caller's activity context.
     */
    public static synchronized AccountSettingDataSource getInstance(Context context) {
        if (instance == null) {
            synchronized(AccountSettingDataSource.class) {
                if (instance == null) {
                    instance = new AccountSettingDataSource(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    public AccountSettingDataSource(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        preferences = context.getSharedPreferences("GALMEVEL_VIEW", 0);
    }

    private String getPrefsKey() {
        // The user id is read on every access, so after a user change the next read uses that
        // user's list.
        return UserData.get_user_id() + "_rule_suggestion";
    }

    private synchronized JSONObject getEnableList() {
        try {
            // A missing key reads as "{}". Unparsable stored text also falls back to an empty
            // object, and then every group reads as on.
            return new JSONObject(preferences.getString(getPrefsKey(), "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private synchronized void setEnable(String group_id, boolean enabled) {
        JSONObject list = getEnableList();
        try {
            // Values are stored as the strings "1" and "0", the same form refreshSettings reads
            // from the server.
            list.put(group_id, enabled ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply writes to disk later, but the in-memory preferences hold the new string at once. A
        // getRuleSuggestionEnable call made right after therefore already sees it.
        preferences.edit().putString(getPrefsKey(), list.toString()).apply();

        // Only a group that has been subscribed gets the push; other groups are just stored.
        if (enableEmitters.containsKey(group_id)) {
            enableEmitters.get(group_id).onNext(enabled);
        }
    }

    /**
     * A new subscriber first gets the switch as stored here.
     */
    private synchronized void registerEmitter(String group_id, ObservableEmitter<Boolean> emitter) {
        enableEmitters.put(group_id, emitter);
        emitter.onNext(getRuleSuggestionEnable(group_id));
    }

    public boolean getRuleSuggestionEnable(String group_id) {
        // The default "1" makes an absent group read as on. Only the exact string "0" means off,
        // so a stored "false" reads as on.
        return !getEnableList().optString(group_id, "1").equals("0");
    }

    /**
     * Emits the stored switch of the group, then the server's, then every change made through
     * updateRuleSuggestionEnableList.
     */
    public synchronized Observable<Boolean> getRuleSuggestionEnableData(String group_id) {
        if (!enableObservables.containsKey(group_id)) {
            enableObservables.put(group_id, Observable.create(emitter -> registerEmitter(group_id, emitter)));
        }
        // Every call queues a GET, even when the group's Observable already exists.
        refreshSettings();
        return enableObservables.get(group_id);
    }

    public void updateRuleSuggestionEnableList(String group_id, boolean enabled) {
        // The value is stored and emitted before the POST is queued, so the UI changes at once. A
        // failed POST is only printed and leaves the stored value in place.
        setEnable(group_id, enabled);

        String resUrl = GalmevelAPI.get_restful_api_url("user/settings");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, resUrl,
                response -> { }, Throwable::printStackTrace) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("group_id", group_id);
                params.put("rule_suggestion", enabled ? "1" : "0");
                return params;
            }
        };
        // Sets a 15000 ms timeout, zero retries and a backoff multiplier of 1.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        GalmevelApp.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Stores every group switch the server lists.
     */
    private void refreshSettings() {
        String resUrl = GalmevelAPI.get_restful_api_url("user/settings");
        StringRequest stringRequest = new StringRequest(Request.Method.GET, resUrl,
                (String response) -> {
                    try {
                        JSONObject list = new JSONObject(response).optJSONObject("rule_suggestion");
                        // A response without a rule_suggestion object changes nothing, and groups
                        // the server leaves out keep their stored value.
                        if (list == null) return;
                        for (Iterator<String> keys = list.keys(); keys.hasNext(); ) {
                            String group_id = keys.next();
                            // Each listed group goes through setEnable, so that group's subscriber
                            // receives the server's value.
                            setEnable(group_id, !list.optString(group_id, "1").equals("0"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, Throwable::printStackTrace);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        GalmevelApp.getInstance().getRequestQueue().add(stringRequest);
    }
}
