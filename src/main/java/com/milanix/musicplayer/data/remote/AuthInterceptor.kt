/*
 * Adds the stored token as a bearer Authorization header to each outgoing OkHttp request, and
 * clears the stored token when the server answers 401 to a request that carried one.
 */
package com.milanix.musicplayer.data.remote

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 認証インターセプター：TokenManager から token を取得して
 * Authorization: Bearer {token} ヘッダーを付与。
 */
@Singleton
class AuthInterceptor @Inject constructor(
    private val tokenManager: TokenManager
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        // Blocks the calling OkHttp thread until the token read finishes.
        val token = runBlocking { tokenManager.getToken() }

        // A null or blank token sends the request unchanged.
        val request = if (!token.isNullOrBlank()) {
            original.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else {
            original
        }

        val response = chain.proceed(request)

        // 401未授權：清除token
        if (response.code == 401 && !token.isNullOrBlank()) {
            // Skipped for requests sent without a token, and the 401 response is still returned to
            // the caller.
            runBlocking { tokenManager.clear() }
        }

        return response
    }
}
