package com.milanix.musicplayer.data.remote.dto

data class MessageResponse(
    val message: String,
)
