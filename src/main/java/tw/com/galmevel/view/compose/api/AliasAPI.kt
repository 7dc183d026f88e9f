/*
 * Declares suspend Retrofit calls that POST form-encoded alias updates and return a Sandwich
 * ApiResponse wrapping an AliasResponse.
 */
package tw.com.galmevel.view.compose.api

import com.skydoves.sandwich.ApiResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

interface AliasAPI {
    @FormUrlEncoded
    @POST
    suspend fun updateFingerprintAlias(
        @Url url: String,
        @Field("api_key") apiKey: String,
        @Field("fingerprint") aliasInfo: String
    ): ApiResponse<AliasResponse>

    /**
     * Same request as updateFingerprintAlias, except that aliasInfo is sent in the keycard form
     * field.
     */
    @FormUrlEncoded
    @POST
    suspend fun updateKeycardAlias(
        @Url url: String,
        @Field("api_key") apiKey: String,
        @Field("keycard") aliasInfo: String
    ): ApiResponse<AliasResponse>
}
