/*
 * Pairs a required url with an optional type that defaults to null.
 */
package com.milanix.musicplayer.data.remote.dto

data class InstallUrlRequest(
    val url: String,
    val type: String? = null,
)
