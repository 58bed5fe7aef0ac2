package com.milanix.musicplayer.domain.model

/**
 * 已安装插件信息
 */
data class PluginInfo(
    val id: String,
    val name: String,
    val version: String,
    val author: String,
    val description: String,
    val type: PluginType,
    val filePath: String,
    val sourceUrl: String,
    val enabled: Boolean
)
