package com.milanix.musicplayer.data.remote.dto

data class LoginRequest(
    val username: String,
    val password: String,
)
