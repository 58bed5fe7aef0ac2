/*
 * Declares the Retrofit endpoints for syncing user data: pull or push one data type, pull or push
 * all types at once, and read or replace preferences. All calls suspend and return the raw
 * Response.
 */
package com.milanix.musicplayer.data.remote.api

import com.milanix.musicplayer.data.remote.dto.SyncDataDto
import com.milanix.musicplayer.data.remote.dto.SyncPushAllRequest
import com.milanix.musicplayer.data.remote.dto.SyncPushRequest
import com.milanix.musicplayer.data.remote.dto.UserPreferenceDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface SyncApi {

    /**
     * A null version leaves the version parameter out, and pullAll likewise omits versions when it
     * is null.
     */
    @GET("api/sync/pull")
    suspend fun pull(
        @Query("type") type: String,
        @Query("version") version: Int? = null
    ): Response<SyncDataDto>

    @POST("api/sync/push")
    suspend fun push(@Body body: SyncPushRequest): Response<SyncDataDto>

    @GET("api/sync/pull-all")
    suspend fun pullAll(@Query("versions") versions: String? = null): Response<List<SyncDataDto>>

    @POST("api/sync/push-all")
    suspend fun pushAll(@Body body: SyncPushAllRequest): Response<List<SyncDataDto>>

    @GET("api/sync/preferences")
    suspend fun getPreferences(): Response<UserPreferenceDto>

    /**
     * Sends the whole preference object via PUT and returns the stored result.
     */
    @PUT("api/sync/preferences")
    suspend fun updatePreferences(@Body body: UserPreferenceDto): Response<UserPreferenceDto>
}
