/*
 * Describes one source by key; its name defaults to the key.
 */
package com.milanix.musicplayer.data.plugin.lx

data class LxSourceMeta(
    val key: String,
    val name: String = key,
    val qualitys: List<String> = emptyList(),
    val actions: List<String> = emptyList(),
)
