/**
 * @name StubGeneric
 * @description Stand-in generic source (no known plugin shape): search, play and lyric through the stand-in backend
 * @version 1.0.0
 * @author stubs
 */
// Served by the stand-in (stubs/java/stubs/Backend.java), which fills in its own address when serving it.
// Uses the host's synchronous http bridge and fills the CommonJS exports object.
var BASE = '{{BASE}}';
var PAGE_SIZE = 20;

function call(path, params) {
  var query = Object.keys(params).map(function (k) {
    return encodeURIComponent(k) + '=' + encodeURIComponent(params[k]);
  }).join('&');
  var r = http.get(BASE + path + '?' + query);
  if (r.statusCode !== 200) throw new Error('HTTP ' + r.statusCode);
  return r.data;
}

exports.search = function (keyword, page) {
  page = page || 1;
  var r = call('/api/music/search', { keyword: keyword, page: page, limit: PAGE_SIZE });
  return {
    data: r.data.map(function (d) {
      return { id: d.id, title: d.title, artist: d.artist, album: d.album || '', artwork: d.cover || '', duration: d.duration || 0 };
    }),
    isEnd: page * PAGE_SIZE >= r.total
  };
};

exports.play = function (item) {
  var playUrl = call('/api/music/url', { id: item.id || item[''], quality: '320k' }).url;
  return { url: playUrl };
};

exports.getLyric = function (item) {
  var r = call('/api/music/lyric', { id: item.id || item[''] });
  return { lyric: r.lyric, translation: r.tlyric || '' };
};
