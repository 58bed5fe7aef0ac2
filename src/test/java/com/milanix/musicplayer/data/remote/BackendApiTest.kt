/*
 * Runs the app's Retrofit auth and music APIs against TestBackend inside a Robolectric-launched
 * MainActivity. The login test uses the activity's own authApi and tokenManager, so the token it
 * saves is the one the app's interceptor reads. The search test assembles a MusicApi through
 * NetworkModule's provider chain with an AuthInterceptor and the activity's apiConfig. The backend
 * starts in the init block, before the activity rule launches.
 */
package com.milanix.musicplayer.data.remote

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.milanix.musicplayer.TestBackend
import com.milanix.musicplayer.data.remote.dto.LoginRequest
import com.milanix.musicplayer.data.remote.dto.RegisterRequest
import com.milanix.musicplayer.di.NetworkModule
import com.milanix.musicplayer.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    init { TestBackend.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Media3 keeps session ids for the JVM: release this test's session so the next test's service can open one. */
    @After
    fun releaseSession() = TestBackend.service.onDestroy()

    @Test
    fun loginSendsTheTokenAndA401ClearsIt() = runBlocking {
        val authApi = rule.activity.authApi
        val tokenManager = rule.activity.tokenManager
        // The nanoTime suffix gives each run a fresh user name, so register does not meet a name
        // an earlier test already took.
        val name = "u${System.nanoTime()}"
        assertTrue(authApi.register(RegisterRequest(name, "$name@mail.test", "pw")).isSuccessful)
        assertEquals(401, authApi.login(LoginRequest(name, "wrong")).code())

        val auth = authApi.login(LoginRequest(name, "pw")).body()!!
        // Once saved, the token goes out with getProfile through the interceptor built on this
        // tokenManager.
        tokenManager.saveAuth(auth.token, auth.user.id, auth.user.username)
        assertEquals(name, authApi.getProfile().body()!!.username)

        // A stale token draws a 401, after which the saved token is null, so the repeated call
        // carries no token and is refused again.
        tokenManager.saveAuth("stale", auth.user.id, name)
        assertEquals(401, authApi.getProfile().code())
        assertNull(tokenManager.getToken())
        assertEquals(401, authApi.getProfile().code())
    }

    @Test
    fun searchPagesAndPlayUrlAtTheAskedQuality() = runBlocking {
        val musicApi = NetworkModule.run {
            provideMusicApi(provideRetrofit(
                provideBackendClient(provideOkHttpClient(), AuthInterceptor(rule.activity.tokenManager)),
                rule.activity.apiConfig
            ))
        }
        // Page 2 with limit 2 over 3 matches leaves 1 song: items 1-2 are on page 1, and item 3 is
        // on page 2.
        val page = musicApi.search("林夏", page = 2, limit = 2).body()!!
        assertEquals(3, page.total)
        assertEquals(1, page.data.size)

        // single() fails unless exactly one song matches the title.
        val song = musicApi.search("Paper Lanterns").body()!!.data.single()
        val url = musicApi.getMusicUrl(song.id, "flac").body()!!
        assertEquals("flac", url.quality)
        assertTrue(url.url.startsWith(TestBackend.baseUrl) && url.url.endsWith("/flac.wav"))
    }
}
