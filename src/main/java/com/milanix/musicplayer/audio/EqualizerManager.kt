/*
 * Manages the Android equalizer, bass boost and virtualizer effects attached to one audio session,
 * and publishes their settings as an observable state. The single shared instance comes from
 * getInstance(). initialize() must run with a non-zero session before any setting reaches the
 * audio, since until then the effect fields are null and setters only update the state. Every
 * setter writes the state first and then pushes the change to whichever effects exist, and
 * applyCurrentSettings() replays the whole state after each (re)initialization or preset change.
 * Headset changes switch between the earphone and speaker preset lists unless the user has made
 * custom band edits.
 */
package com.milanix.musicplayer.audio

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class EqualizerManager private constructor() {

    /**
     * Each effect is null until initialize() succeeds for it, and again after release(), so every
     * use goes through a null-safe call.
     */
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var virtualizer: Virtualizer? = null

    private var isInitialized = false
    private var isEqualizerAvailable = false
    /**
     * Zero means no session is attached; reinitialize() compares against this to skip redundant
     * rebuilds.
     */
    private var audioSessionId: Int = 0

    private val _state = MutableStateFlow(EqualizerState())
    val state: StateFlow<EqualizerState> = _state.asStateFlow()

    /**
     * Center frequencies in Hz, one per device band; the five defaults stand in until a device
     * equalizer reports its bands.
     */
    private var deviceBandFrequencies: IntArray = DEFAULT_BAND_FREQUENCIES
    
    private var pendingSettings: EqualizerState? = null

    fun initialize(audioSessionId: Int, isPlaying: Boolean = false) {
        Log.d(TAG, "=== Equalizer Initialize START ===")
        Log.d(TAG, "Initializing equalizer with session: $audioSessionId, isPlaying: $isPlaying")
        
        // The current state is captured before the effects are rebuilt, so settings chosen while
        // no session existed are applied to the new effects.
        this.audioSessionId = audioSessionId
        val currentState = _state.value
        
        pendingSettings = currentState
        
        Log.d(TAG, "Current EQ state before init: enabled=${currentState.enabled}, mode=${currentState.mode}")

        // Any effects from an earlier session are released first, so each session holds at most
        // one instance of each effect.
        releaseEffects()

        isEqualizerAvailable = false
        
        // A zero session returns here with all effects released and isInitialized left unchanged.
        if (audioSessionId == 0) {
            Log.w(TAG, "Audio session ID is 0, CANNOT initialize equalizer - audio session not ready")
            return
        }

        try {
            // Priority 0 is passed to each effect constructor; each starts enabled or disabled to
            // match the saved state.
            equalizer = Equalizer(0, audioSessionId).apply {
                enabled = currentState.enabled
            }
            Log.d(TAG, "Equalizer created successfully, enabled: ${equalizer?.enabled}")
            
            val numberOfBands = equalizer?.numberOfBands?.toInt() ?: 0
            Log.d(TAG, "Number of EQ bands: $numberOfBands")
            
            if (numberOfBands < 1) {
                Log.w(TAG, "Equalizer not supported - no bands available")
            } else {
                isEqualizerAvailable = true
                Log.d(TAG, "Equalizer is AVAILABLE with $numberOfBands bands")
                
                // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz; the default
                // table is only the fallback when the equalizer reference is null.
                deviceBandFrequencies = IntArray(numberOfBands) { index ->
                    equalizer?.getCenterFreq(index.toShort())?.div(1000) 
                        ?: if (index < DEFAULT_BAND_FREQUENCIES.size) DEFAULT_BAND_FREQUENCIES[index] else 0
                }
                Log.d(TAG, "Device band frequencies: ${deviceBandFrequencies.joinToString()}")
            }
            
            // Band levels are in millibels; ±1500 is assumed when the device reports no range.
            val minEQLevel = equalizer?.bandLevelRange?.getOrNull(0) ?: -1500
            val maxEQLevel = equalizer?.bandLevelRange?.getOrNull(1) ?: 1500
            Log.d(TAG, "Device EQ range: $minEQLevel to $maxEQLevel")
            
            // The saved levels are fitted to the device band count: five saved levels on a
            // three-band device keep the first three, and on a six-band device one 0 is appended.
            // If the equalizer constructor throws, this update is skipped.
            _state.value = _state.value.copy(
                bandLevels = currentState.bandLevels.take(numberOfBands)
                    .toShortArray().let { levels ->
                        if (levels.size < numberOfBands) {
                            levels + ShortArray(numberOfBands - levels.size) { 0 }
                        } else levels
                    },
                minLevel = minEQLevel,
                maxLevel = maxEQLevel
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize equalizer: ${e.message}", e)
        }
        
        try {
            bassBoost = BassBoost(0, audioSessionId).apply {
                enabled = currentState.enabled
            }
            Log.d(TAG, "BassBoost created, enabled: ${bassBoost?.enabled}, hasControl: ${bassBoost?.hasControl()}")
            
            // An effect without control is dropped, so later setters and applyCurrentSettings()
            // skip it entirely; one with control but no strength support is kept.
            if (bassBoost?.hasControl() == false) {
                Log.w(TAG, "BassBoost has NO CONTROL - not supported on this device")
                bassBoost = null
            } else if (bassBoost?.strengthSupported == false) {
                Log.w(TAG, "BassBoost strength not supported")
            } else {
                Log.d(TAG, "BassBoost strength IS supported")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize BassBoost: ${e.message}", e)
            bassBoost = null
        }
        
        try {
            virtualizer = Virtualizer(0, audioSessionId).apply {
                enabled = currentState.enabled
            }
            Log.d(TAG, "Virtualizer created, enabled: ${virtualizer?.enabled}, hasControl: ${virtualizer?.hasControl()}")
            
            if (virtualizer?.hasControl() == false) {
                Log.w(TAG, "Virtualizer has NO CONTROL - not supported on this device")
                virtualizer = null
            } else if (virtualizer?.strengthSupported == false) {
                Log.w(TAG, "Virtualizer strength not supported")
            } else {
                Log.d(TAG, "Virtualizer strength IS supported")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Virtualizer: ${e.message}", e)
            virtualizer = null
        }

        // Set even when every effect failed, so reinitialize() will not retry the same session.
        this.isInitialized = true
        
        // Pushes the saved band levels and strengths into the freshly created effects.
        applyCurrentSettings()
        
        Log.d(TAG, "=== Equalizer Initialize END ===")
        Log.d(TAG, "Summary: EQ_AVAILABLE=$isEqualizerAvailable, BASS=${bassBoost != null}, VIRT=${virtualizer != null}")
        
        if (!isEqualizerAvailable && bassBoost == null && virtualizer == null) {
            Log.w(TAG, "WARNING: No audio effects available on this device!")
        } else {
            Log.d(TAG, "Audio effects initialized successfully!")
        }
    }
    
    private fun releaseEffects() {
        // A single try covers all three releases, but every field is nulled afterwards whether or
        // not a release threw.
        try {
            equalizer?.release()
            bassBoost?.release()
            virtualizer?.release()
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing effects", e)
        }
        equalizer = null
        bassBoost = null
        virtualizer = null
    }

    /**
     * After this, reinitialize() with any positive session rebuilds the effects.
     */
    fun release() {
        releaseEffects()
        isInitialized = false
        audioSessionId = 0
    }

    fun reinitialize(audioSessionId: Int) {
        // Rebuilds only for a positive session that differs from the current one, or when nothing
        // is initialized yet; a repeated call with the same session is a no-op.
        if (audioSessionId > 0 && (this.audioSessionId != audioSessionId || !isInitialized)) {
            Log.d(TAG, "Reinitializing equalizer with session: $audioSessionId")
            initialize(audioSessionId, true)
        }
    }

    fun isInitialized(): Boolean = isInitialized

    fun setEnabled(enabled: Boolean) {
        _state.value = _state.value.copy(enabled = enabled)
        equalizer?.enabled = enabled
        bassBoost?.enabled = enabled
        // The virtualizer stays off outside earphone mode even when effects are enabled.
        virtualizer?.enabled = enabled && _state.value.mode == EqMode.EARPHONE
        Log.d(TAG, "Equalizer enabled: $enabled")
    }

    fun setMode(mode: EqMode) {
        // Any mode other than EARPHONE, CUSTOM included, uses the speaker presets.
        val presets = when (mode) {
            EqMode.EARPHONE -> EARPHONE_PRESETS
            else -> SPEAKER_PRESETS
        }

        val currentPreset = _state.value.currentPreset
        // A preset is kept across modes only when the new list has one with the same name; the two
        // shown lists share no names, so switching from earphone "rock" to speaker selects
        // "speaker_bass", while setting the same mode again keeps the current preset.
        val preset = if (currentPreset != null) {
            presets.find { it.name == currentPreset.name } ?: presets.first()
        } else {
            presets.first()
        }

        _state.value = _state.value.copy(
            mode = mode,
            currentPreset = preset,
            virtualizerEnabled = mode == EqMode.EARPHONE
        )
        // The same rule as setEnabled(): a switch to earphone mode turns the virtualizer back on.
        virtualizer?.enabled = _state.value.enabled && mode == EqMode.EARPHONE
        applyPreset(preset)
        Log.d(TAG, "Mode set to: $mode")
    }

    /**
     * The bands are copied so that later band edits never write into the shared preset arrays, and
     * fitted to the device's band count as in initialize(): bands past the preset's five get 0.
     */
    fun applyPreset(preset: EqPreset) {
        _state.value = _state.value.copy(
            currentPreset = preset,
            bandLevels = preset.bands.copyOf(getBandCount()),
            bassBoostStrength = preset.bassBoost,
            virtualizerStrength = preset.virtualizer
        )
        applyCurrentSettings()
    }

    /**
     * Valid bands run from 0 to the device band count minus one, or to BAND_COUNT minus one with
     * no equalizer; out-of-range bands are ignored without error.
     */
    fun setBandLevel(band: Int, level: Short) {
        val maxBands = equalizer?.numberOfBands?.toInt() ?: BAND_COUNT
        if (band < 0 || band >= maxBands) return

        // The array is cloned so the new state holds a separate array from the previous one.
        val currentLevels = _state.value.bandLevels.clone()
        currentLevels[band] = level

        // Any manual band edit moves to CUSTOM mode and clears the preset, which also stops
        // updateHeadsetState() from switching presets.
        _state.value = _state.value.copy(
            bandLevels = currentLevels,
            mode = EqMode.CUSTOM,
            currentPreset = null
        )

        try {
            equalizer?.setBandLevel(band.toShort(), level)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set band level", e)
        }
    }

    fun setBassBoost(strength: Int) {
        // Strength is clamped to the platform's 0–1000 range: 1500 becomes 1000 and -5 becomes 0.
        val clampedStrength = strength.coerceIn(0, 1000)
        _state.value = _state.value.copy(bassBoostStrength = clampedStrength)

        try {
            bassBoost?.setStrength(clampedStrength.toShort())
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set bass boost", e)
        }
    }

    fun setVirtualizer(strength: Int) {
        // Stored even in speaker mode, but applyCurrentSettings() sends 0 to the virtualizer
        // unless the mode is EARPHONE.
        val clampedStrength = strength.coerceIn(0, 1000)
        _state.value = _state.value.copy(virtualizerStrength = clampedStrength)

        try {
            virtualizer?.setStrength(clampedStrength.toShort())
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set virtualizer", e)
        }
    }

    /**
     * Follows the same mode-to-list rule as setMode(), so CUSTOM lists the speaker presets.
     */
    fun getPresets(): List<EqPreset> {
        return when (_state.value.mode) {
            EqMode.EARPHONE -> EARPHONE_PRESETS
            else -> SPEAKER_PRESETS
        }
    }

    /**
     * Returns a short label from the Hz table using integer division: 14000 gives "14K", 3600
     * gives "3K" and 910 gives "910"; an out-of-range band gives an empty string.
     */
    fun getBandFrequency(band: Int): String {
        if (band < 0 || band >= deviceBandFrequencies.size) return ""
        val freq = deviceBandFrequencies[band]
        return if (freq >= 1000) "${freq / 1000}K" else "$freq"
    }

    /**
     * Falls back to BAND_COUNT when no equalizer exists, which applyPreset() uses to size its band
     * array.
     */
    fun getBandCount(): Int {
        return equalizer?.numberOfBands?.toInt() ?: BAND_COUNT
    }

    private fun applyCurrentSettings() {
        val state = _state.value
        Log.d(TAG, "=== Apply EQ Settings ===")
        Log.d(TAG, "Band levels: ${state.bandLevels.joinToString()}")
        Log.d(TAG, "BassBoost: ${state.bassBoostStrength}, Virtualizer: ${state.virtualizerStrength}")
        Log.d(TAG, "Mode: ${state.mode}, Enabled: ${state.enabled}")

        Log.d(TAG, "Debug: equalizer=$equalizer, isEqualizerAvailable=$isEqualizerAvailable, bassBoost=$bassBoost, virtualizer=$virtualizer")

        // Each effect is applied in its own try block, so a failure in one does not stop the
        // others from being set.
        try {
            val eq = equalizer
            // Bands are set by their index in the state array, which initialize() and
            // applyPreset() have fitted to the device band count.
            if (eq != null && isEqualizerAvailable) {
                state.bandLevels.forEachIndexed { index, level ->
                    eq.setBandLevel(index.toShort(), level)
                    Log.d(TAG, "Set band $index to level $level")
                }
            } else {
                Log.w(TAG, "Equalizer not available: equalizer=${eq != null}, isEqualizerAvailable=$isEqualizerAvailable")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply EQ bands", e)
        }

        try {
            val bass = bassBoost
            // hasControl() is checked again here because another application can take control of
            // an effect after it was created.
            if (bass != null && bass.hasControl()) {
                bass.setStrength(state.bassBoostStrength.toShort())
                Log.d(TAG, "BassBoost strength set to: ${state.bassBoostStrength}")
            } else {
                Log.w(TAG, "BassBoost not available: bassBoost=${bass != null}, hasControl=${bass?.hasControl()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply bass boost", e)
        }

        try {
            val virt = virtualizer
            if (virt != null && virt.hasControl()) {
                // The virtualizer only takes effect in earphone mode
                val strength = if (state.mode == EqMode.EARPHONE) state.virtualizerStrength else 0
                virt.setStrength(strength.toShort())
                Log.d(TAG, "Virtualizer strength set to: $strength")
            } else {
                Log.w(TAG, "Virtualizer not available: virtualizer=${virt != null}, hasControl=${virt?.hasControl()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply virtualizer", e)
        }
        
        Log.d(TAG, "=== Apply Settings End ===")
    }

    /**
     * Headset changes only switch between earphone and speaker presets; once the user is in CUSTOM
     * mode, plugging or unplugging leaves their bands alone.
     */
    fun updateHeadsetState(isConnected: Boolean) {
        val newMode = if (isConnected) EqMode.EARPHONE else EqMode.SPEAKER
        val currentMode = _state.value.mode
        if (currentMode != EqMode.CUSTOM) {
            setMode(newMode)
        }
    }

    companion object {
        private const val TAG = "EqualizerManager"
        const val BAND_COUNT = 5

        /**
         * Volatile together with the synchronized re-check in getInstance() means at most one
         * instance is created across threads.
         */
        @Volatile
        private var instance: EqualizerManager? = null

        fun getInstance(): EqualizerManager {
            return instance ?: synchronized(this) {
                instance ?: EqualizerManager().also { instance = it }
            }
        }

        /**
         * Hz values used for band labels before a device equalizer reports its own.
         */
        val DEFAULT_BAND_FREQUENCIES = intArrayOf(60, 230, 910, 3600, 14000)

        /**
         * Band values are millibels for five bands, and bass boost and virtualizer strengths use
         * the 0–1000 scale; applyPreset() copies the arrays rather than using them directly.
         */
        val EARPHONE_PRESETS = listOf(
            EqPreset("bass_boost", "重低音", 
                bands = shortArrayOf(1500, 800, 0, -200, -200), bassBoost = 1000, virtualizer = 500),
            EqPreset("vocal", "人声",
                bands = shortArrayOf(-200, 300, 600, 400, 200), bassBoost = 300, virtualizer = 300),
            EqPreset("classical", "古典",
                bands = shortArrayOf(500, 200, -100, 200, 600), bassBoost = 400, virtualizer = 600),
            EqPreset("electronic", "电子",
                bands = shortArrayOf(1500, 600, -300, 200, 400), bassBoost = 1000, virtualizer = 700),
            EqPreset("pop", "流行",
                bands = shortArrayOf(600, 400, 200, 400, 300), bassBoost = 600, virtualizer = 400),
            EqPreset("rock", "摇滚",
                bands = shortArrayOf(1500, 600, -200, 500, 800), bassBoost = 800, virtualizer = 300),
            EqPreset("extra_bass", "超重低音",
                bands = shortArrayOf(1500, 1000, 0, -300, -300), bassBoost = 1000, virtualizer = 300),
            EqPreset("treble_boost", "清亮高音",
                bands = shortArrayOf(200, 100, 0, 400, 1500), bassBoost = 200, virtualizer = 400)
        )

        /**
         * Every speaker preset has virtualizer strength 0, in line with the virtualizer being
         * disabled outside earphone mode.
         */
        val SPEAKER_PRESETS = listOf(
            EqPreset("speaker_bass", "强劲低音",
                bands = shortArrayOf(1500, 800, 0, -300, -300), bassBoost = 1000, virtualizer = 0),
            EqPreset("speaker_clear", "清亮",
                bands = shortArrayOf(0, 0, 200, 600, 1500), bassBoost = 200, virtualizer = 0),
            EqPreset("speaker_dance", "广场舞",
                bands = shortArrayOf(1500, 1000, 0, 0, 400), bassBoost = 1000, virtualizer = 0),
            EqPreset("speaker_speech", "演讲",
                bands = shortArrayOf(-300, 400, 800, 500, 200), bassBoost = 0, virtualizer = 0),
            EqPreset("speaker_movie", "电影",
                bands = shortArrayOf(800, 600, 200, 400, 600), bassBoost = 800, virtualizer = 0),
            EqPreset("speaker_flat", "均衡",
                bands = shortArrayOf(400, 200, 0, 200, 400), bassBoost = 400, virtualizer = 0),
            EqPreset("speaker_extra_bass", "超重低音",
                bands = shortArrayOf(1500, 1200, 0, -400, -400), bassBoost = 1000, virtualizer = 0),
            EqPreset("speaker_live", "现场",
                bands = shortArrayOf(600, 400, -100, 400, 800), bassBoost = 600, virtualizer = 0)
        )
    }
}
