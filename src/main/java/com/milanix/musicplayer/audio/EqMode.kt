/*
 * Selects which equalizer profile applies: earphone, speaker or user-defined.
 */
package com.milanix.musicplayer.audio

/** 均衡器模式：耳机、外放、自定义 */
enum class EqMode {
    EARPHONE,
    SPEAKER,
    CUSTOM
}
