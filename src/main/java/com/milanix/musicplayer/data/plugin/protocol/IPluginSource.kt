/*
 * Declares what the app calls on any plugin-backed music source: its identity and type, a declared
 * capability set, and suspend functions for search, play URLs, lyrics, covers, catalog pages and
 * playlist import. Lookups that can find nothing return a nullable value or a list, and
 * GenericJsAdapter, for one, answers its unsupported calls with null or an empty list.
 */
package com.milanix.musicplayer.data.plugin.protocol

import com.milanix.musicplayer.domain.model.Album
import com.milanix.musicplayer.domain.model.Artist
import com.milanix.musicplayer.domain.model.LyricLine
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.PlayUrl
import com.milanix.musicplayer.domain.model.Playlist
import com.milanix.musicplayer.domain.model.PluginCapability
import com.milanix.musicplayer.domain.model.PluginType
import com.milanix.musicplayer.domain.model.SearchResult
import com.milanix.musicplayer.domain.model.Song

/**
 * A music source backed by a plugin, identified by pluginId.
 */
interface IPluginSource {
    val pluginId: String
    val pluginName: String
    val pluginType: PluginType
    val capabilities: Set<PluginCapability>

    /**
     * Callers that omit type search for songs.
     */
    suspend fun search(keyword: String, page: Int, type: SearchType = SearchType.SONG): SearchResult
    suspend fun getRecommend(): List<Song>
    suspend fun getPlayUrl(song: Song, quality: MusicQuality): PlayUrl?
    suspend fun getLyric(song: Song): List<LyricLine>
    suspend fun getCover(song: Song): String?
    suspend fun getAlbumDetail(albumId: String): Album?
    suspend fun getArtistDetail(artistId: String): Artist?
    suspend fun getTopLists(): List<Playlist>
    suspend fun importPlaylist(url: String): Playlist?
}
