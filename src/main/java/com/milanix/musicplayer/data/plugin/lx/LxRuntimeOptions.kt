/*
 * Holds a call timeout (default 5000 ms), an HTTP flag and allowed hosts.
 */
package com.milanix.musicplayer.data.plugin.lx

data class LxRuntimeOptions(
    val callTimeoutMs: Long = 5000L,
    val allowHttp: Boolean = false,
    val hostWhitelist: Set<String> = emptySet(),
)
