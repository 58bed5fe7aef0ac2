/*
 * Holds theme, quality, download path and auto-sync preferences, each with a default.
 */
package com.milanix.musicplayer.data.remote.dto

data class UserPreferenceDto(
    val theme: String? = "default",
    val quality: String? = "standard",
    val downloadPath: String? = null,
    val autoSync: Boolean = true
)
