/*
 * Exposes only the non-blank strings of an upstream flow.
 */
package com.milanix.musicplayer.ui.screen.playlist

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NonBlankFilterFlow(private val upstream: Flow<String>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call collects upstream anew, through its own fresh filter.
        upstream.collect(NonBlankFilterCollector(collector))
    }
}
