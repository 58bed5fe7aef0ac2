/*
 * Holds a user's id, username, email and optional avatar.
 */
package com.milanix.musicplayer.data.remote.dto

data class UserDto(
    val id: String,
    val username: String,
    val email: String,
    val avatar: String? = null
)
