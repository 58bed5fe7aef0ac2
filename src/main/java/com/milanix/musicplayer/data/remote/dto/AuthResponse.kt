/*
 * Pairs a token string with the user it belongs to.
 */
package com.milanix.musicplayer.data.remote.dto

data class AuthResponse(
    val token: String,
    val user: UserDto,
)
