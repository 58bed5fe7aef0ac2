/*
 * Manages local playlists and imports online ones, with three views on one screen: the playlist
 * list, one opened playlist's songs, and an online playlist search. Two local values pick the
 * view, openedId and then showSearch, while the data comes from PlaylistViewModel flows
 * (playlists, song counts, selected songs, search results, import progress). Opening a playlist
 * calls openPlaylist and sets openedId together, and the back arrow calls closePlaylist and clears
 * it. Create, rename and delete run through dialogs driven by nullable target state, and
 * view-model messages appear as snackbars.
 */
package com.milanix.musicplayer.ui.screen.playlist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.milanix.musicplayer.data.local.entity.PlaylistEntity
import com.milanix.musicplayer.domain.model.PluginCapability

// One PlaylistViewModel per activity: the search screen adds songs through it, so its counts stay current.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistScreen(viewModel: PlaylistViewModel = hiltViewModel(LocalActivity.current as ComponentActivity)) {
    val playlists by viewModel.playlists.collectAsStateWithLifecycle()
    // Map from playlist id to song count. A playlist missing from the map shows 0.
    val songCounts by viewModel.songCounts.collectAsStateWithLifecycle()
    // Songs of the playlist the view model last opened. They are shown only while opened is
    // non-null.
    val songs by viewModel.selectedPlaylistSongs.collectAsStateWithLifecycle()
    // Only the id is stored. opened is looked up in the live list on each recomposition, so a
    // rename shows immediately, and if the id disappears from the list the screen falls back to
    // another view.
    var openedId by remember { mutableStateOf<String?>(null) }
    var showSearch by remember { mutableStateOf(false) }
    var showCreateDialog by remember { mutableStateOf(false) }
    // A non-null value shows the rename dialog for that playlist, and clearing it closes the
    // dialog. deleteTarget below works the same way for the delete confirmation.
    var renameTarget by remember { mutableStateOf<PlaylistEntity?>(null) }
    var deleteTarget by remember { mutableStateOf<PlaylistEntity?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Runs once for the screen's lifetime. showSnackbar suspends, so a burst of messages is shown
    // in turn.
    LaunchedEffect(Unit) {
        viewModel.event.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    // Null when nothing is open or when openedId no longer matches any playlist.
    val opened = playlists.find { it.id == openedId }

    // Title priority is the opened playlist's name, then the online-search title, then the plain
    // list title.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(opened?.name ?: if (showSearch) "在线歌单" else "歌单") },
                navigationIcon = {
                    if (opened != null || showSearch) {
                        // The back arrow appears only off the root list and goes back one level:
                        // an open playlist closes first, otherwise the search view closes.
                        IconButton(onClick = {
                            if (opened != null) {
                                // The view model's selection and the local id are both reset. The
                                // local id alone decides which view is composed.
                                viewModel.closePlaylist()
                                openedId = null
                            } else {
                                showSearch = false
                            }
                        }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                        }
                    }
                },
                actions = {
                    if (opened != null) {
                        // Play-all and download-all pass the songs as currently collected, so an
                        // empty playlist sends an empty list.
                        IconButton(onClick = { viewModel.playAllSongs(songs) }) {
                            Icon(Icons.Default.PlayArrow, contentDescription = "播放全部")
                        }
                        IconButton(onClick = { viewModel.downloadAllSongs(songs) }) {
                            Icon(Icons.Default.Download, contentDescription = "下载全部")
                        }
                    } else if (!showSearch) {
                        // Search and create actions appear only on the root list. The search view
                        // shows only the back arrow.
                        IconButton(onClick = { showSearch = true }) {
                            Icon(Icons.Default.Search, contentDescription = "搜索在线歌单")
                        }
                        IconButton(onClick = { showCreateDialog = true }) {
                            Icon(Icons.Default.Add, contentDescription = "新建歌单")
                        }
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        val modifier = Modifier
            .fillMaxSize()
            .padding(padding)
        // Order matters: an opened playlist wins over showSearch, and the plain list is the
        // fallback.
        when {
            opened != null -> LazyColumn(
                modifier = modifier,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Rows are keyed by song id, so each row's composition stays with its song when
                // others are removed. A tap passes the whole list plus the index to start from.
                itemsIndexed(songs, key = { _, song -> song.id }) { index, song ->
                    Card(modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.playSong(songs, index) }
                    ) {
                        Row(
                            modifier = Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(song.title, style = MaterialTheme.typography.titleSmall)
                                Text(
                                    song.artist,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // Removes by playlist id and song id. opened is a non-null local val
                            // inside this branch.
                            IconButton(onClick = { viewModel.removeSongFromPlaylist(opened.id, song.id) }) {
                                Icon(Icons.Default.Delete, contentDescription = "移除")
                            }
                        }
                    }
                }
            }

            // The search view receives the same modifier, so it also respects the Scaffold
            // padding.
            showSearch -> OnlinePlaylistSearch(viewModel, modifier)

            else -> LazyColumn(
                modifier = modifier,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keyed by playlist id. A tap sets both the view model's selection and the local
                // id, so the next recomposition takes the opened branch.
                items(playlists, key = { it.id }) { playlist ->
                    Card(modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            viewModel.openPlaylist(playlist.id)
                            openedId = playlist.id
                        }
                    ) {
                        Row(
                            modifier = Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(playlist.name, style = MaterialTheme.typography.titleSmall)
                                // A count of 12 shows as 12 followed by the unit. A playlist with
                                // no entry in songCounts shows 0.
                                Text(
                                    "${songCounts[playlist.id] ?: 0} 首",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // Edit and delete only record the target playlist. The dialogs after
                            // the Scaffold do the work.
                            IconButton(onClick = { renameTarget = playlist }) {
                                Icon(Icons.Default.Edit, contentDescription = "重命名")
                            }
                            IconButton(onClick = { deleteTarget = playlist }) {
                                Icon(Icons.Default.Delete, contentDescription = "删除")
                            }
                        }
                    }
                }
            }
        }
    }

    // Starts with an empty name. Whatever is typed, including an empty string, goes to
    // createPlaylist unchanged on confirm.
    if (showCreateDialog) {
        NameDialog(
            title = "新建歌单",
            initial = "",
            onConfirm = { viewModel.createPlaylist(it) },
            onDismiss = { showCreateDialog = false }
        )
    }

    // Prefills the current name. NameDialog seeds its text once, so a rename arriving while the
    // dialog is open does not overwrite what is being typed.
    renameTarget?.let { playlist ->
        NameDialog(
            title = "重命名歌单",
            initial = playlist.name,
            onConfirm = { viewModel.renamePlaylist(playlist.id, it) },
            onDismiss = { renameTarget = null }
        )
    }

    // Only the confirm button calls deletePlaylist. Confirm, cancel and outside dismissal all
    // clear deleteTarget, which closes the dialog.
    deleteTarget?.let { playlist ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = { viewModel.deletePlaylist(playlist.id); deleteTarget = null }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("取消") } },
            title = { Text("删除歌单") },
            text = { Text("确定要删除「${playlist.name}」吗？") }
        )
    }
}

