package tw.com.galmevel.view.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit calls of the REST API that answer plain text (scalars converter). The full URL is passed
 * per call, so the base URL of the Retrofit instance is only a placeholder root.
 */
public interface GalmevelAPIInterface {

    // GET groups; version "v2" adds the "-1" (my devices) and "-999" (deleted devices) groups.
    @GET
    Call<String> getGroupData(@Url String url, @Query("api_key") String apiKey, @Query("version") String version);
}
