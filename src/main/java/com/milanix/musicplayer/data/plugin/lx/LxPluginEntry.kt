/*
 * Records a plugin's id, uri, info, source list and initialized flag, which defaults to true.
 */
package com.milanix.musicplayer.data.plugin.lx

data class LxPluginEntry(
    val id: String,
    val uri: String,
    val info: LxPluginInfo = LxPluginInfo(),
    val sources: List<String> = emptyList(),
    val initialized: Boolean = true
)
