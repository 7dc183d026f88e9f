package tw.com.galmevel.view.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit calls for the upcoming events (GET upcoming) that answer the JSON as plain text.
 */
public interface TimelineRequestInterface {

    // The page after the event whose uid is last_uid.
    @GET
    Call<String> getUpcomingEventByLength(@Url String url, @Query("api_key") String apiKey,
                                          @Query("last_uid") long lastUid, @Query("lang") String lang);

    // The events between s_time and e_time (epoch seconds).
    @GET
    Call<String> getUpcomingEventByTime(@Url String url, @Query("api_key") String apiKey,
                                        @Query("s_time") long startTime, @Query("e_time") long endTime,
                                        @Query("lang") String lang);
}
