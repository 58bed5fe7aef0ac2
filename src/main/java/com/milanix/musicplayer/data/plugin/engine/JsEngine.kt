/*
 * Runs third-party JavaScript plugin code inside one hidden WebView and returns each result to a
 * suspending caller as a string. evaluate, evaluateAsync and loadPlugin put shim code in front of
 * the plugin source. The shims are console, a CommonJS module object, http/axios/fetch, crypto and
 * a globalThis.lx object. executeJs then wraps the whole script so that its value is reported
 * through the _NativeBridge interface under a per-call id. The WebView is created lazily on the
 * main thread, and scripts wait until its blank page has loaded, since only then can JS reach the
 * bridge. Bridge calls from JS run HTTP, hashing, Base64 and logging on the native side and return
 * plain strings. evaluate and evaluateAsync turn failures into JSON with an error field, while
 * loadPlugin returns null.
 */
package com.milanix.musicplayer.data.plugin.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * JS 引擎 — 基于 Android WebView 执行三方 JS 插件脚本。
 *
 * 架构：
 * - 使用单例 WebView 执行所有插件 JS，通过 JavaScriptInterface 暴露 HTTP/Crypto 能力
 * - evaluate() 使用 suspendCancellableCoroutine 挂起协程等待 JS 结果
 * - 支持 30 秒超时
 * - JS 侧日志通过 console.log 输出到 logcat
 */
