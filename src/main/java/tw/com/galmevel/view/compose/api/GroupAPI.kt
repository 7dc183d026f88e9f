package tw.com.galmevel.view.compose.api

import com.skydoves.sandwich.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url
import tw.com.galmevel.view.data.Group

/**
 * The version is sent as a string query value; the result is a list wrapped in ApiResponse.
 */
interface GroupAPI {
    // Fetches the group list for the given api_key and version.
    @GET
    suspend fun getGroupData(
        @Url url: String,
        @Query("api_key") api_key: String,
        @Query("version") version: String,
    ): ApiResponse<List<Group>>
}
