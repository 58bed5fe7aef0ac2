package com.milanix.musicplayer

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.milanix.musicplayer.data.remote.ApiConfig
import com.milanix.musicplayer.player.service.MusicPlaybackService
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/**
 * The app's surroundings for a test: the stand-ins (started once per JVM) with the server setting
 * pointed at the backend, and MusicPlaybackService bound the way Android binds it. A test class
 * destroys [service] in its @After, or the next test's media session id clashes with it.
 */
object TestBackend {
    // Kept in a system property, so a second Robolectric sandbox reuses the stand-ins that hold ports 80/443.
    private val port: Int by lazy {
        System.getProperty("stubs.backend.port")?.toInt()
            ?: StubServer.start(0).port().also { System.setProperty("stubs.backend.port", "$it") }
    }

    val baseUrl: String get() = "http://127.0.0.1:$port"

    lateinit var service: MusicPlaybackService

    fun start(): String {
        val app = ApplicationProvider.getApplicationContext<Application>()
        runBlocking { ApiConfig(app).setBaseUrl(baseUrl) }
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, MusicPlaybackService::class.java.name)
        service = Robolectric.buildService(MusicPlaybackService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicPlaybackService::class.java), service.onBind(intent)
        )
        return baseUrl
    }
}
