package com.milanix.musicplayer.di

import com.milanix.musicplayer.data.remote.ApiConfig
import com.milanix.musicplayer.data.remote.AuthInterceptor
import com.milanix.musicplayer.data.remote.api.AuthApi
import com.milanix.musicplayer.data.remote.api.MusicApi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * Plain client for plugins, downloads and playback, which talk to hosts other than the backend.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    /**
     * Backend client: sends the token and clears it on 401.
     */
    @Provides
    @Singleton
    @Named("backend")
    fun provideBackendClient(client: OkHttpClient, authInterceptor: AuthInterceptor): OkHttpClient =
        client.newBuilder()
            .addInterceptor(authInterceptor)
            .build()

    /**
     * The server address is read again on each call, so an address changed in the settings applies
     * to the next request.
     */
    @Provides
    @Singleton
    fun provideRetrofit(@Named("backend") client: OkHttpClient, apiConfig: ApiConfig): Retrofit =
        Retrofit.Builder()
            .baseUrl(runBlocking { apiConfig.getBaseUrl() }.trimEnd('/') + "/")
            .client(client.newBuilder().addInterceptor { chain ->
                val base = runBlocking { apiConfig.getBaseUrl() }.toHttpUrl()
                val url = chain.request().url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    @Provides
    @Singleton
    fun provideAuthApi(retrofit: Retrofit): AuthApi = retrofit.create(AuthApi::class.java)

    @Provides
    @Singleton
    fun provideMusicApi(retrofit: Retrofit): MusicApi = retrofit.create(MusicApi::class.java)
}
