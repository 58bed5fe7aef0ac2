/*
 * Declares the Retrofit endpoints for managing plugins: list them, read one by id, install from a
 * request body or from a URL, uninstall, and toggle. Each call suspends and returns the raw
 * Response for the caller to check.
 */
package com.milanix.musicplayer.data.remote.api

import com.milanix.musicplayer.data.remote.dto.InstallPluginRequest
import com.milanix.musicplayer.data.remote.dto.InstallUrlRequest
import com.milanix.musicplayer.data.remote.dto.MessageResponse
import com.milanix.musicplayer.data.remote.dto.PluginDto
import com.milanix.musicplayer.data.remote.dto.TogglePluginRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface PluginApi {

    @GET("api/plugins")
    suspend fun list(): Response<List<PluginDto>>

    @GET("api/plugins/{id}")
    suspend fun getDetail(@Path("id") id: String): Response<PluginDto>

    @POST("api/plugins/install")
    suspend fun install(@Body body: InstallPluginRequest): Response<PluginDto>

    @POST("api/plugins/install-url")
    suspend fun installFromUrl(@Body body: InstallUrlRequest): Response<PluginDto>

    @DELETE("api/plugins/{id}")
    suspend fun uninstall(@Path("id") id: String): Response<MessageResponse>

    /**
     * Sends a TogglePluginRequest via PUT and answers with the plugin's PluginDto, unlike
     * uninstall, which only returns a message.
     */
    @PUT("api/plugins/{id}/toggle")
    suspend fun toggle(
        @Path("id") id: String,
        @Body body: TogglePluginRequest
    ): Response<PluginDto>
}
