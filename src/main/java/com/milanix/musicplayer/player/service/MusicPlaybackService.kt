/*
 * Runs music playback as a media session service: onCreate builds an ExoPlayer that fetches
 * network audio through the injected OkHttp client, wraps it in a MediaSession, and onGetSession
 * hands that one session to every controller. Controllers add items built by songToMediaItem, and
 * the session callback copies each item's request-metadata URI into its playback URI. The
 * equalizer needs a positive audio session id, which may still be 0 at first, so a delayed loop
 * started in onCreate and a player listener both retry until one appears. onDestroy detaches the
 * listener, releases player, session and equalizer, and resets the shared retry counter.
 */
package com.milanix.musicplayer.player.service

import android.app.PendingIntent
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import com.milanix.musicplayer.audio.EqualizerManager
import com.milanix.musicplayer.domain.model.Song
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import okhttp3.OkHttpClient

/**
 * Hilt injects okHttpClient during super.onCreate(), so the field must not be read before that
 * call.
 */
@AndroidEntryPoint
class MusicPlaybackService : Hilt_MusicPlaybackService() {

    /**
     * Both stay null until onCreate assigns them.
     */
    private var mediaSession: MediaSession? = null
    private var player: ExoPlayer? = null

    @Inject
    lateinit var okHttpClient: OkHttpClient

