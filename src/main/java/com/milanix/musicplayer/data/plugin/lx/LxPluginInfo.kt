/*
 * Holds a plugin's descriptive text fields, each defaulting to an empty string.
 */
package com.milanix.musicplayer.data.plugin.lx

data class LxPluginInfo(
    val name: String = "",
    val version: String = "",
    val author: String = "",
    val description: String = "",
    val homepage: String = ""
)
