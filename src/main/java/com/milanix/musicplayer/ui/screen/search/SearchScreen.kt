/*
 * Searches for songs and acts on the results. The typed keyword stays local until it is submitted,
 * and SearchViewModel's uiState then supplies the keyword, source tabs, songs, loading, error and
 * paging flags. While the view model's keyword is blank, recent plays are listed instead of
 * results. Actions are split across three view models: play and download go to SearchViewModel,
 * likes to MainViewModel, and playlist additions to the activity-scoped PlaylistViewModel.
 * Downloads and playlist additions first open a dialog driven by nullable target state.
 */
package com.milanix.musicplayer.ui.screen.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.milanix.musicplayer.domain.model.Song
import com.milanix.musicplayer.ui.screen.playlist.PlaylistViewModel
import com.milanix.musicplayer.viewmodel.MainViewModel
import com.milanix.musicplayer.viewmodel.SearchViewModel
import kotlinx.coroutines.flow.merge

/**
 * 搜索页：关键词、综合 + 各音源标签、结果（加载更多）、最近播放。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    viewModel: SearchViewModel = hiltViewModel(),
    playlistViewModel: PlaylistViewModel = hiltViewModel(LocalActivity.current as ComponentActivity),
    mainViewModel: MainViewModel = hiltViewModel()
) {
    // One state snapshot for the whole search. Every section below reads from it.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val playlists by playlistViewModel.playlists.collectAsStateWithLifecycle()
    // Holds only the text field's content. A search runs only when the trailing button or the
    // keyboard's search action fires, not on typing.
    var keyword by remember { mutableStateOf("") }
    // The song whose quality picker is open, or null when closed.
    var downloadTarget by remember { mutableStateOf<Song?>(null) }
    // Songs waiting to be added to a playlist: the whole result list from the bulk button or a
    // single song from a row.
    var playlistTarget by remember { mutableStateOf<List<Song>?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(Unit) {
        // Events from all three view models are merged into one host, and showSnackbar suspends,
        // so messages appear one at a time.
        merge(viewModel.event, playlistViewModel.event, mainViewModel.event).collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = keyword,
                onValueChange = { keyword = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("搜索歌曲") },
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = { viewModel.search(keyword) }) {
                        Icon(Icons.Default.Search, contentDescription = "搜索")
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { viewModel.search(keyword) })
            )

            // Tab 0 is the combined search; tab n is availableSources[n - 1].
            PrimaryScrollableTabRow(selectedTabIndex = uiState.selectedSourceIndex, edgePadding = 8.dp) {
                (listOf("综合") + uiState.availableSources).forEachIndexed { index, name ->
                    Tab(
                        selected = index == uiState.selectedSourceIndex,
                        onClick = { viewModel.selectSource(index) },
                        text = { Text(name) }
                    )
                }
            }

            // The loading bar and error text appear above the list without replacing it, so
            // earlier results stay visible alongside them.
            if (uiState.isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            uiState.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }

            // Before any search the recent plays are listed instead of results.
            val showRecent = uiState.keyword.isBlank()
            // showRecent uses the view model's keyword, not the text field. Clearing the field
            // does not bring back recent plays until the view model's keyword is blank.
            val songs = if (showRecent) uiState.recentSongs else uiState.songs
            // Bulk actions apply only to displayed search results, never to recent plays, and are
            // hidden when there are none.
            if (!showRecent && songs.isNotEmpty()) {
                Row(modifier = Modifier.padding(horizontal = 8.dp)) {
                    TextButton(onClick = { viewModel.playAll(songs) }) { Text("播放全部") }
                    TextButton(onClick = { viewModel.downloadAll(songs) }) { Text("全部下载") }
                    // Reuses the same playlist dialog as a single row, with the whole result list
                    // as the target.
                    TextButton(onClick = { playlistTarget = songs }) { Text("加入歌单") }
                }
            }

            LazyColumn(modifier = Modifier.weight(1f)) {
                // The header appears only when there are recent songs to list under it.
                if (showRecent && songs.isNotEmpty()) {
                    item {
                        Text("最近播放", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(16.dp))
                    }
                }
                // No key is given, so rows are tracked by position. The same SongItem serves both
                // results and recent plays.
                items(songs) { song ->
                    SongItem(
                        song = song,
                        onPlay = { viewModel.playSong(song) },
                        onLike = { mainViewModel.toggleFavorite(song) },
                        onAddToPlaylist = { playlistTarget = listOf(song) },
                        onDownload = { downloadTarget = song }
                    )
                }
                // The paging button shows only for search results with more pages, and it is
                // disabled while a load is running.
                if (!showRecent && uiState.hasMore) {
                    item {
                        TextButton(
                            onClick = { viewModel.loadMore() },
                            enabled = !uiState.isLoading,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("加载更多") }
                    }
                }
            }
        }
    }

    // There is no confirm button: picking a quality starts the download and closes the dialog in
    // one tap. A song with no available qualities shows only the cancel button.
    downloadTarget?.let { song ->
        AlertDialog(
            onDismissRequest = { downloadTarget = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { downloadTarget = null }) { Text("取消") } },
            title = { Text("选择下载音质") },
            text = {
                Column {
                    song.availableQualities.forEach { quality ->
                        TextButton(onClick = { viewModel.downloadSong(song, quality); downloadTarget = null }) {
                            Text(quality.label)
                        }
                    }
                }
            }
        )
    }

    // Each playlist button adds all target songs to that playlist and closes the dialog. With no
    // playlists, only the hint and cancel are shown.
    playlistTarget?.let { targetSongs ->
        AlertDialog(
            onDismissRequest = { playlistTarget = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { playlistTarget = null }) { Text("取消") } },
            title = { Text("加入歌单") },
            text = {
                Column {
                    if (playlists.isEmpty()) Text("暂无歌单")
                    playlists.forEach { playlist ->
                        TextButton(onClick = {
                            playlistViewModel.addSongsToPlaylist(playlist.id, targetSongs)
                            playlistTarget = null
                        }) { Text(playlist.name) }
                    }
                }
            }
        )
    }
}

/**
 * One song row. Tapping the row plays the song, and the trailing buttons like it, add it to a
 * playlist or open the download picker.
 */
@Composable
private fun SongItem(
    song: Song,
    onPlay: () -> Unit,
    onLike: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDownload: () -> Unit
) {
    // The supporting line joins artist and album with a dot and drops blank parts. Artist A with
    // album B gives "A · B", and artist A with a blank album gives just "A".
    ListItem(
        headlineContent = { Text(song.title, maxLines = 1) },
        supportingContent = {
            Text(listOf(song.artist, song.album).filter { it.isNotBlank() }.joinToString(" · "), maxLines = 1)
        },
        trailingContent = {
            Row {
                // The icon is always the outline heart whatever the song's favorite state. The
                // click hands the song to toggleFavorite.
                IconButton(onClick = onLike) { Icon(Icons.Default.FavoriteBorder, contentDescription = "喜欢") }
                IconButton(onClick = onAddToPlaylist) {
                    Icon(Icons.AutoMirrored.Filled.PlaylistAdd, contentDescription = "加入歌单")
                }
                IconButton(onClick = onDownload) { Icon(Icons.Default.Download, contentDescription = "下载") }
            }
        },
        modifier = Modifier.clickable(onClick = onPlay)
    )
}
