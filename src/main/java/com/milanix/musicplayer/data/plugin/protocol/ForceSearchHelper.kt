/*
 * Searches a plugin script whose calling convention is unknown by trying a fixed list of JS call
 * expressions in turn. forceSearch builds and filters the candidates, runs each through JsEngine,
 * screens the raw text, and passes usable output to parseGenericSearchResult. That parser accepts
 * the field names of several plugin styles and returns the first page that holds at least one
 * song. buildExtraMap keeps each item's leftover fields on its Song.
 */
package com.milanix.musicplayer.data.plugin.protocol

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.milanix.musicplayer.data.plugin.engine.JsEngine
import com.milanix.musicplayer.domain.model.SearchResult
import com.milanix.musicplayer.domain.model.Song
import kotlin.coroutines.cancellation.CancellationException

object ForceSearchHelper {

    /**
     * The keyword is escaped here for a single-quoted JS literal. Entries in excludeExprs must
     * match the final expression text exactly, with the keyword escaped and the page filled in.
     */
    suspend fun forceSearch(
        jsEngine: JsEngine,
        jsCode: String,
        pluginId: String,
        keyword: String,
        page: Int,
        type: SearchType,
        gson: Gson,
        excludeExprs: Set<String> = emptySet(),
        pluginMeta: JsonObject? = null,
    ): SearchResult {
        // Backslashes are escaped first so the ones added for quotes and newlines are not doubled;
        // it's becomes it\'s inside the quoted argument.
        val escaped = keyword.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
        val expressions = buildSearchAttempts(escaped, page, type)
            .filter { it !in excludeExprs }

        for (expr in expressions) {
            try {
                val json = jsEngine.evaluateAsync(jsCode, expr, pluginMeta)

                // Empty or nullish output means this convention produced nothing, so the next
                // expression runs.
                if (json.isBlank() || json == "undefined" || json == "null") continue
                // A plugin that reports the action as unsupported ends the whole search and skips
                // the remaining expressions.
                if (json.contains("\"action not support\"")) break
                // Output containing the quoted word error anywhere, as a key or a value, counts as
                // a failed attempt and is not parsed.
                if (json.contains("\"error\"")) continue

                val result = parseGenericSearchResult(json, pluginId, gson)
                if (result.songs.isNotEmpty()) return result
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the calling coroutine still stops; any other
                // exception only moves on to the next attempt.
                throw e
            } catch (_: Exception) { }
        }

        return SearchResult()
    }

    // Candidate search calls covering the different plugin API conventions, tried in order.
    private fun buildSearchAttempts(escaped: String, page: Int, type: SearchType): List<String> {
        // The two vocabularies differ. mfType goes to module.exports.search, and lxType goes to
        // musicapi.search and the lx request handler, so ARTIST is sent as artist in one and
        // singer in the other.
        val mfType = when (type) {
            SearchType.SONG -> "music"
            SearchType.ALBUM -> "album"
            SearchType.ARTIST -> "artist"
            SearchType.PLAYLIST -> "sheet"
        }
        val lxType = when (type) {
            SearchType.SONG -> "song"
            SearchType.ALBUM -> "album"
            SearchType.ARTIST -> "singer"
            SearchType.PLAYLIST -> "songList"
        }
        return listOf(
            "module.exports.search('$escaped', $page, '$mfType')",
            "module.exports.search('$escaped', $page)",
            "musicapi.search('$escaped', $page, '$lxType')",
            "(function(){ var h = globalThis.lx && globalThis.lx._handlers && globalThis.lx._handlers.request; if (!h) return null; return h('search', '', {keyword:'$escaped',page:$page,type:'$lxType'}); })()",
            "(module.exports.default || module.exports).search('$escaped', $page, '$mfType')",
            "(module.exports.default || module.exports).search('$escaped', $page)",
        )
    }

    fun parseGenericSearchResult(json: String, pluginId: String, gson: Gson): SearchResult {
        return try {
            val obj = gson.fromJson(json, JsonObject::class.java) ?: return SearchResult()
            if (obj.has("error")) return SearchResult()

            // The first array present among data, list, songs and result is used; if none is
            // present, the result is empty.
            val arr = obj.getAsJsonArray("data")
                ?: obj.getAsJsonArray("list")
                ?: obj.getAsJsonArray("songs")
                ?: obj.getAsJsonArray("result")
                ?: return SearchResult()

            val songs = arr.mapNotNull { item ->
                try {
                    val o = item.asJsonObject
                    // Items with neither id nor songmid are dropped. A kept id is prefixed with
                    // pluginId, so plugin p and id 42 give p_42.
                    val id = o.str("id").ifBlank { o.str("songmid") }
                    if (id.isBlank()) return@mapNotNull null
                    // duration is used as given; otherwise interval is multiplied by 1000, so
                    // interval 215 gives 215000. A field that cannot be read drops only this item.
                    Song(
                        id = "${pluginId}_${id}",
                        title = o.str("title").ifBlank { o.str("name") },
                        artist = o.str("artist").ifBlank { o.str("singer") },
                        album = o.str("album").ifBlank { o.str("albumName") },
                        duration = o.opt("duration")?.asLong
                            ?: (o.opt("interval")?.asLong ?: 0L) * 1000,
                        coverUrl = o.str("artwork").ifBlank {
                            o.str("cover").ifBlank { o.str("img").ifBlank { o.str("pic") } }
                        },
                        sourceId = pluginId,
                        platformId = id,
                        extra = buildExtraMap(o),
                    )
                } catch (_: Exception) { null }
            }

            // isEnd takes precedence, then hasMore, then the page counters. allPage 3 with page 2
            // gives true, and allPage 3 with page 3 gives false. An isEnd holding JSON null reads
            // as ended.
            val hasMore = when {
                obj.has("isEnd") -> !(obj.opt("isEnd")?.asBoolean ?: true)
                obj.has("hasMore") -> obj.opt("hasMore")?.asBoolean ?: false
                obj.has("allPage") && obj.has("page") ->
                    (obj.opt("allPage")?.asInt ?: 1) > (obj.opt("page")?.asInt ?: 1)
                else -> false
            }

            SearchResult(songs = songs, hasMore = hasMore)
        } catch (_: Exception) {
            SearchResult()
        }
    }

    /**
     * skipKeys lists exactly the keys read into Song fields above, so extra holds only the other
     * primitive values; objects, arrays and JSON nulls are left out.
     */
    private fun buildExtraMap(obj: JsonObject): Map<String, String> {
        val skipKeys = setOf("id", "title", "artist", "album", "artwork", "duration",
            "name", "singer", "cover", "songmid", "albumName", "img", "pic", "interval")
        val extra = mutableMapOf<String, String>()
        for ((key, value) in obj.entrySet()) {
            if (key in skipKeys) continue
            if (value.isJsonPrimitive) {
                try { extra[key] = value.asString } catch (_: Exception) {}
            }
        }
        return extra
    }

    private fun JsonObject.str(key: String): String = opt(key)?.asString ?: ""
}

/**
 * A JSON null reads as absent, so its field takes the same default as a missing one. The plugin
 * adapters read their results through this too.
 */
internal fun JsonObject.opt(key: String) = get(key)?.takeUnless { it.isJsonNull }
