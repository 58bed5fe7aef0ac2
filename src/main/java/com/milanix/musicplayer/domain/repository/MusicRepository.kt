/*
 * Contract for fetching music data. It covers keyword search by page (default 1), play URLs for a
 * chosen quality, lyrics as lines, a cover string, and filled-in artist and album details. Every
 * call is a one-shot suspend call. sourceId is optional for search but required for artist and
 * album detail.
 */
package com.milanix.musicplayer.domain.repository

import com.milanix.musicplayer.domain.model.Album
import com.milanix.musicplayer.domain.model.Artist
import com.milanix.musicplayer.domain.model.LyricLine
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.PlayUrl
import com.milanix.musicplayer.domain.model.SearchResult
import com.milanix.musicplayer.domain.model.Song

interface MusicRepository {
    suspend fun search(keyword: String, page: Int = 1, sourceId: String? = null): SearchResult
    suspend fun getPlayUrl(song: Song, quality: MusicQuality): PlayUrl
    suspend fun getLyric(song: Song): List<LyricLine>
    suspend fun getCover(song: Song): String
    suspend fun getArtistDetail(artist: Artist, sourceId: String): Artist
    suspend fun getAlbumDetail(album: Album, sourceId: String): Album
}
