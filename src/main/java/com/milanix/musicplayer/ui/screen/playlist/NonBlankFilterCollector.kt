/*
 * Wraps a collector, passing on only strings containing a non-whitespace character.
 */
package com.milanix.musicplayer.ui.screen.playlist

import kotlinx.coroutines.flow.FlowCollector

    class NonBlankFilterCollector(private val downstream: FlowCollector<String>) : FlowCollector<String> {
        override suspend fun emit(value: String) {
            // Blank values are dropped silently.
            if (value.isNotBlank()) downstream.emit(value)
        }
    }
