/**
 * @name StubFree
 * @description Stand-in MusicFree source: search, play URL, lyric and album import through the stand-in backend
 * @version 1.0.0
 * @author stubs
 */
// Served by the stand-in (stubs/java/stubs/Backend.java), which fills in its own address when serving it.
var BASE = '{{BASE}}';
var QUALITY = { standard: '128k', high: '320k', super: 'flac' };
var PAGE_SIZE = 20;

function toItem(d) {
  return { id: d.id, title: d.title, artist: d.artist, album: d.album || '', artwork: d.cover || '', duration: d.duration || 0 };
}

module.exports = {
  platform: 'StubFree',
  version: '1.0.0',
  author: 'stubs',
  srcUrl: BASE + '/plugins/musicfree-stub.js',
  supportedSearchType: ['music'],
  search: async function (query, page, type) {
    if (type !== 'music') return { isEnd: true, data: [] };
    var res = await axios.get(BASE + '/api/music/search', { params: { keyword: query, page: page, limit: PAGE_SIZE } });
    var body = res.data || {};
    return { isEnd: Math.max(1, page) * PAGE_SIZE >= (body.total || 0), data: (body.data || []).map(toItem) };
  },
  getMediaSource: async function (musicItem, quality) {
    var res = await axios.get(BASE + '/api/music/url', { params: { id: musicItem.id, quality: QUALITY[quality] || '128k' } });
    return res.data && res.data.url ? { url: res.data.url } : null;
  },
  getLyric: async function (musicItem) {
    var res = await axios.get(BASE + '/api/music/lyric', { params: { id: musicItem.id } });
    return { rawLrc: (res.data && res.data.lyric) || '', translation: (res.data && res.data.tlyric) || '' };
  },
  // urlLike: an album name, or a URL whose last path segment is one; gives that album's songs.
  importMusicSheet: async function (urlLike) {
    var album = decodeURIComponent(String(urlLike).split('/').pop());
    var res = await axios.get(BASE + '/api/music/search', { params: { keyword: album, page: 1, limit: 50 } });
    return ((res.data && res.data.data) || []).filter(function (d) { return d.album === album; }).map(toItem);
  }
};
