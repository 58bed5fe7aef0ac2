/*
 * Holds the old password alongside the new one that replaces it.
 */
package com.milanix.musicplayer.data.remote.dto

data class ChangePasswordRequest(
    val oldPassword: String,
    val newPassword: String,
)
