/*
 * Shows the installed plugins in a list and lets the user add, update, enable or disable, and
 * uninstall them, passing each action to PluginViewModel. JavaScript documents picked one by one
 * or from a folder are first copied into the app cache, and only the absolute paths of those
 * copies reach installFromFiles. A URL typed in the add dialog goes to installFromUrl instead. The
 * plugin list, the loading flag and one-off messages come from the view model's flows. Dialog
 * visibility, the typed URL and the plugin waiting to be deleted live in remembered local state.
 */
package com.milanix.musicplayer.ui.screen.plugin

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.milanix.musicplayer.domain.model.PluginInfo
import com.milanix.musicplayer.domain.model.PluginType
import com.milanix.musicplayer.viewmodel.PluginViewModel
import java.io.File
import kotlin.io.copyTo
import kotlin.io.use

/**
 * Reduces a document name to its last path segment so the copy always lands directly in the cache
 * directory. For example "a/b\c.js" becomes "c.js", while null, blank, "." or ".." (as from
 * "x/..") yield the fallback.
 */
private fun cacheFileName(name: String?, fallback: String): String {
    val base = name?.substringAfterLast('/')?.substringAfterLast('\\')
    return if (base.isNullOrBlank() || base == "." || base == "..") fallback else base
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PluginScreen(viewModel: PluginViewModel = hiltViewModel()) {
    val plugins by viewModel.plugins.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    var showAddDialog by remember { mutableStateOf(false) }
    var importUrl by remember { mutableStateOf("") }
    // Non-null while the uninstall confirmation is open, and holds the plugin to remove.
    var deleteTarget by remember { mutableStateOf<PluginInfo?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // 文件选择器
    val jsFilePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            // Each URI is copied separately. A URI the resolver cannot open, or whose copy throws,
            // is dropped by mapNotNull, so paths may hold fewer entries than were picked, down to
            // none.
            val paths = uris.mapNotNull { uri ->
                try {
                    val input = context.contentResolver.openInputStream(uri) ?: return@mapNotNull null
                    // The fallback carries the current time in milliseconds, so nameless documents
                    // picked at different moments get different names. Documents sharing a display
                    // name map to the same cache file, and the later copy overwrites the earlier
                    // one.
                    val name = cacheFileName(
                        DocumentFile.fromSingleUri(context, uri)?.name,
                        "plugin_${System.currentTimeMillis()}.js"
                    )
                    val tmp = File(context.cacheDir, name)
                    // Both streams are closed by use, the output inside the input, even if copyTo
                    // throws.
                    input.use { tmp.outputStream().use { out -> input.copyTo(out) } }
                    tmp.absolutePath
                } catch (_: Exception) { null }
            }
            viewModel.installFromFiles(paths)
        }
    }

    // 文件夹选择器
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // fromTreeUri can return null, and in that case nothing is installed.
            val doc = DocumentFile.fromTreeUri(context, uri)
            if (doc != null) {
                val paths = mutableListOf<String>()
                // Only direct children are scanned, not subfolders, and only files whose name ends
                // in .js in any letter case.
                doc.listFiles().forEach { file ->
                    if (file.isFile && file.name?.endsWith(".js", ignoreCase = true) == true) {
                        try {
                            val input = context.contentResolver.openInputStream(file.uri) ?: return@forEach
                            // Every nameless file falls back to the same plugin.js, so such files
                            // overwrite one another in the cache.
                            val tmp = File(context.cacheDir, cacheFileName(file.name, "plugin.js"))
                            input.use { tmp.outputStream().use { out -> input.copyTo(out) } }
                            paths.add(tmp.absolutePath)
                        } catch (_: Exception) { /* skip failed file */ }
                    }
                }
                // Called once with all copied paths after the scan, even when none were collected.
                viewModel.installFromFiles(paths)
            }
        }
    }

    // Collect snackbar events
    LaunchedEffect(Unit) {
        // Keyed on Unit, this collector starts once and runs while the screen stays composed.
        // showSnackbar suspends until each message is dismissed, so messages appear one at a time.
        viewModel.event.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("") },
                actions = {
                    IconButton(onClick = { showAddDialog = true }) {
                        Icon(Icons.Default.Add, contentDescription = "")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Plugin ids serve as item keys, and the lazy list requires them to be unique.
            items(plugins, key = { it.id }) { plugin ->
                PluginCard(
                    plugin = plugin,
                    onToggle = { viewModel.togglePlugin(plugin.id, !plugin.enabled) },
                    onDelete = { deleteTarget = plugin },
                    onUpdate = { viewModel.installFromUrl(plugin.sourceUrl) }
                )
            }

            // The placeholder row is emitted only when there are no plugins.
            if (plugins.isEmpty()) {
                item {
                    Text(
                        "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        }
    }

    if (showAddDialog) {
        // The confirm button is disabled while loading or while the field is blank, and its click
        // handler checks the blank case again.
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (importUrl.isNotBlank()) {
                            // The field is cleared only after a non-blank URL is submitted, and
                            // the dialog closes in either case.
                            viewModel.installFromUrl(importUrl)
                            importUrl = ""
                        }
                        showAddDialog = false
                    },
                    enabled = !isLoading && importUrl.isNotBlank()
                ) { Text("") }
            },
            dismissButton = { TextButton(onClick = { showAddDialog = false }) { Text("") } },
            title = { Text("") },
            text = {
                Column {
                    Text("支持所有 JS 音乐插件（落雪/MusicFree/lkun/通用）",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(16.dp))
                    OutlinedTextField(
                        value = importUrl,
                        onValueChange = { importUrl = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("") },
                        placeholder = { Text("") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The dialog is closed before the picker opens, so returning from
                                // the picker shows the list rather than the dialog.
                                showAddDialog = false
                                // The wildcard admits any document, so files a provider labels
                                // with neither JavaScript type can still be chosen.
                                jsFilePicker.launch(arrayOf("application/javascript", "text/javascript", "*/*"))
                            }
                    ) { Text("", modifier = Modifier.padding(16.dp)) }
                    Spacer(Modifier.height(8.dp))
                    OutlinedCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                showAddDialog = false
                                // Null means the picker is given no starting folder.
                                folderPicker.launch(null)
                            }
                    ) { Text("", modifier = Modifier.padding(16.dp)) }
                    // While an install runs, the progress bar appears below the two pick options.
                    if (isLoading) {
                        Spacer(Modifier.height(8.dp))
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        )
    }

    // The confirmation stays on screen as long as deleteTarget is set. Confirming uninstalls by id
    // and then clears it, while dismissing only clears it.
    deleteTarget?.let { plugin ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = { viewModel.uninstall(plugin.id); deleteTarget = null }) { Text("") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("") } },
            title = { Text("") },
            text = { Text("确定要卸载「${plugin.name}」吗？") }
        )
    }
}

