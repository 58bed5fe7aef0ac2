/*
 * Exposes plugin installation, update, enabling and removal to the UI by launching PluginManager
 * calls in viewModelScope and reporting each outcome as a one-off text message on event. Installs
 * raise isLoading before their coroutine starts and lower it in a finally block, so the flag drops
 * after success, failure or exception. The list itself is never edited here; plugins mirrors
 * pluginManager.allPlugins, so changes after an install or uninstall reach the UI through that
 * flow.
 */
package com.milanix.musicplayer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.milanix.musicplayer.data.plugin.manager.PluginManager
import com.milanix.musicplayer.domain.model.PluginInfo
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class PluginViewModel @Inject constructor(
    private val pluginManager: PluginManager
) : ViewModel() {

    /**
     * Upstream collection stays active for 5000 ms after the last subscriber leaves, so a brief
     * gap such as a rotation keeps it running; the empty list is the value until the first
     * emission arrives.
     */
    val plugins: StateFlow<List<PluginInfo>> = pluginManager.allPlugins
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * No replay or buffer is configured, so a message emitted while no collector is active is
     * dropped rather than delivered later.
     */
    private val _event = MutableSharedFlow<String>()
    val event: SharedFlow<String> = _event.asSharedFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Blank input is rejected before the loading flag is touched, so an empty field never shows a
     * spinner.
     */
    fun installFromUrl(url: String) {
        if (url.isBlank()) {
            viewModelScope.launch { _event.emit("请输入插件地址") }
            return
        }
        // Set synchronously, before the coroutine is scheduled, so the UI sees loading as soon as
        // the call returns.
        _isLoading.value = true
        viewModelScope.launch {
            try {
                // A .json address is treated as a batch list of plugins
                val results = if (url.endsWith(".json")) {
                    // endsWith is case-sensitive, so an address ending in ".JSON", or with a query
                    // string after ".json", takes the single-plugin path.
                    pluginManager.installBatchFromJson(url)
                } else {
                    // listOfNotNull turns the nullable single result into a zero- or one-element
                    // list so both branches share the size check; a batch yielding 3 plugins
                    // reports 3, a failed single URL yields 0.
                    listOfNotNull(pluginManager.installFromUrl(url))
                }
                if (results.isNotEmpty()) {
                    _event.emit("已安装 ${results.size} 个插件")
                } else {
                    _event.emit("安装失败，请检查地址是否正确")
                }
            } catch (e: Exception) {
                // If the exception has no message, the text shows "null" after the colon.
                _event.emit("安装失败: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun installFromFile(filePath: String) {
        _isLoading.value = true
        viewModelScope.launch {
            try {
                val result = pluginManager.installFromFile(filePath)
                if (result != null) {
                    _event.emit("已安装插件: ${result.name}")
                } else {
                    _event.emit("安装失败，文件格式不正确")
                }
            } catch (e: Exception) {
                _event.emit("安装失败: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun installFromFiles(filePaths: List<String>) {
        if (filePaths.isEmpty()) {
            viewModelScope.launch { _event.emit("未选择任何文件") }
            return
        }
        _isLoading.value = true
        viewModelScope.launch {
            try {
                var count = 0
                // Files install one after another; three paths where two return a plugin report 2.
                // An exception on any path skips the remaining paths and the partial count,
                // falling through to the catch.
                for (path in filePaths) {
                    val result = pluginManager.installFromFile(path)
                    if (result != null) count++
                }
                if (count > 0) {
                    _event.emit("已安装 $count 个插件")
                } else {
                    _event.emit("安装失败，未找到有效插件")
                }
            } catch (e: Exception) {
                _event.emit("安装失败: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun installFromFolder(folderPath: String) {
        if (folderPath.isBlank()) {
            viewModelScope.launch { _event.emit("未选择文件夹") }
            return
        }
        _isLoading.value = true
        viewModelScope.launch {
            try {
                val results = pluginManager.installFromFolder(folderPath)
                if (results.isNotEmpty()) {
                    _event.emit("已从文件夹导入 ${results.size} 个插件")
                } else {
                    _event.emit("文件夹中未找到有效的 JS 插件")
                }
            } catch (e: Exception) {
                _event.emit("文件夹导入失败: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun togglePlugin(id: String, enable: Boolean) {
        viewModelScope.launch {
            // The confirmation follows the manager call, so it is emitted only once that call
            // returns without throwing.
            if (enable) pluginManager.enable(id) else pluginManager.disable(id)
            _event.emit(if (enable) "已启用" else "已禁用")
        }
    }

    fun uninstall(id: String) {
        viewModelScope.launch {
            pluginManager.uninstall(id)
            _event.emit("已卸载")
        }
    }

    /**
     * Updating does not touch isLoading, so no spinner shows while it runs.
     */
    fun update(id: String) {
        viewModelScope.launch {
            try {
                val result = pluginManager.updatePlugin(id)
                _event.emit(if (result != null) "已更新: ${result.name}" else "更新失败")
            } catch (e: Exception) {
                _event.emit("更新失败: ${e.message}")
            }
        }
    }

    fun updateAll() {
        viewModelScope.launch {
            // Only plugins with a source address qualify. plugins.value is the snapshot held by
            // stateIn; if nothing has collected plugins yet it is still the empty initial list,
            // giving the no-updatable message.
            val updatable = plugins.value.filter { it.sourceUrl.isNotBlank() }
            if (updatable.isEmpty()) {
                _event.emit("没有可更新的插件")
                return@launch
            }
            var count = 0
            for (p in updatable) {
                // Updates run sequentially and only non-null results count; 4 updatable plugins
                // with one null result report 3.
                val result = pluginManager.updatePlugin(p.id)
                if (result != null) count++
            }
            _event.emit("已更新 $count 个插件")
        }
    }
}