@Singleton
class JsEngine @Inject constructor(
    private val context: Context,
    private val httpClient: OkHttpClient,
    private val gson: Gson
) {
    companion object {
        private const val TAG = "JsEngine"
        /**
         * Seconds before executeJs gives up and resumes with a timeout error; multiplied by 1000
         * for postDelayed.
         */
        private const val JS_TIMEOUT_SECONDS = 30L
    }

    /**
     * Assigned on the main thread in createWebView and read from coroutine threads, hence
     * volatile; stays null until the first executeJs call.
     */
    @Volatile
    private var webView: WebView? = null
    /**
     * WebView creation, evaluateJavascript and the timeout timer are all posted here, because a
     * WebView has to be driven from the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Source of call ids such as c1, c2, ..., so concurrent scripts never share a pendingResults
     * entry.
     */
    private val callIds = AtomicLong()
    /** Completes once the blank page has loaded, which is when _NativeBridge exists in JS. */
    private val pageLoaded = CompletableDeferred<Unit>()

    /**
     * JS 与原生之间的桥接 — 每次执行的结果按其调用 id 交给 pendingResults 中对应的回调
     */
    inner class JsBridge {
        // Filled by executeJs with a callback that resumes its coroutine. Bridge methods run on a
        // WebView background thread while executeJs and the timeout use other threads, so the map
        // is concurrent.
        val pendingResults = ConcurrentHashMap<String, (String) -> Unit>()

        @JavascriptInterface
        fun returnResult(callId: String, result: String?) {
            // A null string coming from JS still produces an error JSON string, so the waiting
            // caller always resumes with text.
            val safeResult = result ?: "{\"error\":\"JS returned null\"}"
            Log.d(TAG, "returnResult: ${safeResult.take(200)}")
            // Removing before invoking makes each id resolve at most once; a result that arrives
            // after the timeout already removed the entry is dropped.
            pendingResults.remove(callId)?.invoke(safeResult)
        }

        @JavascriptInterface
        fun httpSync(method: String, url: String, body: String, headersJson: String): String {
            // Blocks the JS bridge thread until bridgeHttp finishes, so JS sees an ordinary
            // synchronous call returning JSON text.
            return bridgeHttp(method, url, body, headersJson)
        }

        @JavascriptInterface
        fun crypto(method: String, data: String): String {
            // Returns bridgeCrypto's string directly; failures come back as JSON text rather than
            // a thrown JS error.
            return bridgeCrypto(method, data)
        }

        @JavascriptInterface
        fun log(level: String, message: String) {
            // Reached from the console shim in buildBridgeJs; level is LOG, WARN or ERROR there.
            bridgeLog(level, message)
        }
    }

    /**
     * The single bridge instance, registered as _NativeBridge in createWebView and used by
     * executeJs to park callbacks.
     */
    private val jsBridge = JsBridge()

    /**
     * 执行 JS 代码（同步版本）
     */
    suspend fun evaluate(
        jsCode: String,
        functionCall: String,
        pluginMeta: JsonObject? = null
    ): String {
        return try {
            // The script ends with a top-level return, which is only legal because executeJs puts
            // it inside a function.
            val fullScript = buildScript(jsCode, functionCall, pluginMeta)
            executeJs(fullScript)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops instead of receiving an error
            // string.
            throw e
        } catch (e: Exception) {
            "{\"error\": \"${e.message?.replace("\"", "\\\"")}\"}"
        }
    }

    /**
     * 执行 JS 代码（异步版本，支持 async/await）
     * 通过 Promise.then 回调返回结果
     */
    suspend fun evaluateAsync(
        jsCode: String,
        functionCall: String,
        pluginMeta: JsonObject? = null
    ): String {
        return try {
            // Unlike evaluate, this path logs the call and the first 300 characters of the result
            // for tracing plugin behaviour.
            Log.d(TAG, "evaluateAsync call=$functionCall codeLen=${jsCode.length}")

            // functionCall is awaited inside an async function, so it may return a Promise.
            // executeJs then sees a thenable and waits for it to settle.
            val fullScript = buildAsyncScript(jsCode, functionCall, pluginMeta)

            val result = executeJs(fullScript)
            Log.d(TAG, "evaluateAsync result=${result.take(300)}")

            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Same error shape as evaluate, with the stack trace logged as well.
            Log.e(TAG, "evaluateAsync error", e)
            "{\"error\": \"${e.message?.replace("\"", "\\\"")}\"}"
        }
    }

    /**
     * 加载插件并获取元数据
     * 先从源码文本提取元数据，然后调用 JS 获取运行时元数据；
     * 以运行时元数据为主，源码提取的元数据补充缺失字段
     */
    suspend fun loadPlugin(jsCode: String): JsonObject? {
        return try {
            // 1️⃣ 先从源码文本提取元数据
            val sourceMeta = extractMetaFromSource(jsCode)
            // Source metadata is also passed to buildMetaOverrideJs below, so the plugin already
            // sees its own name in lx.currentScriptInfo while it loads.
            Log.d(TAG, "extractMetaFromSource: $sourceMeta")

            // 2️⃣ 再执行 JS 获取运行时元数据
            val metaScript = """
                return (function() {
                    var module = { exports: {} };
                    var exports = module.exports;
                    ${buildLxPolyfillJs()}
                    ${buildMetaOverrideJs(sourceMeta)}
                    try {
                        $jsCode
                    } catch(e) {}
                    if (module.exports && (module.exports.platform || module.exports.search || module.exports.getUrl || module.exports.getMediaSource)) {
                        return JSON.stringify({
                            platform: module.exports.platform || '',
                            name: module.exports.name || module.exports.platform || '',
                            version: module.exports.version || '',
                            author: module.exports.author || '',
                            description: module.exports.description || '',
                            supportedSearchType: module.exports.supportedSearchType || [],
                            srcUrl: module.exports.srcUrl || ''
                        });
                    } else if (typeof musicapi !== 'undefined') {
                        return JSON.stringify({
                            platform: musicapi.name || musicapi.platform || '',
                            name: musicapi.name || '',
                            version: musicapi.version || '',
                            author: musicapi.author || '',
                            description: musicapi.description || ''
                        });
                    }
                    return '{}';
                })()
            """.trimIndent()

            // The meta script runs the plugin with a fresh module object and the lx shim, without
            // the http/crypto shims, and ignores anything the plugin throws. It returns a JSON
            // string of the exported fields, or '{}' when neither module.exports nor a musicapi
            // global identifies a plugin.
            val jsonStr = executeJs(metaScript).trim()
            // A literal null or a blank reply gives an empty object. Text that is not a JSON
            // object makes fromJson throw, so loadPlugin returns null.
            val runtimeMeta = if (jsonStr != "null" && jsonStr.isNotBlank()) {
                gson.fromJson(jsonStr, JsonObject::class.java) ?: JsonObject()
            } else {
                JsonObject()
            }

            // 3️⃣ 合并：以运行时元数据为主，源码提取的元数据补充
            for ((key, value) in sourceMeta.entrySet()) {
                // 如果运行时元数据中没有这个字段或值为空，用源码提取的
                val runtimeVal = runtimeMeta.get(key)?.asString
                // Source values fill only keys that are missing or blank at runtime. A runtime
                // version '' with source 1.2 gives 1.2, while a runtime name A beats a source name
                // B. Runtime JSON has no homepage key, so homepage always comes from the source.
                if (runtimeVal.isNullOrBlank()) {
                    runtimeMeta.add(key, value)
                }
            }

            // A timeout or bridge failure still parses as an object with just an error key, so it
            // reaches here merged with the source fields.
            Log.d(TAG, "loadPlugin final meta: $runtimeMeta")
            runtimeMeta
        } catch (e: Exception) {
            Log.w(TAG, "loadPlugin failed", e)
            // Null tells the caller the plugin could not be loaded at all.
            null
        }
    }

    /**
     * 在 WebView 中执行 JS 脚本
     * 使用 suspendCancellableCoroutine 挂起协程等待 JS 回调
     * The script runs once the page has loaded, and its result reaches only the callback
     * registered under its own call id.
     */
    private suspend fun executeJs(script: String): String {
        // Off the main thread this can block for up to 5 seconds while the WebView is created.
        ensureWebView()
        val callId = "c${callIds.incrementAndGet()}"

        // The script body goes inside its own function so its top-level return works. A thenable
        // result is reported when it settles; strings pass through unchanged and other values are
        // JSON-stringified. Synchronous throws and rejected promises both become {error: ...}.
        val wrappedScript = """
            (function() {
                try {
                    var _r = (function(){ $script })();
                    if (_r && typeof _r.then === 'function') {
                        _r.then(function(v) {
                            _NativeBridge.returnResult('$callId', typeof v === 'string' ? v : JSON.stringify(v));
                        }).catch(function(e) {
                            _NativeBridge.returnResult('$callId', JSON.stringify({error: e.message || String(e)}));
                        });
                    } else {
                        _NativeBridge.returnResult('$callId', typeof _r === 'string' ? _r : JSON.stringify(_r));
                    }
                } catch(e) {
                    _NativeBridge.returnResult('$callId', JSON.stringify({error: e.message || String(e)}));
                }
            })()
        """.trimIndent()

        // The callback is registered before the script is posted, so even an immediate
        // returnResult finds its entry.
        return suspendCancellableCoroutine { cont ->
            jsBridge.pendingResults[callId] = { result ->
                if (cont.isActive) {
                    // The bridge callback, the evaluateJavascript failure path and the timeout
                    // race each other; the isActive checks let only the first one resume.
                    cont.resume(result)
                }
            }

            // Runs at once if the page has already loaded, otherwise when onPageFinished completes
            // pageLoaded. The handler may run on any thread, so the work is posted to the main
            // thread.
            pageLoaded.invokeOnCompletion {
                mainHandler.post {
                    try {
                        // The evaluateJavascript callback is unused; the value arrives through
                        // returnResult, which also covers promises that resolve later.
                        webView?.evaluateJavascript(wrappedScript, null)
                    } catch (e: Exception) {
                        if (cont.isActive) {
                            // Only exceptions thrown by evaluateJavascript itself land here;
                            // errors inside the script are reported by the wrapper.
                            cont.resume("{\"error\":\"${e.message}\"}")
                        }
                    }
                }
            }

            // 超时处理
            mainHandler.postDelayed({
                // The timer is posted for every call. After a normal result it still fires at 30
                // seconds, but it finds nothing to remove and the continuation already inactive.
                jsBridge.pendingResults.remove(callId)
                if (cont.isActive) {
                    cont.resume("{\"error\":\"JS execution timeout\"}")
                }
            }, JS_TIMEOUT_SECONDS * 1000)
        }
    }

    /**
     * 构建完整的 JS 执行脚本（同步版本）
     */
    private fun buildScript(jsCode: String, functionCall: String, pluginMeta: JsonObject?): String {
        // Order matters: the shims create globalThis.lx, the meta override then replaces its
        // currentScriptInfo, then the plugin runs, and finally functionCall's value is returned as
        // a string for executeJs.
        return """
            ${buildBridgeJs()}
            ${buildMetaOverrideJs(pluginMeta)}
            
            // === Plugin Code ===
            { $jsCode }
            
            // === Execute ===
            return (function() {
                try {
                    var _result = $functionCall;
                    return typeof _result === 'string' ? _result : JSON.stringify(_result);
                } catch(e) {
                    return JSON.stringify({error: e.message || String(e)});
                }
            })()
        """.trimIndent()
    }

    /**
     * 构建完整的 JS 执行脚本（异步版本，支持 async/await）
     */
    private fun buildAsyncScript(jsCode: String, functionCall: String, pluginMeta: JsonObject?): String {
        // Same layout as buildScript, but functionCall is awaited, so the returned value is a
        // Promise that executeJs's wrapper chains on.
        return """
            ${buildBridgeJs()}
            ${buildMetaOverrideJs(pluginMeta)}
            
            // === Plugin Code ===
            { $jsCode }
            
            // === Execute (async) ===
            return (async function() {
                try {
                    var _result = await ($functionCall);
                    return typeof _result === 'string' ? _result : JSON.stringify(_result);
                } catch(e) {
                    return JSON.stringify({error: e.message || String(e)});
                }
            })()
        """.trimIndent()
    }

    /**
     * 构建覆盖 globalThis.lx.currentScriptInfo 的 JS 代码
     */
    private fun buildMetaOverrideJs(meta: JsonObject?): String {
        // With no metadata, or no usable name, nothing is emitted and the polyfill's default
        // currentScriptInfo stays.
        if (meta == null) return ""

        // name falls back to platform. For example, {platform: 'kw'} yields the name kw.
        val name = escJs(meta.get("name")?.asString ?: meta.get("platform")?.asString ?: "")
        if (name.isBlank()) return ""

        // A blank description is replaced by the name when the JS is assembled below.
        val desc = escJs(meta.get("description")?.asString ?: "")
        // Missing version and author get fixed defaults.
        val version = escJs(meta.get("version")?.asString ?: "1.0.0")
        val author = escJs(meta.get("author")?.asString ?: "unknown")
        // srcUrl is preferred over homepage, with a fixed URL when both are absent.
        val homepage = escJs(meta.get("srcUrl")?.asString ?: meta.get("homepage")?.asString ?: "https://github.com")

        // Every value is placed between single quotes, which is why each one passed through escJs.
        return """
            // === Override currentScriptInfo with real plugin metadata ===
            if (typeof globalThis !== 'undefined' && globalThis.lx) {
                globalThis.lx.currentScriptInfo = {
                    name: '$name',
                    description: '${desc.ifBlank { name }}',
                    version: '$version',
                    author: '$author',
                    homepage: '$homepage'
                };
            }
        """.trimIndent()
    }

    /**
     * Escapes single quotes and newlines only. It's becomes It\'s, and a line break becomes the
     * two characters \n.
     */
    private fun escJs(s: String): String = s.replace("'", "\\'").replace("\n", "\\n")

    /**
     * 从插件源码文本中提取元数据
     * 支持多种格式：
     * 1. MusicFree 标准注释: @name xxx, @description xxx 等
     * 2. JS 属性赋值: name: "xxx", description: "xxx" 等
     */
    fun extractMetaFromSource(jsCode: String): JsonObject {
        // Each helper skips a field that is already set, so the comment-tag pass wins over the
        // property pass for the same field.
        val meta = JsonObject()
        // Tag search looks only at the first 5000 characters, while the property search below
        // scans the whole source.
        val head = jsCode.take(5000)

        // 1. MusicFree 标准注释格式 (@name, @description, @version 等)
        tryTag(meta, head, "name", "@name\\s+(.+)", "@\\s*名[称字]\\s+(.+)")
        // Patterns are tried in order; a description tag is looked for first as @description and
        // then as @desc.
        tryTag(meta, head, "description", "@description\\s+(.+)", "@desc\\s+(.+)")
        tryTag(meta, head, "version", "@version\\s+(.+)")
        tryTag(meta, head, "author", "@author\\s+(.+)")
        tryTag(meta, head, "homepage", "@homepage\\s+(.+)", "@home\\s+(.+)")

        // 2. JS 对象属性赋值格式 (module.exports = { name: "xxx", ... })
        tryProp(meta, jsCode, "name", "['\"]?name['\"]?\\s*:\\s*['\"]([^'\"]{2,60})['\"]")
        // Keys may be quoted or bare. The value must be quoted and free of quote characters, with
        // lengths of 2–60 for name, 2–200 for description and 1–60 for author. The first match
        // anywhere in the code is taken.
        tryProp(meta, jsCode, "description", "['\"]?description['\"]?\\s*:\\s*['\"]([^'\"]{2,200})['\"]")
        // A version must start with digits, a dot and digits, so "1.0.3" matches but "v1" does
        // not.
        tryProp(meta, jsCode, "version", "['\"]?version['\"]?\\s*:\\s*['\"](\\d+\\.\\d+[^'\"]*?)['\"]")
        tryProp(meta, jsCode, "author", "['\"]?author['\"]?\\s*:\\s*['\"]([^'\"]{1,60})['\"]")
        tryProp(meta, jsCode, "homepage", "['\"]?homepage['\"]?\\s*:\\s*['\"](https?://[^'\"]+)['\"]")

        return meta
    }

    /** 通过注释模式提取字段 */
    private fun tryTag(meta: JsonObject, head: String, field: String, vararg patterns: String) {
        if (meta.has(field)) return
        for (p in patterns) {
            // (.+) cannot cross a newline, so each tag value is the rest of one line.
            Regex(p, RegexOption.MULTILINE).find(head)?.let {
                var value = it.groupValues[1].trim().trimEnd('*', '/', ' ')
                if (value.isNotBlank()) {
                    meta.addProperty(field, value)
                    // The first non-blank match ends the search, so later patterns for the same
                    // field are not tried.
                    return
                }
            }
        }
    }

    /** 通过属性赋值提取字段 */
    private fun tryProp(meta: JsonObject, jsCode: String, field: String, pattern: String) {
        if (meta.has(field)) return
        Regex(pattern).find(jsCode)?.let {
            // Group 1 is the quoted value without its quotes.
            val value = it.groupValues[1]
            if (value.isNotBlank()) {
                meta.addProperty(field, value)
            }
        }
    }

    /**
     * 构建 globalThis.lx polyfill — LX Music / 洛雪音乐插件兼容层
     * 提供 globalThis.lx 核心 API：EVENT_NAMES, lx.on, lx.request, lx.utils
     */
    private fun buildLxPolyfillJs(): String {
        // lx.on keeps one handler per event name, so a later registration replaces an earlier one.
        // lx.request makes a blocking httpSync call and wraps its parsed reply in a resolved
        // Promise with body, statusCode and headers. The crypto and Base64 helpers route to
        // bridgeCrypto, and currentScriptInfo holds defaults until buildMetaOverrideJs runs.
        return """
// === LX Music globalThis.lx polyfill ===
if (typeof globalThis === 'undefined') { var globalThis = window || this; }
globalThis.lx = {
    EVENT_NAMES: {
        request: 'request',
        inited: 'inited',
        updateAlert: 'updateAlert'
    },
    _handlers: {},
    on: function(eventName, handler) {
        globalThis.lx._handlers[eventName] = handler;
    },
    send: function(eventName, data) { return Promise.resolve(); },
    request: function(url, options) {
        options = options || {};
        var method = (options.method || 'GET').toUpperCase();
        var headers = options.headers || {};
        var body = options.body || options.data || '';
        if (typeof body !== 'string') body = JSON.stringify(body);
        var r = _NativeBridge.httpSync(method, url, body, JSON.stringify(headers));
        var resp = JSON.parse(r);
        return Promise.resolve({
            body: resp.body || '',
            statusCode: resp.statusCode || 0,
            headers: resp.headers || {}
        });
    },
    utils: {
        buffer: {
            from: function(data, encoding) { return data; },
            bufToString: function(buf, encoding) { return String(buf); }
        },
        crypto: {
            md5: function(str) { return _NativeBridge.crypto('md5', str); },
            aesEncrypt: function(data, mode, key, iv) { return _NativeBridge.crypto('aes_encrypt', JSON.stringify({data:data,key:key,iv:iv,mode:mode})); },
            aesDecrypt: function(data, mode, key, iv) { return _NativeBridge.crypto('aes_decrypt', JSON.stringify({data:data,key:key,iv:iv,mode:mode})); },
            rsaEncrypt: function(data, key) { return ''; }
        },
        str2b64: function(str) { return _NativeBridge.crypto('base64_encode', str); },
        b64ToStr: function(str) { return _NativeBridge.crypto('base64_decode', str); }
    },
    version: '2.0.0',
    env: 'mobile',
    currentScriptInfo: {
        name: 'SampleAudioApp',
        description: 'SampleAudioApp Plugin Host',
        version: '2.0.0',
        author: 'SampleAuthor',
        homepage: 'https://audioapp.example'
    }
};
if (typeof window !== 'undefined') window.lx = globalThis.lx;
        """.trimIndent()
    }

    /**
     * 构建 JS Bridge — 通过 addJavascriptInterface 暴露原生能力
     */
    private fun buildBridgeJs(): String {
        // executeJs places this code inside a function, so the hoisted var makes the console on
        // the right undefined. Plugins therefore always get the bridge-backed console, whose
        // output reaches bridgeLog. __parseResp adds data, the parsed JSON body or the raw text.
        // __appendParams turns "a?x=1" with {q: 'b c'} into "a?x=1&q=b%20c". The axios and fetch
        // shims wrap blocking http calls in resolved Promises, and fetch's ok is true for statuses
        // 200–299.
        return """
            // === console ===
            var console = console || {
                log: function() { _NativeBridge.log('LOG', Array.prototype.slice.call(arguments).join(' ')); },
                warn: function() { _NativeBridge.log('WARN', Array.prototype.slice.call(arguments).join(' ')); },
                error: function() { _NativeBridge.log('ERROR', Array.prototype.slice.call(arguments).join(' ')); }
            };
            // === CommonJS ===
            var module = { exports: {} };
            var exports = module.exports;
            // === http ===
            function __parseResp(r) {
                var resp = JSON.parse(r);
                try { resp.data = JSON.parse(resp.body); } catch(e) { resp.data = resp.body; }
                return resp;
            }
            function __appendParams(url, params) {
                if (!params) return url;
                var parts = [];
                for (var k in params) {
                    if (params.hasOwnProperty(k)) parts.push(encodeURIComponent(k) + '=' + encodeURIComponent(params[k]));
                }
                if (!parts.length) return url;
                return url + (url.indexOf('?') >= 0 ? '&' : '?') + parts.join('&');
            }
            var http = {
                get: function(url, headers) {
                    var r = _NativeBridge.httpSync('GET', url, '', JSON.stringify(headers || {}));
                    return __parseResp(r);
                },
                post: function(url, body, headers) {
                    var r = _NativeBridge.httpSync('POST', url, typeof body === 'string' ? body : JSON.stringify(body), JSON.stringify(headers || {}));
                    return __parseResp(r);
                },
                request: function(url, options) {
                    var method = (options && options.method) || 'GET';
                    var body = (options && options.body) || '';
                    var headers = (options && options.headers) || {};
                    var r = _NativeBridge.httpSync(method, url, typeof body === 'string' ? body : JSON.stringify(body), JSON.stringify(headers));
                    return __parseResp(r);
                }
            };
            // http 的 Promise 版本（让 async 插件也能用）
            http.getAsync = function(url, headers) { return Promise.resolve(http.get(url, headers)); };
            http.postAsync = function(url, body, headers) { return Promise.resolve(http.post(url, body, headers)); };
            // 兼容 MusicFree 的 axios 风格
            var axios = {
                get: function(url, config) {
                    var finalUrl = __appendParams(url, config && config.params);
                    var resp = http.get(finalUrl, config && config.headers);
                    return Promise.resolve({ data: resp.data, status: resp.statusCode, headers: resp.headers });
                },
                post: function(url, data, config) {
                    var resp = http.post(url, data, config && config.headers);
                    return Promise.resolve({ data: resp.data, status: resp.statusCode, headers: resp.headers });
                }
            };
            // 兼容 fetch
            var fetch = function(url, options) {
                var resp = http.request(url, options || {});
                return Promise.resolve({
                    ok: resp.statusCode >= 200 && resp.statusCode < 300,
                    status: resp.statusCode,
                    json: function() { return Promise.resolve(resp.data); },
                    text: function() { return Promise.resolve(resp.body || ''); },
                    headers: resp.headers
                });
            };
            // === crypto ===
            var crypto = {
                md5: function(str) { return _NativeBridge.crypto('md5', str); },
                sha1: function(str) { return _NativeBridge.crypto('sha1', str); },
                sha256: function(str) { return _NativeBridge.crypto('sha256', str); },
                aesEncrypt: function(data, key, iv) { return _NativeBridge.crypto('aes_encrypt', JSON.stringify({data:data,key:key,iv:iv})); },
                aesDecrypt: function(data, key, iv) { return _NativeBridge.crypto('aes_decrypt', JSON.stringify({data:data,key:key,iv:iv})); },
                base64Encode: function(str) { return _NativeBridge.crypto('base64_encode', str); },
                base64Decode: function(str) { return _NativeBridge.crypto('base64_decode', str); }
            };
            // === env ===
            var env = { appVersion: '2.0.0', userAgent: 'SampleAudioApp/2.0' };
            ${buildLxPolyfillJs()}
        """.trimIndent()
    }

    private fun ensureWebView(): WebView {
        // The fast path returns a WebView that an earlier call has already created.
        val current = webView
        if (current != null) return current

        // On the main thread the WebView can be built directly; blocking there on the latch below
        // would deadlock.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return createWebView()
        } else {
            // From another thread, creation is posted to the main thread and the caller waits for
            // it.
            val latch = CountDownLatch(1)
            val wvRef = AtomicReference<WebView>()
            mainHandler.post {
                wvRef.set(createWebView())
                latch.countDown()
            }
            // Waits at most 5 seconds. If creation has not finished by then, wvRef is still empty
            // and the throw below follows, which evaluate reports as error JSON.
            latch.await(5, TimeUnit.SECONDS)
            return wvRef.get() ?: throw IllegalStateException("Failed to create WebView")
        }
    }

    /**
     * The interface is added before the page loads so _NativeBridge exists in that page. webView
     * is set before loading so later callers reuse this instance.
     */
    private fun createWebView(): WebView {
        val wv = WebView(context)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        // Plugin network traffic goes through bridgeHttp, so the WebView's cache is bypassed.
        wv.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        wv.webViewClient = object : WebViewClient() {
            // complete succeeds only the first time; later page loads leave pageLoaded unchanged.
            override fun onPageFinished(view: WebView?, url: String?) { pageLoaded.complete(Unit) }
        }
        wv.addJavascriptInterface(jsBridge, "_NativeBridge")
        webView = wv
        // A blank document with a null base URL; its load completion is what unblocks queued
        // scripts.
        wv.loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "utf-8", null)
        return wv
    }

    // === HTTP Bridge ===
    fun bridgeHttp(method: String, url: String, body: String, headersJson: String): String {
        return try {
            // The headers JSON becomes an entry set; an empty string makes Gson return null, which
            // gives no headers. Each value is read with asString, so {"Referer":"x"} adds one
            // Referer header.
            val headers = gson.fromJson(headersJson, JsonObject::class.java)?.entrySet() ?: emptySet()
            val reqBuilder = Request.Builder().url(url)
            headers.forEach { (k, v) -> reqBuilder.addHeader(k, v.asString) }
            // POST and PUT send the body with a JSON content type; every other method, DELETE
            // included, becomes a GET and the body is dropped.
            when (method.uppercase()) {
                "POST" -> reqBuilder.post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                "PUT" -> reqBuilder.put(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                else -> reqBuilder.get()
            }
            // execute blocks the calling thread, which is the WebView bridge thread, so the JS
            // side waits for the full response.
            val response = httpClient.newCall(reqBuilder.build()).execute()
            val respBody = response.body?.string() ?: ""
            // headers is a multimap from each name to a list of values, and statusCode is the
            // numeric HTTP code.
            gson.toJson(mapOf(
                "statusCode" to response.code,
                "body" to respBody,
                "headers" to response.headers.toMultimap()
            ))
        } catch (e: Exception) {
            // Network and parse failures report statusCode -1 with the exception message, so JS
            // can tell them apart from HTTP errors.
            gson.toJson(mapOf("error" to e.message, "statusCode" to -1))
        }
    }

    // === Crypto Bridge ===
    fun bridgeCrypto(method: String, data: String): String {
        // Hashes are taken over the string's UTF-8 bytes and printed as lowercase hex, so MD5
        // gives 32 characters and SHA-256 gives 64. Base64 uses NO_WRAP, so there are no line
        // breaks. Unknown methods and bad input return error JSON, which JS receives as an
        // ordinary string.
        return try {
            when (method) {
                "md5" -> MessageDigest.getInstance("MD5").digest(data.toByteArray()).joinToString("") { "%02x".format(it) }
                "sha1" -> MessageDigest.getInstance("SHA-1").digest(data.toByteArray()).joinToString("") { "%02x".format(it) }
                "sha256" -> MessageDigest.getInstance("SHA-256").digest(data.toByteArray()).joinToString("") { "%02x".format(it) }
                "base64_encode" -> Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)
                "base64_decode" -> String(Base64.decode(data, Base64.NO_WRAP))
                else -> """{"error":"unsupported crypto method: $method"}"""
            }
        } catch (e: Exception) {
            """{"error":"${e.message}"}"""
        }
    }

    // === Log Bridge ===
    fun bridgeLog(level: String, message: String) {
        // ERROR and WARN map to their log levels; LOG and any other level go to debug.
        when (level) {
            "ERROR" -> Log.e(TAG, "[Plugin] $message")
            "WARN" -> Log.w(TAG, "[Plugin] $message")
            else -> Log.d(TAG, "[Plugin] $message")
        }
    }
}