/**
 * Renders one plugin as a row: a type icon, the name and metadata, then the update, enable switch
 * and delete controls. It holds no state and reports actions only through its three callbacks.
 */
@Composable
fun PluginCard(
    plugin: PluginInfo,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
    onUpdate: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The when covers every PluginType constant, so adding a constant fails compilation
            // until it gets an icon here.
            val icon = when (plugin.type) {
                PluginType.LX_MUSIC -> Icons.Default.MusicNote
                PluginType.MUSIC_FREE -> Icons.Default.LibraryMusic
                PluginType.LKUN -> Icons.Default.GraphicEq
                PluginType.GENERIC -> Icons.Default.Extension
            }
            Icon(icon, contentDescription = plugin.type.name, tint = MaterialTheme.colorScheme.primary)

            // Weight 1 gives the text column all the width left over, which pushes the controls to
            // the end of the row.
            Column(modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp)
            ) {
                Text(plugin.name, style = MaterialTheme.typography.titleSmall)
                // For type LKUN, version 2.1 and author X, this reads "LKUN · v2.1 · X".
                Text(
                    "${plugin.type.name} · v${plugin.version} · ${plugin.author}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            if (plugin.sourceUrl.isNotBlank()) {
                IconButton(onClick = onUpdate) {
                    Icon(Icons.Default.Refresh, contentDescription = "")
                }
            }
            // The new checked value is ignored; onToggle flips the plugin's stored state.
            Switch(checked = plugin.enabled, onCheckedChange = { onToggle() })
            // Delete only informs the caller, which here opens a confirmation rather than
            // uninstalling at once.
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "")
            }
        }
    }
}
