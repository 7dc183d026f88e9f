/*
 * Declares a suspend Retrofit GET that returns device history records wrapped in a Sandwich
 * ApiResponse.
 */
package tw.com.galmevel.view.compose.api

import com.skydoves.sandwich.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url
import tw.com.galmevel.view.data.DeviceHistory

/**
 * The endpoint comes from the url argument, and the key and time range are sent as query
 * parameters.
 */
interface DevicesHistoryAPI {
    // Fetches the device history between start_time and end_time.
    @GET
    suspend fun getHistory(
        @Url url: String,
        @Query("api_key") api_key: String,
        @Query("start_time") start_time: Long,
        @Query("end_time") end_time: Long,
    ): ApiResponse<List<DeviceHistory>>
}
