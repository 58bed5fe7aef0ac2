/*
 * Declares the Retrofit endpoints for server-side download jobs: create one job or a batch, poll a
 * job's status by id, list jobs, fetch the finished file, and retry, cancel or delete a job. Calls
 * suspend and return the raw Response, so non-2xx statuses arrive as values rather than as
 * exceptions.
 */
package com.milanix.musicplayer.data.remote.api

import com.milanix.musicplayer.data.remote.dto.BatchDownloadRequest
import com.milanix.musicplayer.data.remote.dto.CreateDownloadRequest
import com.milanix.musicplayer.data.remote.dto.DownloadDto
import com.milanix.musicplayer.data.remote.dto.MessageResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface DownloadApi {

    @POST("api/download")
    suspend fun createDownload(@Body body: CreateDownloadRequest): Response<DownloadDto>

    @POST("api/download/batch")
    suspend fun batchDownload(@Body body: BatchDownloadRequest): Response<List<DownloadDto>>

    @GET("api/download/{id}/status")
    suspend fun getStatus(@Path("id") id: String): Response<DownloadDto>

    /**
     * A null status leaves the query parameter out, so the request carries no status filter.
     */
    @GET("api/download")
    suspend fun list(@Query("status") status: String? = null): Response<List<DownloadDto>>

    @GET("api/download/{id}/file")
    @Streaming
    suspend fun downloadFile(@Path("id") id: String): Response<ResponseBody>

    @POST("api/download/{id}/retry")
    suspend fun retry(@Path("id") id: String): Response<MessageResponse>

    @POST("api/download/{id}/cancel")
    suspend fun cancel(@Path("id") id: String): Response<MessageResponse>

    @DELETE("api/download/{id}")
    suspend fun delete(@Path("id") id: String): Response<MessageResponse>
}
