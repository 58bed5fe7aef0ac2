/*
 * User profile record: id, username and email are required, while avatar, preferences and
 * createdAt are nullable.
 */
package com.milanix.musicplayer.data.remote.dto

data class ProfileDto(
    val id: String,
    val username: String,
    val email: String,
    val avatar: String? = null,
    val preferences: UserPreferenceDto? = null,
    val createdAt: String? = null
)
