/**
 * @name 本地测试音源
 * @description Stand-in LX source: answers musicUrl and lyric by asking the stand-in server through lx.request
 * @version 1.0.0
 * @author stubs
 * @homepage {{LX_BASE}}
 */
// Served by the stand-in (stubs/java/stubs/Backend.java), which fills in its own https address when serving it.
var API = '{{LX_BASE}}'
var EVENT = globalThis.lx.EVENT_NAMES
var QUALITYS = ['128k', '320k', 'flac']
var NAMES = { kw: '酷我音乐', wy: '网易云', tx: 'QQ音乐', kg: '酷狗音乐' }

// The song's id in the id space of its source.
function idOf(source, musicInfo) {
  if (source === 'kw') return musicInfo.rid || musicInfo.id || musicInfo.songmid
  if (source === 'tx') return musicInfo.songmid || musicInfo.mid || musicInfo.id
  if (source === 'kg') return musicInfo.hash || musicInfo.id
  return musicInfo.id || musicInfo.songmid
}

function ask(path, params) {
  var query = Object.keys(params).map(function (k) {
    return encodeURIComponent(k) + '=' + encodeURIComponent(params[k] == null ? '' : params[k])
  }).join('&')
  return new Promise(function (resolve, reject) {
    lx.request(API + path + '?' + query, { method: 'GET', headers: { Accept: 'application/json' } }, function (err, resp) {
      if (err) return reject(err instanceof Error ? err : new Error(String(err)))
      var body = resp.body
      if (typeof body === 'string') {
        try { body = JSON.parse(body) } catch (e) { return reject(new Error('bad reply')) }
      }
      if (!body || body.code !== 0) return reject(new Error((body && body.msg) || 'HTTP ' + resp.statusCode))
      resolve(body)
    })
  })
}

lx.on(EVENT.request, function (req) {
  var info = req.info || {}
  var id = idOf(req.source, info.musicInfo || {})
  if (req.action === 'musicUrl') {
    return ask('/lx/url', { source: req.source, id: id, quality: info.type || '128k' })
      .then(function (r) { return r.url })
  }
  if (req.action === 'lyric') {
    return ask('/lx/lyric', { source: req.source, id: id })
      .then(function (r) { return { lyric: r.lyric, tlyric: r.tlyric || '', rlyric: '', lxlyric: '' } })
  }
  return Promise.reject(new Error('action not support'))
})

var sources = {}
Object.keys(NAMES).forEach(function (key) {
  sources[key] = { name: NAMES[key], type: 'music', actions: ['musicUrl', 'lyric'], qualitys: QUALITYS }
})
lx.send(EVENT.inited, { openDevTools: false, sources: sources })
