/*
 * Keeps rule state for the app in a process-wide singleton and sends rule updates to the server.
 * getRulesData exposes rules_data as read-only LiveData. updateRule posts one rule through the
 * shared Volley queue and passes the server's reply string to the caller's listener.
 */
package tw.com.galmevel.view.storage;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import timber.log.Timber;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;
import tw.com.galmevel.view.UserData;

public class RuleDataSource {

    public static RuleDataSource instance = null;
    /**
     * Exposed to observers only as read-only LiveData through getRulesData.
     */
    public MutableLiveData<JSONArray> rules_data = new MutableLiveData<>();

    public final OkHttpClient httpClient;
    public Retrofit retrofit = null;

    /**
     * Class-level synchronized creation, so this path creates at most one instance.
     */
    public static synchronized RuleDataSource getInstance() {
        if (instance == null) {
            synchronized(RuleDataSource.class) {
                if (instance == null) {
                    instance = new RuleDataSource();
                }
            }
        }

        return instance;
    }

    public RuleDataSource() {
        httpClient = new OkHttpClient.Builder()
                .readTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .build();

        String resUrl = GalmevelAPI.get_restful_api_url("");

        retrofit = new Retrofit.Builder()
                .baseUrl(resUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(httpClient)
                .build();
    }

    public LiveData<JSONArray> getRulesData() {
        return rules_data;
    }

    public void addRule() {
    }

    public void deleteRule() {
    }

    /**
     * Posts the rule as a form field; errors are only printed, so the listener runs only when a
     * response arrives.
     */
    public void updateRule(JSONObject rule, Response.Listener<String> listener) {
        String resUrl = GalmevelAPI.get_restful_api_url("rules");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, resUrl,
                listener, Throwable::printStackTrace) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                JSONObject dataObj = new JSONObject();
                try {
                    dataObj.put("api_key", UserData.get_api_key());
                    // optJSONObject gives null for a missing or non-object value, and org.json's
                    // put with null drops the key, so such a rule is sent without trigger or
                    // action.
                    dataObj.put("trigger", rule.optJSONObject("trigger"));
                    dataObj.put("action", rule.optJSONObject("action"));
                    // notification and status are always sent as "1"; name falls back to the empty
                    // string when absent.
                    dataObj.put("notification", "1");
                    dataObj.put("status", "1");
                    dataObj.put("name", rule.optString("name"));

                    JSONArray params_arr = new JSONArray();
                    params_arr.put(dataObj);
                    Timber.d("params: %s", dataObj.toString());
                    // The single rule object is wrapped in an array and sent as text: a rule named
                    // "Door" gives params=[{"api_key":...,"name":"Door",...}]. If a put throws,
                    // this line is skipped and the body has no params field.
                    params.put("params", params_arr.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return params;
            }
        };

        GalmevelApp.getInstance().getRequestQueue().add(stringRequest);
    }
}
