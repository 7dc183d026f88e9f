package tw.com.galmevel.view.storage;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;

/**
 * Rule suggestions of a group (GET groups/{id}/suggestions: {group_id, suggestions[]}, each
 * suggestion with "created"). refreshSuggestions fetches them and pushes them to the subscriber of
 * that group.
 */
public class RuleSuggestionDataSource {

    public static RuleSuggestionDataSource instance = null;

    /**
     * One Observable per group id, reused, so repeated getSuggestions calls share the emitter slot.
     */
    public HashMap<String, Observable<JSONObject>> suggestionObservables = new HashMap<>();

    /**
     * Only the most recent subscriber's emitter is kept per group.
     */
    public HashMap<String, ObservableEmitter<JSONObject>> suggestionEmitters = new HashMap<>();

    /**
     * The last reply per group, kept for subscribers that arrive later. Nothing here removes an
     * entry.
     */
    public HashMap<String, JSONObject> suggestionData = new HashMap<>();

    public static synchronized RuleSuggestionDataSource getInstance() {
        if (instance == null) {
            synchronized(RuleSuggestionDataSource.class) {
                if (instance == null) {
                    instance = new RuleSuggestionDataSource();
                }
            }
        }

        return instance;
    }

    /**
     * A new subscriber first gets the suggestions already fetched for the group, if any.
     */
    private synchronized void registerEmitter(String group_id, ObservableEmitter<JSONObject> emitter) {
        suggestionEmitters.put(group_id, emitter);
        if (suggestionData.containsKey(group_id)) {
            emitter.onNext(suggestionData.get(group_id));
        }
    }

    private synchronized void publishSuggestions(String group_id, JSONObject data) {
        // Stored before emitting. Both methods are synchronized, so a subscriber that registers
        // right after still gets the data from registerEmitter.
        suggestionData.put(group_id, data);
        if (suggestionEmitters.containsKey(group_id)) {
            // Only the latest subscriber of the group is told. With none, the data waits in
            // suggestionData.
            suggestionEmitters.get(group_id).onNext(data);
        }
    }

    public synchronized Observable<JSONObject> getSuggestions(String group_id) {
        if (!suggestionObservables.containsKey(group_id)) {
            // create runs registerEmitter for each subscription, so each new subscriber takes over
            // the group's emitter slot.
            suggestionObservables.put(group_id, Observable.create(emitter -> registerEmitter(group_id, emitter)));
        }
        // Nothing is fetched here. Data arrives only after refreshSuggestions.
        return suggestionObservables.get(group_id);
    }

    public void refreshSuggestions(String group_id) {
        String resUrl = GalmevelAPI.get_restful_api_url("groups/" + group_id + "/suggestions");

        StringRequest stringRequest = new StringRequest(Request.Method.GET, resUrl,
                (String response) -> {
                    try {
                        Timber.d("%s rule suggestions: %s", group_id, response);
                        // A reply that is not a JSON object is logged and dropped, and subscribers
                        // keep what they had.
                        publishSuggestions(group_id, new JSONObject(response));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, Throwable::printStackTrace);

        // 15 s timeout and no retry. A failure is only logged, so no error ever reaches a
        // subscriber.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));

        GalmevelApp.getInstance().getRequestQueue().add(stringRequest);
    }
}
