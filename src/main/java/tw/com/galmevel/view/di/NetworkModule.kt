/*
 * Supplies app-wide networking singletons through Hilt: one OkHttpClient, one Retrofit built on
 * that client, and three API interfaces created from that Retrofit. Hilt resolves this chain by
 * parameter types, so every API shares the client's timeouts, Moshi JSON conversion and sandwich's
 * ApiResponse wrapping.
 */
package tw.com.galmevel.view.di

import com.skydoves.sandwich.adapters.ApiResponseCallAdapterFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import tw.com.galmevel.view.GalmevelAPI
import tw.com.galmevel.view.compose.api.AliasAPI
import tw.com.galmevel.view.compose.api.DevicesHistoryAPI
import tw.com.galmevel.view.compose.api.GroupAPI

@Module
@InstallIn(SingletonComponent::class)
class NetworkModule {

    /**
     * Connecting and reading each wait up to 120 seconds before the call fails with a timeout.
     */
    @Singleton
    @Provides
    fun provideOkHttpClient() = OkHttpClient.Builder()
        .readTimeout(120, TimeUnit.SECONDS)
        .connectTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * The sandwich call adapter lets service methods return ApiResponse values, which report HTTP
     * and network errors as results instead of exceptions.
     */
    @Singleton
    @Provides
    fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(GalmevelAPI.get_restful_api_url(""))
        .addConverterFactory(MoshiConverterFactory.create())
        .addCallAdapterFactory(ApiResponseCallAdapterFactory.create())
        .client(okHttpClient)
        .build()

    @Singleton
    @Provides
    fun provideGroupAPI(retrofit: Retrofit): GroupAPI = retrofit.create(GroupAPI::class.java)


    @Singleton
    @Provides
    fun provideAliasAPI(retrofit: Retrofit): AliasAPI = retrofit.create(AliasAPI::class.java)


    @Singleton
    @Provides
    fun provideDevicesHistoryAPI(retrofit: Retrofit): DevicesHistoryAPI = retrofit.create(DevicesHistoryAPI::class.java)

}
