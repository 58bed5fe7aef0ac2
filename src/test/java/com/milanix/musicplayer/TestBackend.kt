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
 * pointed at the backend, and MusicPlaybackService bound the way Android binds it.
 */
object TestBackend {
    private val server: StubServer by lazy { StubServer.start(0) }

    val baseUrl: String get() = server.baseUrl()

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
