package com.milanix.musicplayer.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * type holds a PluginType name; filePath is the installed script.
 */
@Entity(tableName = "plugins")
data class PluginEntity(
    @PrimaryKey val id: String,
    val name: String,
    val version: String = "",
    val author: String = "",
    val description: String = "",
    val type: String,
    val filePath: String,
    val sourceUrl: String = "",
    val enabled: Boolean = true,
)
