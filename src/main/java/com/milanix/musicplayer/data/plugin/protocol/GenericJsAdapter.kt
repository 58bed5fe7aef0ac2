package com.milanix.musicplayer.data.plugin.protocol

import com.google.gson.JsonObject

internal fun JsonObject.str(key: String): String = get(key)?.asString ?: ""

/**
 * This is the same escaping as the forced search, for single-quoted JS literals.
 */
internal fun String.esc(): String = replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")

internal fun String.containsAny(vararg keywords: String): Boolean =
    keywords.any { this.contains(it) }