    /**
     * Counts failed attemptEqualizerInit tries; it drops back to 0 only on success or in
     * onDestroy.
     */
    private var equalizerRetryCount = 0
    private val maxRetries = 5

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Applies the equalizer as soon as the player is ready and the session id is positive,
            // even before playback has started.
            if (playbackState == Player.STATE_READY) {
                val sessionId = player?.audioSessionId ?: 0
                Log.d("MusicPlaybackService", "Player STATE_READY, sessionId=$sessionId")
                if (sessionId > 0) {
                    EqualizerManager.getInstance().initialize(sessionId, true)
                }
            }
            // Ready while already playing also goes through the retrying path, so initialize can
            // be called twice for one state change.
            if (playbackState == Player.STATE_READY && player?.isPlaying == true) {
                attemptEqualizerInit()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                Log.d("MusicPlaybackService", "Playback started, attempting equalizer init")
                attemptEqualizerInit()
            }
        }

        // Retries every 500 ms on the main looper while the session id is 0. For example, if the
        // id is 0 five times in a row, the count reaches 5 after about 2.5 s, and the sixth call
        // logs a warning and returns. After that, later play events do nothing until the count is
        // reset. A positive id on, say, the third try resets the count to 0.
        private fun attemptEqualizerInit() {
            if (equalizerRetryCount >= maxRetries) {
                Log.w("MusicPlaybackService", "Max equalizer init retries reached")
                return
            }
            val sessionId = player?.audioSessionId ?: 0
            Log.d("MusicPlaybackService", "Attempt equalizer init: sessionId=$sessionId, retry=$equalizerRetryCount")
            if (sessionId > 0) {
                equalizerRetryCount = 0
                EqualizerManager.getInstance().initialize(sessionId, true)
            } else {
                equalizerRetryCount++
                Log.w("MusicPlaybackService", "Audio session not ready (attempt $equalizerRetryCount), sessionId=$sessionId")
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ attemptEqualizerInit() }, 500)
            }
        }
    }

    /**
     * Accepts every controller with the default commands, plus previous, next and play/pause.
     */
    private inner class MusicSessionCallback : MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS)
                .setAvailablePlayerCommands(
                    Player.Commands.Builder()
                        .addAll(MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS)
                        .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                        .add(Player.COMMAND_SEEK_TO_NEXT)
                        .add(Player.COMMAND_PLAY_PAUSE)
                        .build()
                )
                .build()
        }

        // Controllers may send items with only request metadata; use its URI as the playback URI.
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): com.google.common.util.concurrent.ListenableFuture<MutableList<MediaItem>> {
            // Items built by songToMediaItem carry the same URI in both places, so for them the
            // rebuild keeps the playback URI unchanged.
            val resolved = mediaItems.map { item ->
                val mediaUri = item.requestMetadata.mediaUri
                item.buildUpon()
                    .setUri(mediaUri)
                    .build()
            }.toMutableList()
            // Resolving the URI is synchronous, so the future is already complete.
            return com.google.common.util.concurrent.Futures.immediateFuture(resolved)
        }
    }

    override fun onCreate() {
        // Must come first, because the Hilt superclass performs field injection here.
        super.onCreate()

        // DefaultDataSource sends http(s) URIs to the OkHttp factory and handles local, content
        // and asset URIs itself.
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(
                DefaultDataSource.Factory(
                    this,
                    OkHttpDataSource.Factory(okHttpClient)
                )
            )

        // The true flag lets ExoPlayer manage audio focus, and becoming noisy pauses playback when
        // headphones are unplugged.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .setHandleAudioBecomingNoisy(true)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            )
            .build()

        player?.addListener(playerListener)

        // Starts the delayed equalizer poll, separate from the listener-driven retries.
        initializeEqualizer()

        // Tapping the session's UI opens the app's launcher activity. If the package has no launch
        // intent, the session is built without one.
        val sessionActivityPendingIntent = packageManager?.getLaunchIntentForPackage(packageName)?.let { intent ->
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // The non-null assertion holds because player was assigned a few lines above.
        mediaSession = MediaSession.Builder(this, player!!)
            .apply {
                if (sessionActivityPendingIntent != null) {
                    setSessionActivity(sessionActivityPendingIntent)
                }
            }
            .setCallback(MusicSessionCallback())
            .build()
    }

    /**
     * Returns null once onDestroy has cleared the session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    override fun onDestroy() {
        // Removed first so that releasing the player fires no equalizer callbacks.
        player?.removeListener(playerListener)
        equalizerRetryCount = 0
        mediaSession?.run {
            // Inside run, player refers to the session's player, which is the same ExoPlayer. The
            // player is released before the session that wraps it.
            player.release()
            release()
            mediaSession = null
        }
        EqualizerManager.getInstance().release()
        super.onDestroy()
    }

    /**
     * Waits 500 ms and then checks the id. If the id is 0, it reposts itself after 1000 ms, which
     * adds its own 500 ms, so checks run at about 0.5 s, 2 s, 3.5 s and so on, with no cap. Unlike
     * the listener paths, it passes the real playing state. An exception is logged and ends the
     * loop.
     */
    private fun initializeEqualizer() {
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            try {
                val sessionId = player?.audioSessionId ?: 0
                if (sessionId > 0) {
                    EqualizerManager.getInstance().initialize(
                        sessionId,
                        player?.isPlaying == true
                    )
                    Log.d("MusicPlaybackService", "Equalizer initialized with session: $sessionId")
                } else {
                    Log.w("MusicPlaybackService", "Invalid audio session ID: $sessionId, retrying...")
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        initializeEqualizer()
                    }, 1000)
                }
            } catch (e: Exception) {
                Log.e("MusicPlaybackService", "Failed to initialize equalizer", e)
            }
        }, 500)
    }

    companion object {
        /**
         * Picks a MIME type from the first matching row. An explicit hls or dash format comes
         * first, then the manifest extensions in the URL, then format-or-extension pairs for the
         * remaining audio types. For example, format "mp3" with a URL containing ".flac" gives
         * audio/flac, because the flac row is checked before the mp3 row. A null format with
         * "a.M3U8?t=1" gives HLS, since the URL is lowercased.
         */
        fun songToMediaItem(
            song: Song,
            playUrl: String,
            format: String? = null
        ): MediaItem {
            val mimeType = when {
                format == "hls" -> "application/x-mpegURL"
                format == "dash" || format == "mpd" -> "application/dash+xml"
                playUrl.lowercase().contains(".m3u8") || playUrl.lowercase().contains("m3u8") -> "application/x-mpegURL"
                playUrl.lowercase().contains(".mpd") -> "application/dash+xml"
                // Both ".flac" and ".mflac" in the URL map to audio/flac.
                format == "flac" || playUrl.lowercase().contains(".flac") || playUrl.lowercase().contains(".mflac") -> "audio/flac"
                format == "wav" || playUrl.lowercase().contains(".wav") -> "audio/wav"
                format == "ogg" || playUrl.lowercase().contains(".ogg") -> "audio/ogg"
                format == "m4a" || playUrl.lowercase().contains(".m4a") -> "audio/mp4"
                format == "aac" || playUrl.lowercase().contains(".aac") -> "audio/mp4a-latm"
                format == "mp3" || playUrl.lowercase().contains(".mp3") -> "audio/mpeg"
                else -> null
            }
            val builder = MediaItem.Builder()
                .setMediaId(song.id)
                .setUri(playUrl)
            // With no match, the MIME type is left unset and the media source factory infers it
            // from the URI.
            if (mimeType != null) {
                builder.setMimeType(mimeType)
            }
            // The request metadata repeats the URL so that onAddMediaItems can restore the
            // playback URI. A blank coverUrl leaves the artwork unset.
            return builder
                .setRequestMetadata(
                    MediaItem.RequestMetadata.Builder()
                        .setMediaUri(Uri.parse(playUrl))
                        .build()
                )
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(song.title)
                        .setArtist(song.artist)
                        .setAlbumTitle(song.album)
                        .setArtworkUri(
                            song.coverUrl.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
                        )
                        .build()
                )
                .build()
        }
    }
}
