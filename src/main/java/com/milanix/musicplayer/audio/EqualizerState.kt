/*
 * Immutable equalizer snapshot; bandLevels defaults to BAND_COUNT zeros, and being a ShortArray it
 * is compared by reference in data-class equality.
 */
package com.milanix.musicplayer.audio

data class EqualizerState(
    val enabled: Boolean = false,
    val mode: EqMode = EqMode.SPEAKER,
    val currentPreset: EqPreset? = null,
    val bandLevels: ShortArray = ShortArray(EqualizerManager.BAND_COUNT),
    val bassBoostStrength: Int = 0,
    val virtualizerStrength: Int = 0,
    val virtualizerEnabled: Boolean = false,
    val minLevel: Short = -1500,
    val maxLevel: Short = 1500
)
