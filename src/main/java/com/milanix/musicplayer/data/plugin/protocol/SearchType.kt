/*
 * Lists the four kinds of item a plugin search can ask for.
 */
package com.milanix.musicplayer.data.plugin.protocol

enum class SearchType { SONG, ALBUM, ARTIST, PLAYLIST }
