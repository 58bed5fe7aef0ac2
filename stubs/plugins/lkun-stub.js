/**
 * @name StubLkun
 * @description Stand-in Lkun source: search, play URL, lyric and album import through the stand-in backend
 * @version 1.0.0
 * @author stubs
 */
// Served by the stand-in (stubs/java/stubs/Backend.java), which fills in its own address when serving it.
var BASE = '{{BASE}}';
var QUALITY = { '128': '128k', '320': '320k', flac: 'flac', hires: 'hires', master: 'master' };
var PAGE_SIZE = 20;

function api(path, params) {
  var query = Object.keys(params).map(function (k) {
    return encodeURIComponent(k) + '=' + encodeURIComponent(params[k]);
  }).join('&');
  return fetch(BASE + path + '?' + query).then(function (r) {
    if (!r.ok) throw new Error('HTTP ' + r.status);
    return r.json();
  });
}

function toSong(d) {
  return { id: d.id, name: d.title, artist: d.artist, album: d.album || '', duration: d.duration || 0, cover: d.cover || '' };
}

module.exports = {
  name: 'StubLkun',
  version: '1.0.0',
  author: 'stubs',
  search: function (keyword, page) {
    page = page || 1;
    return api('/api/music/search', { keyword: keyword, page: page, limit: PAGE_SIZE }).then(function (r) {
      return { songs: r.data.map(toSong), hasMore: page * PAGE_SIZE < r.total };
    });
  },
  getUrl: function (id, quality) {
    return api('/api/music/url', { id: id, quality: QUALITY[quality] || '128k' }).then(function (r) { return r.url; });
  },
  getLyric: function (id) {
    return api('/api/music/lyric', { id: id }).then(function (r) { return { lyric: r.lyric, tlyric: r.tlyric || '' }; });
  },
  // url: an album name, or a URL whose last path segment is one.
  getPlaylist: function (url) {
    var album = decodeURIComponent(String(url).split('/').pop());
    return api('/api/music/search', { keyword: album, page: 1, limit: 50 }).then(function (r) {
      return { name: album, songs: r.data.filter(function (d) { return d.album === album; }).map(toSong) };
    });
  }
};
