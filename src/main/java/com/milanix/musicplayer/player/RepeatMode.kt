/*
 * Lists the three repeat settings a player can use: OFF, ONE and ALL.
 */
package com.milanix.musicplayer.player

enum class RepeatMode {
    OFF,
    ONE,
    ALL
}
