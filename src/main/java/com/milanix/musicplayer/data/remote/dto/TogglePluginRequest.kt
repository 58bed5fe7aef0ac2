/*
 * Carries only the isActive flag, matching the field in PluginDto.
 */
package com.milanix.musicplayer.data.remote.dto

data class TogglePluginRequest(
    val isActive: Boolean
)