/**
 * Keeps the edited text in its own state, seeded from initial when the dialog first enters
 * composition. Callers remove it on dismiss, so each opening reseeds it. Confirm passes the text
 * unchanged and then calls onDismiss, so the caller's flag is cleared on both paths.
 */
@Composable
private fun NameDialog(
    title: String,
    initial: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(name); onDismiss() }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("歌单名称") },
                singleLine = true
            )
        }
    )
}

@Composable
private fun OnlinePlaylistSearch(viewModel: PlaylistViewModel, modifier: Modifier) {
    // Query, results, loading flag, import progress, sources and selected source all live in the
    // view model. This composable only renders them and forwards input.
    val query by viewModel.searchQuery.collectAsStateWithLifecycle()
    val results by viewModel.searchResults.collectAsStateWithLifecycle()
    val isSearching by viewModel.isSearching.collectAsStateWithLifecycle()
    val importing by viewModel.importingPlaylist.collectAsStateWithLifecycle()
    val sources by viewModel.availableSources.collectAsStateWithLifecycle()
    val selectedSource by viewModel.selectedSource.collectAsStateWithLifecycle()

    Column(modifier = modifier.padding(horizontal = 16.dp)) {
        // Every keystroke goes to updateSearchQuery. Nothing here starts a search directly.
        OutlinedTextField(
            value = query,
            onValueChange = { viewModel.updateSearchQuery(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("搜索歌单") },
            singleLine = true
        )
        // Only sources that can import playlists are offered; tapping the selected one clears it.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            sources.filter { PluginCapability.IMPORT_PLAYLIST in it.capabilities }.forEach { source ->
                val selected = selectedSource?.pluginId == source.pluginId
                // Selection is compared by pluginId, so a new instance of the same source still
                // shows as selected.
                FilterChip(
                    selected = selected,
                    onClick = { viewModel.selectSource(if (selected) null else source) },
                    label = { Text(source.pluginName) }
                )
            }
        }
        // The progress bar sits above the list and leaves existing results visible.
        if (isSearching) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        LazyColumn(
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows are keyed by playlist id. The count shown is the size of the songs list the
            // result already carries.
            items(results, key = { it.id }) { playlist ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(playlist.name, style = MaterialTheme.typography.titleSmall)
                            Text(
                                "${playlist.songs.size} 首",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // importing is the id of the playlist being imported, or null. That row
                        // shows a spinner and every other import button is disabled until it
                        // clears, so this screen starts only one import at a time.
                        if (importing == playlist.id) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        } else {
                            TextButton(
                                onClick = { viewModel.importPlaylistToLocal(playlist) },
                                enabled = importing == null
                            ) { Text("导入") }
                        }
                    }
                }
            }
        }
    }
}
