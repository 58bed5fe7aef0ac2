/*
 * Declares the Retrofit endpoints for account registration, login, profile reading and editing,
 * and password change. Each is a suspend call that returns the raw Response, so callers check the
 * status and error body themselves instead of catching HTTP exceptions.
 */
package com.milanix.musicplayer.data.remote.api

import com.milanix.musicplayer.data.remote.dto.AuthResponse
import com.milanix.musicplayer.data.remote.dto.ChangePasswordRequest
import com.milanix.musicplayer.data.remote.dto.LoginRequest
import com.milanix.musicplayer.data.remote.dto.MessageResponse
import com.milanix.musicplayer.data.remote.dto.ProfileDto
import com.milanix.musicplayer.data.remote.dto.RegisterRequest
import com.milanix.musicplayer.data.remote.dto.UserDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

interface AuthApi {

    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): Response<AuthResponse>

    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<AuthResponse>

    @GET("api/auth/profile")
    suspend fun getProfile(): Response<ProfileDto>

    /**
     * The body is a free-form string map that is sent as given, and the result type differs from
     * the one getProfile returns.
     */
    @PUT("api/auth/profile")
    suspend fun updateProfile(@Body body: Map<String, String>): Response<UserDto>

    @POST("api/auth/change-password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): Response<MessageResponse>
}
