/*
 * Wraps ReorderItem entries so a whole ordering travels as one object.
 */
package com.milanix.musicplayer.data.remote.dto

data class ReorderRequest(
    val orders: List<ReorderItem>
)
