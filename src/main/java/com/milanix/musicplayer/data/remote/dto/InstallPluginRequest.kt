package com.milanix.musicplayer.data.remote.dto

/**
 * 安装插件请求 body
 */
data class InstallPluginRequest(
    val name: String? = null,
    val type: String? = null,
    val script: String,
    val meta: Map<String, String?>? = null,
)
