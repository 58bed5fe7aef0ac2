/*
 * Plugin record: only id and name are required; the others default to null, and isActive defaults
 * to true.
 */
package com.milanix.musicplayer.data.remote.dto

data class PluginDto(
    val id: String,
    val name: String,
    val version: String? = null,
    val type: String? = null,
    val author: String? = null,
    val description: String? = null,
    val isActive: Boolean = true,
    val createdAt: String? = null
)
