package com.milanix.musicplayer.data.plugin.protocol

import com.google.gson.Gson
import com.google.gson.JsonObject

private fun JsonObject.str(key: String) = get(key)?.asString ?: ""
private fun JsonObject.long(key: String) = get(key)?.asLong ?: 0L

/** 基于 URL 特征推断音频格式 */
private fun guessFormat(url: String): String = when {
    url.contains(".flac") -> "flac"
    url.contains("") -> ""
    url.contains(".wav") -> "wav"
    url.contains("") || url.contains("") -> ""
    else -> ""
}

/** 从边界结果中提取 URL：尝试 JSON 解析，回退到直接字符串 */
private fun extractStringResult(json: String): String {
    return try {
        if (json.startsWith("\"") && json.endsWith("\"")) {
            json.trim(*charArrayOf())
        } else if (json.startsWith("{") || json.startsWith("[")) {
            val obj = Gson().fromJson(json, JsonObject::class.java)
            obj.get("url")?.asString ?: obj.get("data")?.asString ?: json
        } else json
    } catch (_: Exception) { json }
}

/** 转义 JS 字符串中的特殊字符 */
private fun String.escapeJs() = replace("'", "\\'").replace("\n", "")
