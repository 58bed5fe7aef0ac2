/*
 * One search tab: a label plus either a backend platform id or a plugin id.
 */
package com.milanix.musicplayer.viewmodel

internal data class SourceTab(
    val displayName: String,
    val backendPlatformId: String? = null,
    val pluginId: String? = null
)
