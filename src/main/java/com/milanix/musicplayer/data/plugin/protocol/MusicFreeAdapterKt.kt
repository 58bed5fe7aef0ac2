package com.milanix.musicplayer.data.plugin.protocol

import com.google.gson.JsonObject

private fun JsonObject.str(key: String) = get(key)?.asString ?: ""

/** 转义 JS 字符串中的特殊字符 */
private fun String.esc() = replace("'", "\\'").replace("\n", "")
