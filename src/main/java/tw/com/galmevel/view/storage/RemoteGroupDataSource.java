/*
 * Loads the account's groups over Retrofit and pushes each result into one shared Observable.
 * getGroupInfo returns that Observable, and subscribing to it stores the emitter. Each
 * refreshGroupInfo call sends one request, whose parsed array goes to whichever emitter was stored
 * last. Results that arrive before anyone subscribed are dropped.
 */
package tw.com.galmevel.view.storage;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import timber.log.Timber;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.UserData;
import tw.com.galmevel.view.api.GalmevelAPIInterface;

public class RemoteGroupDataSource implements GroupDataSource {
    /**
     * Created once in the constructor and returned by every getGroupInfo call.
     */
    public Observable<JSONArray> groupObservable;
    public ObservableEmitter<JSONArray> groupEmitter;

    public final OkHttpClient httpClient;
    public Retrofit retrofit = null;

    public RemoteGroupDataSource() {
        groupObservable = Observable.create(new ObservableOnSubscribe<JSONArray>() {
            @Override
            public void subscribe(ObservableEmitter<JSONArray> emitter) {
                // A later subscription replaces this emitter, so only the newest subscriber
                // receives groups.
                groupEmitter = emitter;
            }
        });

        // 120 s read and connect timeouts, set on this client only.
        httpClient = new OkHttpClient.Builder()
                .readTimeout(120, TimeUnit.SECONDS)
                .connectTimeout(120, TimeUnit.SECONDS)
                .build();

        String resUrl = GalmevelAPI.get_restful_api_url("");

        // The scalars converter makes the response body a raw String, which onResponse parses by
        // hand.
        retrofit = new Retrofit.Builder()
                .baseUrl(resUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(httpClient)
                .build();

    }

    @Override
    public Observable<JSONArray> getGroupInfo() {
        return groupObservable;
    }

    @Override
    public void refreshGroupInfo() {
        GalmevelAPIInterface requestInterface = retrofit.create(GalmevelAPIInterface.class);

        // The absolute groups URL, the API key and "v2" are passed on each call; the interface is
        // rebuilt from retrofit on every refresh.
        Call<String> deviceData = requestInterface.getGroupData(GalmevelAPI.get_restful_api_url("groups"), UserData.get_api_key(), "v2");

        deviceData.enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Timber.e("Get api/v2/devices fail...");

                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    JSONArray ret = new JSONArray(response.body());
                    Timber.d("update_group get data from API");

                    if (groupEmitter != null) {
                        groupEmitter.onNext(ret);
                    }
                } catch (Exception e) {
                    // A missing or non-array body throws and is routed to onFailure, where it is
                    // only logged; subscribers get no emission.
                    onFailure(call, new Throwable(e));
                }
            }
        });
    }

    @Override
    public void refresh() {
    }
}
