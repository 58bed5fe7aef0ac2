/*
 * Pairs one song id with the sortOrder value assigned to it.
 */
package com.milanix.musicplayer.data.remote.dto

data class ReorderItem(
    val songId: String,
    val sortOrder: Int
)
