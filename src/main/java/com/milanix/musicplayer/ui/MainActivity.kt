package com.milanix.musicplayer.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.palette.graphics.Palette
import com.milanix.musicplayer.data.plugin.manager.PluginManager
import com.milanix.musicplayer.data.remote.ApiConfig
import com.milanix.musicplayer.data.remote.TokenManager
import com.milanix.musicplayer.data.remote.api.AuthApi
import com.milanix.musicplayer.data.settings.DownloadSettingsManager
import com.milanix.musicplayer.data.settings.PlaybackSettingsManager
import com.milanix.musicplayer.data.settings.ThemeSettingsManager
import com.milanix.musicplayer.domain.model.ThemeConfig
import com.milanix.musicplayer.player.PlayerController
import com.milanix.musicplayer.ui.components.MiniPlayer
import com.milanix.musicplayer.ui.screen.player.PlayerScreen
import com.milanix.musicplayer.ui.screen.plugin.PluginScreen
import com.milanix.musicplayer.ui.screen.settings.SettingsScreen
import com.milanix.musicplayer.ui.theme.MickMusicTheme
import dagger.hilt.android.AndroidEntryPoint
import java.net.URL
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Fetches and decodes a song's cover; null when there is none or it can't be loaded. Blocks: call it off the main thread. */
internal fun loadCover(coverUrl: String?): Bitmap? =
    runCatching { URL(coverUrl).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var playerController: PlayerController
    @Inject lateinit var pluginManager: PluginManager
    @Inject lateinit var themeSettingsManager: ThemeSettingsManager
    @Inject lateinit var playbackSettingsManager: PlaybackSettingsManager
    @Inject lateinit var downloadSettingsManager: DownloadSettingsManager
    @Inject lateinit var tokenManager: TokenManager
    @Inject lateinit var apiConfig: ApiConfig
    @Inject lateinit var authApi: AuthApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playerController.connect()
        lifecycleScope.launch { pluginManager.initialize() }
        setContent {
            val themeConfig by themeSettingsManager.themeConfig.collectAsState(initial = ThemeConfig())
            val coverUrl = playerController.state.collectAsState().value.currentSong?.coverUrl
            // The cover-colour theme takes its seed from the playing song's cover.
            val coverColor by produceState<Color?>(null, coverUrl) {
                value = withContext(Dispatchers.IO) {
                    loadCover(coverUrl)?.let { Palette.from(it).generate().dominantSwatch?.rgb?.let(::Color) }
                }
            }
            MickMusicTheme(themeConfig = themeConfig, coverDominantColor = coverColor) {
                MainScreen()
            }
        }
    }

    override fun onDestroy() {
        playerController.disconnect()
        super.onDestroy()
    }

    @Composable
    private fun MainScreen() {
        val navController = rememberNavController()
        val screens = listOf(Screen.Download, Screen.Search, Screen.Playlist, Screen.Settings, Screen.Player, Screen.Plugin)
        val backStackEntry by navController.currentBackStackEntryAsState()
        val currentRoute = backStackEntry?.destination?.route
        Scaffold(
            bottomBar = {
                Column {
                    MiniPlayer(onClick = { navController.navigate(Screen.Player.route) { launchSingleTop = true } })
                    NavigationBar {
                        screens.forEach { screen ->
                            NavigationBarItem(
                                selected = currentRoute == screen.route,
                                onClick = {
                                    navController.navigate(screen.route) {
                                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                },
                                icon = { Box(Modifier.size(24.dp)) { screen.icon() } },
                                label = { Text(screen.title) }
                            )
                        }
                    }
                }
            }
        ) { padding ->
            NavHost(
                navController = navController,
                startDestination = screens.first().route,
                modifier = Modifier.padding(padding)
            ) {
                composable(Screen.Download.route) { com.milanix.musicplayer.ui.screen.download.DownloadScreen() }
                composable(Screen.Search.route) { com.milanix.musicplayer.ui.screen.search.SearchScreen() }
                composable(Screen.Playlist.route) { com.milanix.musicplayer.ui.screen.playlist.PlaylistScreen() }
                composable(Screen.Settings.route) {
                    SettingsScreen(
                        themeSettingsManager = themeSettingsManager,
                        playbackSettingsManager = playbackSettingsManager,
                        downloadSettingsManager = downloadSettingsManager,
                        tokenManager = tokenManager,
                        apiConfig = apiConfig,
                        authApi = authApi
                    )
                }
                composable(Screen.Player.route) { PlayerScreen() }
                composable(Screen.Plugin.route) { PluginScreen() }
            }
        }
    }
}
