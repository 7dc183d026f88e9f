/*
 * Fetches upcoming events over Retrofit and delivers them through two long-lived Observables, one
 * for arrays and one for objects. Each query method starts an asynchronous request and returns its
 * Observable at once. The reply is pushed later through the emitter captured when the caller
 * subscribed, so callers must subscribe before the reply arrives. Failed or unparsable replies
 * become an empty array or empty object; with an empty API key no request is made.
 */
package tw.com.galmevel.view.storage;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import timber.log.Timber;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.UserData;
import tw.com.galmevel.view.api.TimelineRequestInterface;

public class RemoteUpcomingDataSource implements UpcomingDataSource {

    public final OkHttpClient httpClient;
    public Retrofit retrofit;

    public Observable<JSONObject> objectObservable;
    public ObservableEmitter<JSONObject> objectEmitter;

    /**
     * Used as an Observable.create source: each subscription stores its emitter, replacing the
     * previous one.
     */
    private void setObjectEmitter(ObservableEmitter<JSONObject> objectEmitter) {
        this.objectEmitter = objectEmitter;
    }

    public Observable<JSONArray> arrayObservable;
    public ObservableEmitter<JSONArray> arrayEmitter;

    private void setArrayEmitter(ObservableEmitter<JSONArray> arrayEmitter) {
        this.arrayEmitter = arrayEmitter;
    }

    public RemoteUpcomingDataSource() {
        // 60 s read and connect timeouts for this client.
        httpClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();

        String resUrl = GalmevelAPI.get_restful_api_url("");

        retrofit = new Retrofit.Builder()
                .baseUrl(resUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(httpClient)
                .build();

        // Both streams are created once and shared by all calls, so results of successive queries
        // arrive on the same Observable.
        objectObservable = Observable.create(this::setObjectEmitter);
        arrayObservable = Observable.create(this::setArrayEmitter);
    }

    @Override
    public Observable<JSONArray> getDataByLength(long last_uid, boolean starred) {
        // Sends last_uid with the API key and current language to the upcoming endpoint; only the
        // array under the reply's data key is emitted.
        TimelineRequestInterface requestInterface = retrofit.create(TimelineRequestInterface.class);

        if (!UserData.get_api_key().isEmpty()) {
            Call<String> deviceData = requestInterface.getUpcomingEventByLength(GalmevelAPI.get_restful_api_url("upcoming"), UserData.get_api_key(), last_uid, UserData.get_language());

            deviceData.enqueue(new Callback<String>() {
                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    t.printStackTrace();
                    // Network errors and parse failures both emit an empty array, so subscribers
                    // see an empty result rather than an error.
                    arrayEmitter.onNext(new JSONArray());
                }

                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    try {
                        JSONObject res = new JSONObject(response.body());
                        // A reply without a data array throws here and falls through to onFailure,
                        // which emits the same empty array.
                        JSONArray ret = res.getJSONArray("data");

                        arrayEmitter.onNext(ret);
                    } catch (Exception e) {
                        onFailure(call, new Throwable(e));
                    }
                }
            });
        } else {
            Timber.e("NULL API KEY!!!");
        }

        return arrayObservable;
    }

    @Override
    public Observable<JSONObject> getUpcomingInfoByTime(long s_time, long e_time) {

        // The time bounds are sent as given, and the whole reply object is emitted, not just its
        // data array.
        TimelineRequestInterface requestInterface = retrofit.create(TimelineRequestInterface.class);

        if (!UserData.get_api_key().isEmpty()) {
            Call<String> deviceData = requestInterface.getUpcomingEventByTime(GalmevelAPI.get_restful_api_url("upcoming"), UserData.get_api_key(), s_time, e_time, UserData.get_language());

            deviceData.enqueue(new Callback<String>() {
                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // Failures of the time query emit an empty object on objectEmitter, so
                    // subscribers to the returned object stream see "no events" instead of an error.
                    t.printStackTrace();

                    objectEmitter.onNext(new JSONObject());
                }

                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    try {
                        JSONObject res = new JSONObject(response.body());

                        objectEmitter.onNext(res);
                    } catch (Exception e) {
                        onFailure(call, new Throwable(e));
                    }
                }
            });
        } else {
            Timber.e("NULL API KEY!!!");
        }

        // Returned even when no request was made, so the caller may wait on a stream that this
        // call never feeds.
        return objectObservable;
    }
}
