/*
 * Hosts a JavaScript music-source plugin in a QuickJS context and lets Kotlin call its request
 * handler. loadPluginScript registers the native functions. It then evaluates a prelude that
 * builds lx, require, crypto, fetch and other shims, then the wrapped plugin, then an auto-init
 * script for plugins that only export a module. Native callbacks from the script store the handler
 * id and inited payload in fields that callRequest later reads. callRequest runs under a mutex and
 * polls a JavaScript promise store for asynchronous results. Script HTTP runs synchronously
 * through OkHttp, and each call is tracked by request id so it can be cancelled.
 */
package com.milanix.musicplayer.data.plugin.lx

import android.util.Log
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * LX Music JS 插件运行时
 *
 * 核心设计：
 * 1. Prelude 提供 globalThis.lx、globalThis.__lxHandlers / __lxActionHandlers 及 Node/浏览器兼容层
 * 2. Plugin 代码通过 lx.on() 注册 handler；music.* 事件统一经 __unified__ 按 action 路由到 __lxActionHandlers
 * 3. Plugin 调用 lx.send('inited') 时，记录 sources 等初始化数据
 * 4. 每次请求通过 __lxNativeCallRequest(handlerId, reqId, {action, source, info}) 调用已注册的 handler
 */
class LxJsRuntime(
    internal val quickJsBridge: QuickJsBridge,
    private val client: OkHttpClient,
    internal val options: LxRuntimeOptions,
    private val logCallback: ((String) -> Unit)? = null
) : AutoCloseable {

    /**
     * EVENT_REQUEST and EVENT_INITED are compared with the event strings the prelude passes to
     * __lxNativeOn and __lxNativeSend. The prelude's unified router and the auto-init bridge both
     * register under the literal 'request', which equals EVENT_REQUEST.
     */
    companion object {
        const val EVENT_INITED = "inited"
        const val EVENT_REQUEST = "request"
        private const val TAG = "LxJsRuntime"
    }

    /**
     * Holds the data from the most recent lx.send('inited', ...) or from the auto-init bridge's
     * send, and is null until one arrives. loadPluginScript also reads it, together with the
     * handler id, to tell whether a failed evaluation registered anything before throwing.
     */
    private var initedPayload: JSONObject? = null
    /**
     * Key into globalThis.__lxHandlers for the handler that callRequest invokes. __lxNativeOn sets
     * it from inside script evaluation, so the last request-type registration wins. For example,
     * it holds '__unified__' after a first lx.on('music.url', ...).
     */
    internal var currentRequestHandlerId: String? = null
    /**
     * Maps the script-side request id, such as 'r_...' from lx.request or 'f_...' from fetch, to
     * the OkHttp call in flight. executeHttp adds the entry just before execute and removes it in
     * finally, and __lxNativeCancelRequest and close cancel through it. A ConcurrentHashMap lets
     * close iterate without ConcurrentModificationException while an entry is being added or
     * removed.
     */
    private val pendingCalls = java.util.concurrent.ConcurrentHashMap<String, Call>()
    /**
     * executeHttp sends this agent when the plugin gives no User-Agent, or one that is blank after
     * cleaning or holds control or non-ASCII characters.
     */
    private val safeFallbackUserAgent = "LX-Music-Mobile/Android"

    /**
     * Every script log line and native event passes through here, including calls made from inside
     * registered bridge functions. An exception from logCallback is therefore swallowed rather
     * than unwinding into the script evaluation; Throwables that are not Exceptions still
     * propagate.
     */
    internal fun log(msg: String) {
        Log.d(TAG, msg)
        try {
            logCallback?.invoke(msg)
        } catch (_: Exception) {
            // ignore callback errors
        }
    }

    /**
     * Returns the stored object itself, not a copy, so a caller's edits are seen by later callers.
     * It is null when neither the plugin nor auto-init sent inited.
     */
    fun getInitedPayload(): JSONObject? = initedPayload

    /**
     * The steps must run in this order. Native functions come before the prelude, since the
     * prelude ends with __lxNativeLog and its lx.on calls __lxNativeOn. The prelude comes before
     * the plugin, since the wrapper reads globalThis.lx. The plugin comes before auto-init, which
     * reads the __lxModuleExports the wrapper sets. The method throws when the prelude fails, or
     * when the plugin fails and no request handler exists by the end; a plugin that loads cleanly
     * but registers nothing only logs a warning.
     */
    fun loadPluginScript(jsCode: String) {
        registerNativeFunctions()

        log("loading plugin (${jsCode.length} chars)...")

        // When the bridge is a RealQuickJsBridge whose engine failed to start, loading stops here
        // with a log line and no exception, which leaves hasHandler() false.
        if (quickJsBridge is RealQuickJsBridge) {
            val initErr = quickJsBridge.getInitError()
            if (initErr != null) {
                log("FATAL: $initErr")
                return
            }
        }

        // Step 1: Prelude
        val prelude = buildPrelude()
        // A failed prelude is rethrown, because without lx, require and the native call helpers no
        // later step can run.
        try {
            quickJsBridge.evaluate(prelude, "lx_prelude.js")
            log("prelude evaluate OK")
        } catch (e: Exception) {
            log("prelude evaluate FAILED: ${e.message}")
            throw e
        }

        // Step 2: Plugin 作为 script 直接执行
        val wrappedPlugin = buildPluginWrapper(jsCode)
        // Holds a plugin failure that is rethrown at the end only if no request handler was
        // registered by then, including by auto-init.
        var pluginError: Exception? = null
        // The wrapper catches runtime errors thrown by the plugin body and only logs them. An
        // exception here therefore mostly means the wrapped text did not parse, for example a
        // plugin using import or export statements, which the module fallback below can accept.
        try {
            quickJsBridge.evaluate(wrappedPlugin, "lx_plugin.js")
            log("plugin evaluate OK")
        } catch (e: Exception) {
            log("plugin evaluate failed: ${e.message}")
            // 如果 script 模式执行失败且尚未注册任何 handler，尝试 module 模式
            if (currentRequestHandlerId == null && initedPayload == null) {
                try {
                    // The module fallback evaluates the raw plugin text without the wrapper or
                    // preprocessing. The plugin then sees lx, require and the other shims only as
                    // the globals the prelude set, and nothing in this path copies module.exports
                    // to __lxModuleExports.
                    quickJsBridge.evaluateModule(jsCode, "lx_plugin.js")
                    log("plugin module evaluate OK")
                } catch (e2: Exception) {
                    log("plugin module evaluate also failed: ${e2.message}")
                    // Checked again because the module evaluation may have registered a handler or
                    // sent inited before throwing. With neither, the script-mode error e is
                    // thrown, not e2.
                    if (currentRequestHandlerId == null && initedPayload == null) {
                        throw e // 两种模式都失败且无任何注册，抛出原始错误
                    }
                    // Something was registered before the module failure, so loading continues; e2
                    // is rethrown at the end only if no request handler exists.
                    pluginError = e2 // 部分注册成功，继续但记录错误
                }
            } else {
                // Script evaluation threw after lx.on or lx.send had already reached Kotlin, so no
                // module retry is made and the error is kept for the final check.
                log("plugin partially loaded: handler=${currentRequestHandlerId != null}, inited=${initedPayload != null}, continuing...")
                pluginError = e // 部分注册成功，继续但记录错误
            }
        }

        // Runs a fixed ten rounds of queued promise jobs so that registrations made in then
        // callbacks or async functions during plugin start-up reach Kotlin before the handler
        // check below. Work that needs more rounds is not waited for.
        repeat(10) {
            quickJsBridge.executePendingJobs()
        }

        // Step 3: auto-init（处理 module.exports 导出的插件）
        if (currentRequestHandlerId == null) {
            try {
                quickJsBridge.evaluate(buildAutoInit(), "lx_autoinit.js")
                log("auto-init evaluate OK")
            } catch (e: Exception) {
                log("auto-init evaluate failed: ${e.message}")
            }
            repeat(10) {
                quickJsBridge.executePendingJobs()
            }
        }

        log("loadPlugin done: handlerId=$currentRequestHandlerId, inited=${initedPayload != null}")
        // If no handler exists at this point, a stored plugin error is thrown. Without a stored
        // error, loading returns normally and callRequest will answer with an error object.
        if (currentRequestHandlerId == null) {
            log("WARNING: handler NOT registered!")
            if (pluginError != null) {
                throw pluginError
            }
        }
    }

    /**
     * A blank id counts as missing here. __lxNativeOn stores a blank id when the script passes
     * none, and loadPluginScript's null checks treat that blank id as set and skip auto-init.
     */
    fun hasHandler(): Boolean = !currentRequestHandlerId.isNullOrBlank()

    // Mutex 保证请求串行执行（同一时间只能有一个 JS 调用）
    private val callMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * The payload is embedded as a JavaScript object literal and should carry action, source and
     * info, which __lxNativeCallRequest reads. The result is the handler's value, a string result
     * turned into { url }, or an object with an error field. Exceptions from the bridge or from
     * parsing its result propagate to the caller.
     */
    suspend fun callRequest(payload: JSONObject): JSONObject {
        // All JS work is serialized on one QuickJS context. The call runs on the IO dispatcher
        // because evaluation can block on HTTP made synchronously from inside the script, and a
        // cancelled caller interrupts the evaluation.
        return callMutex.withLock {
            // withLock is held across the switch to the IO dispatcher, so a second caller suspends
            // until the first evaluation and its polling have finished.
            kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) {
                executeRequest(payload)
            }
        }
    }

    // 调用已注册的请求 handler；若返回 Promise，则执行 pending jobs 后轮询结果
    private fun executeRequest(payload: JSONObject): JSONObject {
        // With no registered handler this returns an error object rather than throwing, matching
        // the shape of script-side failures.
        val handlerId = currentRequestHandlerId
            ?: return JSONObject().put("error", "request handler not registered")
        // The request id names this call's slot in __nativePromiseStore, so a promise result is
        // read back under the same key.
        val requestId = "q_" + System.nanoTime()
        // JSONObject.toString produces JSON text, which is also a valid JavaScript object literal,
        // and quote escapes the ids. For handlerId '__unified__', requestId 'q_5' and payload
        // {"action":"musicUrl"}, the script is
        // JSON.stringify(globalThis.__lxNativeCallRequest("__unified__", "q_5",
        // {"action":"musicUrl"})). JSON.stringify makes the bridge return text, which the next
        // step parses.
        val callScript = "JSON.stringify(globalThis.__lxNativeCallRequest(" +
            JSONObject.quote(handlerId) + ", " + JSONObject.quote(requestId) + ", " + payload + "))"
        val first = JSONObject(quickJsBridge.evaluate(callScript, "lx_call.js").toString())
        // A missing done field counts as finished. A value that is not an object, such as an array
        // a handler returned, becomes an empty object, so a finished call yields a JSONObject.
        if (first.optBoolean("done", true)) {
            return first.optJSONObject("value") ?: JSONObject()
        }
        // The key must match the storeKey that the prelude's __lxNativeCallRequest builds,
        // '__nativePromiseResult_' plus the request id. The poll deletes the entry once it reports
        // ready.
        val pollScript = "JSON.stringify(globalThis.__lxNativePollPromise(" +
            JSONObject.quote("__nativePromiseResult_$requestId") + "))"
        // Each round runs queued promise jobs and then checks the store, for up to ten rounds.
        // Where the prelude's fallback setTimeout is in use, it calls its callback at once, and
        // script HTTP is synchronous. Such chains can therefore settle through job rounds alone,
        // without waiting on real time.
        repeat(10) {
            quickJsBridge.executePendingJobs()
            val polled = JSONObject(quickJsBridge.evaluate(pollScript, "lx_poll.js").toString())
            if (polled.optBoolean("ready")) {
                return polled.optJSONObject("value") ?: JSONObject()
            }
        }
        // Reached when ten rounds pass without the store reporting ready. The caller gets an error
        // object, not an exception.
        return JSONObject().put("error", "request handler did not resolve")
    }

    /**
     * Each name here is a global that the prelude and the generated scripts call. The value a
     * lambda returns is handed back to the script, with true serving as a plain acknowledgement.
     */
    private fun registerNativeFunctions() {
        quickJsBridge.registerFunction("__lxNativeLog") { args ->
            val msg = args.optString(0, "")
            log("[JS] $msg")
            true
        }

        // Only the three request event names store the id; any other event is logged and ignored.
        // The prelude's lx.on sends 'request' both for request events and for the unified router,
        // and each call replaces the previous id.
        quickJsBridge.registerFunction("__lxNativeOn") { args ->
            val event = args.optString(0, "")
            val handlerId = args.optString(1, "")
            log("lx.on: event='$event', handlerId='$handlerId'")

            when (event) {
                "musicSources.request", EVENT_REQUEST, "music.request" -> {
                    currentRequestHandlerId = handlerId
                    log("REQUEST HANDLER SET: $handlerId")
                }
            }
            true
        }

        // A second argument that is not an object becomes an empty JSONObject. Only 'inited' is
        // kept, replacing any earlier payload; other events, such as updateAlert, are logged and
        // dropped.
        quickJsBridge.registerFunction("__lxNativeSend") { args ->
            val event = args.optString(0)
            val data = args.optJSONObject(1) ?: JSONObject()
            log("lx.send: event=$event, keys=${data.keys().asSequence().toList()}")
            when (event) {
                EVENT_INITED -> initedPayload = data
            }
            true
        }

        // lx.request and fetch call this with (reqId, url, options). The HTTP call runs to
        // completion before the lambda returns, so the script evaluation waits for the response.
        // The script receives statusCode, statusMessage, body and headers, or an error field.
        quickJsBridge.registerFunction("__lxNativeRequest") { args ->
            val reqId = args.optString(0)
            val url = args.optString(1)
            val opts = args.optJSONObject(2) ?: JSONObject()
            log("lx.request: url=$url, method=${opts.optString("method", "GET")}")
            val result = executeHttp(url, opts, reqId)
            // When a field is absent, optInt yields 0 and optString an empty string. A failure
            // therefore logs code=0, and a success logs an empty err.
            log("lx.request result: code=${result.optInt("statusCode")}, err=${result.optString("error")}")
            result
        }

        // The id is removed before cancelling, so a repeated cancel, or one for an id that already
        // finished, does nothing. A cancelled execute fails with an IOException, which executeHttp
        // turns into an error result.
        quickJsBridge.registerFunction("__lxNativeCancelRequest") { args ->
            val reqId = args.optString(0)
            pendingCalls.remove(reqId)?.cancel()
            true
        }

        // ── 原生加密桥接函数（供 lxCrypto 包装使用） ──────────────────────
        // 参数顺序: (op, data, key, iv, algo, inEnc, outEnc)
        quickJsBridge.registerFunction("__lxNativeCrypto") { args ->
            nativeCrypto(args)
        }
    }

    /**
     * 原生加密实现（args JSONArray 接口，供 QuickJS 桥接调用）
     * args 索引: 0=op, 1=data, 2=key, 3=iv, 4=algo, 5=inEnc, 6=outEnc
     * 返回 JSONObject: { result: "..." } 或 { error: "..." }
     */
    private fun nativeCrypto(args: org.json.JSONArray): JSONObject {
        // Every argument falls back to a default when absent, and op, algo and both encodings are
        // lowercased, so 'SHA256' and 'sha256' select the same branch. Any exception is caught
        // below and returned as { error }, for example bad hex or base64, a wrong IV length, or a
        // padding failure on decrypt.
        return try {
            val op = args.optString(0, "").lowercase()
            val data = args.optString(1, "")
            val key = args.optString(2, "")
            val iv = args.optString(3, "")
            val algo = args.optString(4, "aes-128-ecb").lowercase()
            val inEnc = args.optString(5, "utf8").lowercase()
            val outEnc = args.optString(6, "hex").lowercase()

            when (op) {
                "random-bytes" -> {
                    // data carries the byte count as decimal text, clamped to 1..256: '0' gives 1
                    // byte, '1000' gives 256 and non-numeric text gives 16. Both the encoded
                    // string and a bytes array of unsigned values 0..255 are returned. The
                    // prelude's randomBytes reads only result, which it requests as hex.
                    val size = data.toIntOrNull()?.coerceIn(1, 256) ?: 16
                    val buf = ByteArray(size).also { java.security.SecureRandom().nextBytes(it) }
                    JSONObject().put("result", encodeOutput(buf, outEnc)).put("bytes", org.json.JSONArray(buf.map { it.toInt() and 0xFF }))
                }
                "sha256", "sha512", "md5", "sha1" -> {
                    // The outer branch admits only four ops, so else here means sha512.
                    val hashAlgo = when (op) {
                        "md5"  -> "MD5"
                        "sha1" -> "SHA-1"
                        "sha256" -> "SHA-256"
                        else   -> "SHA-512"
                    }
                    val digest = java.security.MessageDigest.getInstance(hashAlgo)
                    // The input is decoded by inEnc before hashing. 'abc' as utf8 is three bytes,
                    // while 'abc' as hex is read as one byte from 'ab', with the trailing 'c'
                    // dropped.
                    val inputBytes = decodeInput(data, inEnc)
                    val result = digest.digest(inputBytes)
                    JSONObject().put("result", encodeOutput(result, outEnc))
                }
                "aes-decrypt", "aes-encrypt" -> {
                    // parseAesAlgo maps the algorithm text to a JCA transformation and key size,
                    // and prepareAesKey pads or cuts the key to that size, so init always receives
                    // a key of 16, 24 or 32 bytes.
                    val (cipherAlgo, keyLen) = parseAesAlgo(algo)
                    val keyBytes = prepareAesKey(key, keyLen)
                    // With PKCS5Padding, encryption output is rounded up to whole 16-byte blocks:
                    // 5 input bytes give 16 output bytes (32 hex characters), and 16 input bytes
                    // give 32. A padding failure on decrypt throws and is reported as an error.
                    val cipher = javax.crypto.Cipher.getInstance(cipherAlgo)
                    val isDecrypt = (op == "aes-decrypt")
                    val mode = if (isDecrypt) javax.crypto.Cipher.DECRYPT_MODE else javax.crypto.Cipher.ENCRYPT_MODE
                    // An IV is used only for CBC and only when it is non-blank. A 16-character IV
                    // is text, as in Node; any other is read as hex, so 32 hex digits give 16
                    // bytes. CBC decryption without an IV fails in init and comes back as an error.
                    if (iv.isNotBlank() && cipherAlgo.contains("CBC")) {
                        val keySpec = javax.crypto.spec.SecretKeySpec(keyBytes, "AES")
                        // After hex decoding, the IV must be 16 bytes for AES, otherwise init
                        // throws. An odd-length hex IV loses its last digit in hexToBytes, so 33
                        // digits still give 16 bytes.
                        val ivBytes = if (iv.length == 16) iv.toByteArray(Charsets.UTF_8) else hexToBytes(iv)
                        cipher.init(mode, keySpec, javax.crypto.spec.IvParameterSpec(ivBytes))
                    } else {
                        cipher.init(mode, javax.crypto.spec.SecretKeySpec(keyBytes, "AES"))
                    }
                    val inputBytes = decodeInput(data, inEnc)
                    val result = cipher.doFinal(inputBytes)
                    JSONObject().put("result", encodeOutput(result, outEnc))
                }
                "hmac-sha256", "hmac-sha512", "hmac-sha1", "hmac-md5" -> {
                    // The HMAC key is always the UTF-8 bytes of key, with no hex decoding as there
                    // is for AES. An empty key makes SecretKeySpec throw, so the script gets an
                    // error instead of a MAC.
                    val macAlgo = when (op) {
                        "hmac-sha256" -> "HmacSHA256"
                        "hmac-sha512" -> "HmacSHA512"
                        "hmac-sha1"   -> "HmacSHA1"
                        else          -> "HmacMD5"
                    }
                    val mac = javax.crypto.Mac.getInstance(macAlgo)
                    mac.init(javax.crypto.spec.SecretKeySpec(key.toByteArray(Charsets.UTF_8), macAlgo))
                    val inputBytes = decodeInput(data, inEnc)
                    val result = mac.doFinal(inputBytes)
                    JSONObject().put("result", encodeOutput(result, outEnc))
                }
                else -> JSONObject().put("error", "unknown crypto op: $op")
            }
        } catch (e: Exception) {
            // The exception message is passed to the script as error. The prelude's __lxCrypto
            // logs it and returns an empty string.
            log("nativeCrypto error: ${e.message}")
            JSONObject().put("error", e.message ?: "crypto error")
        }
    }

    /**
     * The choice is made by substring: 'aes-256-cbc' gives ('AES/CBC/PKCS5Padding', 32) and
     * 'aes-192-ecb' gives ('AES/ECB/PKCS5Padding', 24). Any text without 256 or 192 gets 16-byte
     * keys, and any text without 'cbc', such as a ctr or gcm name, runs as ECB. The check expects
     * lowercase input, which nativeCrypto supplies.
     */
    private fun parseAesAlgo(algo: String): Pair<String, Int> {
        val keyLen = when {
            algo.contains("256") -> 32
            algo.contains("192") -> 24
            else               -> 16
        }
        val mode = if (algo.contains("cbc")) "CBC" else "ECB"
        return "AES/$mode/PKCS5Padding" to keyLen
    }

    private fun prepareAesKey(key: String, targetLen: Int): ByteArray {
        // A key is hex-decoded only when the whole string is hex digits enough for the key size
        // (32 for aes-128); any other key is taken as UTF-8. So a 16-character key made only of
        // hex characters stays 16 bytes of text for aes-128.
        val keyBytes = if (key.matches(Regex("[0-9a-fA-F]{${targetLen * 2},}"))) {
            // The regex admits only hex digits, but its length bound is a minimum. A longer or
            // odd-length string is still decoded, with an odd last digit dropped, and the fallback
            // keeps the text bytes if decoding throws.
            try { hexToBytes(key) } catch (_: Exception) { key.toByteArray(Charsets.UTF_8) }
        } else {
            key.toByteArray(Charsets.UTF_8)
        }
        // copyOf pads with zero bytes or truncates to the target size. A 10-character text key for
        // aes-128 becomes its 10 bytes plus 6 zeros. 64 hex digits for aes-128 decode to 32 bytes,
        // of which the first 16 are kept.
        return keyBytes.copyOf(targetLen)
    }

    /**
     * Encoding names arrive lowercased. Anything but hex and base64, including 'binary' or
     * 'latin1', is read as UTF-8, so a character above 0x7F becomes two or more bytes. Malformed
     * base64 makes Base64.decode throw IllegalArgumentException, which nativeCrypto reports.
     */
    private fun decodeInput(data: String, encoding: String): ByteArray {
        return when (encoding) {
            "hex" -> hexToBytes(data)
            "base64" -> android.util.Base64.decode(data, android.util.Base64.NO_WRAP)
            else -> data.toByteArray(Charsets.UTF_8)
        }
    }

    /**
     * utf8 gives the text; anything other than base64 comes out as lowercase hex, two digits per
     * byte.
     */
    private fun encodeOutput(bytes: ByteArray, encoding: String): String {
        // Decoding bytes that are not valid UTF-8 replaces the bad sequences with U+FFFD rather
        // than failing. For hex, %02x on a negative byte prints its unsigned value, so byte -1
        // gives 'ff' and 10 gives '0a'.
        return when (encoding) {
            "base64" -> android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
            "utf8", "utf-8" -> bytes.toString(Charsets.UTF_8)
            else -> bytes.joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * Spaces and colons are removed first, so '0a:ff' gives two bytes, 10 and -1 after toByte. The
     * length is halved rounding down, which drops an odd last digit, and a pair such as 'zz'
     * throws NumberFormatException.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val cleanHex = hex.replace(" ", "").replace(":", "")
        return ByteArray(cleanHex.length / 2) { i ->
            val str = cleanHex.substring(i * 2, i * 2 + 2)
            str.toInt(16).toByte()
        }
    }

    /**
     * Applies the runtime's URL policy, builds an OkHttp request from the script's options and
     * runs it synchronously. A policy refusal, a malformed URL and a network failure all come back
     * as a JSONObject with an error field rather than as an exception. A non-2xx status is a
     * normal result carrying its statusCode, not an error.
     */
    private fun executeHttp(url: String, opts: JSONObject, reqId: String): JSONObject {
        return try {
            val uri = java.net.URI(url)
            val scheme = uri.scheme?.lowercase().orEmpty()
            // Plain http is refused unless options.allowHttp is set. Other schemes pass this
            // check, but Request.Builder.url rejects anything except http and https with an
            // IllegalArgumentException, which becomes an error result.
            if (scheme == "http" && !options.allowHttp) {
                return JSONObject().put("error", "http disabled")
            }
            // An empty whitelist lets every host through this check. Otherwise the URI's host must
            // be a member as given; a URL with no host, such as a relative path, is checked as the
            // empty string.
            if (options.hostWhitelist.isNotEmpty() && (uri.host ?: "") !in options.hostWhitelist) {
                return JSONObject().put("error", "host not allowed")
            }

            // The method is uppercased, so 'post' sends a POST. optString turns a non-string body,
            // such as an object, into its JSON text.
            val method = opts.optString("method", "GET").uppercase()
            val headers = opts.optJSONObject("headers") ?: JSONObject()
            val body = opts.optString("body", "")

            val requestBuilder = Request.Builder().url(url)
            var hasUserAgent = false
            // Each header name is cut down to letters, digits and hyphens, and each value is
            // cleaned before use. A name left blank is skipped, and header() replaces an earlier
            // value for the same name. isLetterOrDigit also accepts non-ASCII letters, which
            // OkHttp refuses, so such a header is logged and skipped by the catch.
            for (name in headers.keys()) {
                val cleanName = sanitizeHeaderName(name)
                if (cleanName.isBlank()) continue
                val rawValue = headers.optString(name, "")
                var cleanValue = sanitizeHeaderValue(rawValue)
                if (cleanName.equals("User-Agent", ignoreCase = true)) {
                    hasUserAgent = true
                    // && binds tighter than ||, so the test reads: any control character other
                    // than tab, or any character from 0x7F up. 'Agent (é)' therefore sends the
                    // fallback agent rather than the cleaned 'Agent (_)'.
                    if (cleanValue.isBlank() || rawValue.any { it.code < 0x20 && it != '\t' || it.code >= 0x7F }) {
                        cleanValue = safeFallbackUserAgent
                    }
                }
                try {
                    requestBuilder.header(cleanName, cleanValue)
                } catch (e: Exception) {
                    log("skip invalid header: $cleanName (${e.message})")
                }
            }
            if (!hasUserAgent) {
                requestBuilder.header("User-Agent", safeFallbackUserAgent)
            }
            // Only these four methods carry a body; any other name, HEAD included, becomes GET and
            // the body is dropped. toRequestBody(null) sets no media type, so the server sees a
            // Content-Type only if the plugin supplied one. An empty body is still sent, with
            // length zero.
            when (method) {
                "POST", "PUT", "PATCH", "DELETE" -> requestBuilder.method(
                    method,
                    body.toRequestBody(null)
                )
                else -> requestBuilder.get()
            }

            // The call is registered before execute so that __lxNativeCancelRequest and close can
            // reach it while execute blocks this thread.
            val call = client.newCall(requestBuilder.build())
            pendingCalls[reqId] = call
            val resp = call.execute()
            val responseHeaders = JSONObject()
            // resp.header returns the last value of a repeated header, so of several Set-Cookie
            // lines only the last reaches the script.
            resp.headers.names().forEach { headerName ->
                responseHeaders.put(headerName, resp.header(headerName).orEmpty())
            }
            // The body is read in full as a string, and string() also closes it.
            val responseBody = resp.body?.string().orEmpty()
            JSONObject()
                .put("statusCode", resp.code)
                .put("statusMessage", resp.message)
                .put("body", responseBody)
                .put("headers", responseHeaders)
        } catch (e: Exception) {
            // The full stack trace goes to logcat, while the script receives only the message. A
            // call cancelled through pendingCalls arrives here as an IOException.
            Log.e(TAG, "HTTP request failed: $url", e)
            JSONObject().put("error", e.message ?: "request failed")
        } finally {
            // Runs on every path, including the early policy returns where no entry was added, so
            // a finished call does not stay in the map.
            pendingCalls.remove(reqId)
        }
    }

    /**
     * Trims the name, then keeps letters, digits and hyphens: ' Content_Type ' becomes
     * 'ContentType' and 'X-Req:1' becomes 'X-Req1'.
     */
    private fun sanitizeHeaderName(raw: String): String {
        return raw.trim().filter { it.isLetterOrDigit() || it == '-' }
    }

    /**
     * CR and LF become spaces before trimming, so 'a\r\nb' becomes 'a  b'. Then every character
     * outside printable ASCII, except tab, becomes '_', so 'café' becomes 'caf_'.
     */
    private fun sanitizeHeaderValue(raw: String): String {
        return raw
            .replace("\r", " ")
            .replace("\n", " ")
            .trim()
            .map { ch ->
                when {
                    ch.code in 0x20..0x7E || ch == '\t' -> ch
                    else -> '_'
                }
            }
            .joinToString("")
    }

    /**
     * 将插件代码包装在 IIFE 中：先声明 lx、module、require 等环境变量，
     * 执行插件后把非空的 module.exports 保存到 globalThis.__lxModuleExports。
     */
    private fun buildPluginWrapper(pluginCode: String): String {
        // 预处理：将环境变量名的 const/let 声明改为 var，避免与包装器中的 var 声明冲突
        val processed = preprocessPlugin(pluginCode)
        // The wrapper's var declarations shadow the globals inside the function, so the plugin's
        // top-level names, including function declarations, stay local to the wrapper. A runtime
        // throw from the plugin body is caught and logged, so evaluate still succeeds; a syntax
        // error fails the whole text. $processed is inserted as plain text. Only a function or a
        // non-empty exports object is published.
        return """
(function() {
var EVENT_NAMES = { request: 'request', inited: 'inited', updateAlert: 'updateAlert' };
var lx = globalThis.lx;
var module = { exports: {} };
var exports = module.exports;
var require = globalThis.require || function(n) { return {}; };
var console = globalThis.console || { log: function(){}, warn: function(){}, error: function(){}, info: function(){} };
var window = globalThis;
var global = globalThis;
var setTimeout = globalThis.setTimeout || function(fn) { if (typeof fn === 'function') fn(); return 0; };
var clearTimeout = globalThis.clearTimeout || function() {};
var setInterval = globalThis.setInterval || function() { return 0; };
var clearInterval = globalThis.clearInterval || function() {};
try {
$processed
} catch(__pluginErr) {
  __lxNativeLog('PLUGIN_ERROR: ' + __pluginErr);
  if (__pluginErr && __pluginErr.stack) __lxNativeLog('PLUGIN_STACK: ' + __pluginErr.stack);
}
if (typeof module.exports === 'function' || (typeof module.exports === 'object' && Object.keys(module.exports).length > 0)) {
  globalThis.__lxModuleExports = module.exports;
}
})();
""".trimIndent()
    }

    /**
     * 预处理插件代码：将包装器已声明的环境变量名（lx、module、require 等）
     * 的 const/let 声明，以及从 lx / EVENT_NAMES / module 解构的 const/let 声明改为 var
     */
    private fun preprocessPlugin(code: String): String {
        // The wrapper declares these names with var in the same function scope, and a const or let
        // of the same name there is a SyntaxError, so such declarations become var. 'const lx =
        // globalThis.lx' becomes 'var lx = globalThis.lx'. 'let lxFoo = 1' is left alone, because
        // '=' must follow the name directly.
        var result = code
        val envNames = listOf(
            "EVENT_NAMES", "lx", "module", "exports", "require",
            "console", "window", "global", "setTimeout", "clearTimeout", "setInterval", "clearInterval"
        )
        for (name in envNames) {
            // const/let -> var（仅针对环境变量名）
            result = result.replace(Regex("\\b(const|let)(\\s+" + name + "\\s*=)")) { m ->
                "var${m.groupValues[2]}"
            }
        }
        // Destructuring from lx, globalThis.lx, EVENT_NAMES or module is rewritten the same way:
        // 'const { on, send } = lx' becomes 'var { on, send } = lx'. The \b after the source name
        // lets 'const { md5 } = lx.utils' match but not '= lxFoo'. A pattern with nested braces is
        // left as it is, since [^}]* stops at the first closing brace.
        return result
            // 解构声明：const { a, b } = lx -> var { a, b } = lx
            .replace(Regex("\\b(const|let)(\\s*\\{[^}]*\\}\\s*=\\s*(?:(?:globalThis\\.)?(?:lx|EVENT_NAMES|module))\\b)")) { m ->
                "var${m.groupValues[2]}"
            }
    }

    /**
     * Defines the environment the plugin runs in. Timers, URL and URLSearchParams, AbortController
     * and several newer Promise, Array, String and Object methods are installed only when missing.
     * console, window, process, navigator, location, btoa, atob, TextEncoder, TextDecoder, Buffer,
     * __lxCryptoModule, lx, require and fetch are assigned unconditionally. The raw string
     * interpolates $, which is why the atob regex writes ${'$'} to emit a literal end-of-input
     * anchor.
     */
    private fun buildPrelude(): String {
        // lx.on sends each music.<action> event to __lxActionHandlers, renaming url to musicUrl
        // and pic to songPic. On the first such event it registers a single '__unified__' handler
        // with Kotlin, which routes by payload.action. __lxNativeCallRequest calls a handler with
        // (action, source, info) when it declares two or more parameters, and with the whole
        // payload otherwise, turning a string result into { url }. For a promise it returns {
        // done: false } and later fills __nativePromiseStore, which __lxNativePollPromise reads
        // and deletes.
        return """
globalThis.__lxHandlers = {};
globalThis.__lxActionHandlers = {};
globalThis.__nativePromiseStore = {};
globalThis.EVENT_NAMES = { request: 'request', inited: 'inited', updateAlert: 'updateAlert' };
globalThis.module = { exports: {} };
globalThis.exports = globalThis.module.exports;

globalThis.console = {
  log: function() { __lxNativeLog('LOG: ' + Array.prototype.slice.call(arguments).join(' ')); },
  warn: function() { __lxNativeLog('WARN: ' + Array.prototype.slice.call(arguments).join(' ')); },
  error: function() { __lxNativeLog('ERR: ' + Array.prototype.slice.call(arguments).join(' ')); },
  info: function() { __lxNativeLog('INFO: ' + Array.prototype.slice.call(arguments).join(' ')); },
  debug: function() { __lxNativeLog('DEBUG: ' + Array.prototype.slice.call(arguments).join(' ')); },
  trace: function() {}
};

globalThis.window = globalThis;
globalThis.global = globalThis;
globalThis.self = globalThis;
globalThis.process = { env: {}, version: 'v16.0.0', platform: 'android', versions: { node: '16.0.0' } };
globalThis.navigator = { userAgent: 'Mozilla/5.0 (Linux; Android) LxMusic/2.0.0' };
globalThis.location = { href: '', protocol: 'https:', host: '', hostname: '', pathname: '/', search: '', hash: '' };

var __timerIdCounter = 1;
if (!globalThis.setTimeout) globalThis.setTimeout = function(fn, delay) {
  var id = __timerIdCounter++;
  if (typeof fn === 'function') { try { fn(); } catch(e) { __lxNativeLog('setTimeout error: ' + e); } }
  return id;
};
if (!globalThis.clearTimeout) globalThis.clearTimeout = function() {};
if (!globalThis.setInterval) globalThis.setInterval = function(fn, delay) { return __timerIdCounter++; };
if (!globalThis.clearInterval) globalThis.clearInterval = function() {};

if (typeof globalThis.URL === 'undefined') {
  globalThis.URL = function(url, base) {
    if (base && typeof url === 'string' && !url.match(/^https?:\/\//)) {
      base = String(base).replace(/\/+$/, '');
      url = base + '/' + url.replace(/^\/+/, '');
    }
    this.href = String(url || '');
    var m = this.href.match(/^(https?:)\/\/([^/:]+)(:\d+)?([\\/][^?#]*)?(\\?[^#]*)?(#.*)?$/);
    if (m) {
      this.protocol = m[1] || '';
      this.hostname = m[2] || '';
      this.port = (m[3] || '').replace(':', '');
      this.host = this.hostname + (this.port ? ':' + this.port : '');
      this.pathname = m[4] || '/';
      this.search = m[5] || '';
      this.hash = m[6] || '';
    } else {
      this.protocol = ''; this.hostname = ''; this.port = '';
      this.host = ''; this.pathname = '/'; this.search = ''; this.hash = '';
    }
    this.origin = this.protocol + '//' + this.host;
    this.searchParams = {
      _params: {},
      get: function(k) { return this._params[k] || null; },
      set: function(k, v) { this._params[k] = String(v); },
      has: function(k) { return k in this._params; },
      toString: function() {
        var parts = [];
        for (var k in this._params) parts.push(encodeURIComponent(k) + '=' + encodeURIComponent(this._params[k]));
        return parts.join('&');
      }
    };
    if (this.search) {
      var sp = this.search.substring(1).split('&');
      for (var i = 0; i < sp.length; i++) {
        var kv = sp[i].split('=');
        this.searchParams._params[decodeURIComponent(kv[0])] = decodeURIComponent(kv.slice(1).join('='));
      }
    }
  };
  globalThis.URL.prototype.toString = function() { return this.href; };
  globalThis.URLSearchParams = function(init) {
    this._params = {};
    if (typeof init === 'string') {
      var pairs = init.replace(/^\?/, '').split('&');
      for (var i = 0; i < pairs.length; i++) {
        var kv = pairs[i].split('=');
        if (kv[0]) this._params[decodeURIComponent(kv[0])] = decodeURIComponent(kv.slice(1).join('='));
      }
    }
  };
  globalThis.URLSearchParams.prototype.get = function(k) { return this._params[k] || null; };
  globalThis.URLSearchParams.prototype.set = function(k, v) { this._params[k] = String(v); };
  globalThis.URLSearchParams.prototype.has = function(k) { return k in this._params; };
  globalThis.URLSearchParams.prototype.toString = function() {
    var parts = [];
    for (var k in this._params) parts.push(encodeURIComponent(k) + '=' + encodeURIComponent(this._params[k]));
    return parts.join('&');
  };
}

if (typeof globalThis.AbortController === 'undefined') {
  globalThis.AbortSignal = function() { this.aborted = false; this._listeners = []; };
  globalThis.AbortSignal.prototype.addEventListener = function(t, fn) { this._listeners.push(fn); };
  globalThis.AbortSignal.prototype.removeEventListener = function() {};
  globalThis.AbortController = function() { this.signal = new AbortSignal(); };
  globalThis.AbortController.prototype.abort = function() { this.signal.aborted = true; };
}

if (!Object.hasOwn) { Object.hasOwn = function(obj, prop) { return Object.prototype.hasOwnProperty.call(obj, prop); }; }
if (typeof globalThis.structuredClone === 'undefined') {
  globalThis.structuredClone = function(obj) { return JSON.parse(JSON.stringify(obj)); };
}
if (!Promise.allSettled) {
  Promise.allSettled = function(promises) {
    return Promise.all(Array.from(promises).map(function(p) {
      return Promise.resolve(p).then(
        function(v) { return { status: 'fulfilled', value: v }; },
        function(e) { return { status: 'rejected', reason: e }; }
      );
    }));
  };
}
if (!Promise.any) {
  Promise.any = function(promises) {
    return new Promise(function(resolve, reject) {
      var errors = [], remaining = 0;
      var arr = Array.from(promises);
      if (arr.length === 0) { reject(new Error('All promises were rejected')); return; }
      remaining = arr.length;
      arr.forEach(function(p, i) {
        Promise.resolve(p).then(resolve, function(e) {
          errors[i] = e;
          if (--remaining === 0) reject(new Error('All promises were rejected'));
        });
      });
    });
  };
}
if (!Array.prototype.at) {
  Array.prototype.at = function(n) { n = Math.trunc(n) || 0; if (n < 0) n += this.length; return this[n]; };
}
if (!String.prototype.at) {
  String.prototype.at = function(n) { n = Math.trunc(n) || 0; if (n < 0) n += this.length; return this[n]; };
}
if (!String.prototype.replaceAll) {
  String.prototype.replaceAll = function(search, replacement) {
    return this.split(search).join(replacement);
  };
}
if (!Object.fromEntries) {
  Object.fromEntries = function(entries) {
    var obj = {};
    var arr = Array.from(entries);
    for (var i = 0; i < arr.length; i++) obj[arr[i][0]] = arr[i][1];
    return obj;
  };
}

var __b64chars = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=';
globalThis.btoa = function(input) {
  var str = String(input);
  var output = '';
  for (var block = 0, charCode, i = 0, map = __b64chars;
       str.charAt(i | 0) || (map = '=', i % 1);
       output += map.charAt(63 & block >> 8 - i % 1 * 8)) {
    charCode = str.charCodeAt(i += 3/4);
    block = block << 8 | charCode;
  }
  return output;
};
globalThis.atob = function(input) {
  var str = String(input).replace(/=+${'$'}/, '');
  var output = '';
  for (var bc = 0, bs, buffer, i = 0;
       buffer = str.charAt(i++);
       ~buffer && (bs = bc % 4 ? bs * 64 + buffer : buffer, bc++ % 4)
       ? output += String.fromCharCode(255 & bs >> (-2 * bc & 6)) : 0) {
    buffer = __b64chars.indexOf(buffer);
  }
  return output;
};

globalThis.TextEncoder = function() {};
globalThis.TextEncoder.prototype.encode = function(str) {
  var s = String(str), arr = [];
  for (var i = 0; i < s.length; i++) arr.push(s.charCodeAt(i) & 0xFF);
  return arr;
};
globalThis.TextDecoder = function() {};
globalThis.TextDecoder.prototype.decode = function(buf) {
  if (typeof buf === 'string') return buf;
  if (Array.isArray(buf)) return buf.map(function(c) { return String.fromCharCode(c); }).join('');
  return String(buf);
};

globalThis.Buffer = {
  from: function(data, encoding) {
    if (typeof data === 'string' && (encoding === 'hex' || encoding === 'base64')) {
      var bin = encoding === 'hex' ? data.replace(/[0-9a-fA-F]{2}/g, function(h) { return String.fromCharCode(parseInt(h, 16)); }) : atob(data);
      var buf = bin.split('').map(function(c) { return c.charCodeAt(0); });
      buf.toString = function(enc) {
        if (enc === 'hex') return buf.map(function(b) { return ('0' + b.toString(16)).slice(-2); }).join('');
        if (enc === 'base64') return btoa(bin);
        if (enc === 'binary' || enc === 'latin1') return bin;
        try { return decodeURIComponent(escape(bin)); } catch (e) { return bin; }
      };
      return buf;
    }
    if (typeof data === 'string') return data;
    if (Array.isArray(data)) return data.map(function(c) { return String.fromCharCode(c); }).join('');
    return String(data);
  },
  alloc: function(size) { return new Array(size).fill(0); },
  isBuffer: function(obj) { return false; },
  concat: function(bufs) { return bufs.join(''); }
};

// ── 原生加密桥接工具 ────────────────────────────────────────────────────────
// 包装 __lxNativeCrypto，提供类 Node.js 的 crypto 接口

// 直接调用原生 crypto（逐参数传入，对应 Kotlin args.optString(0..6)）
globalThis.__lxCrypto = function(op, data, key, iv, algo, inEnc, outEnc) {
  try {
    var ret = __lxNativeCrypto(
      op    || '',
      data  || '',
      key   || '',
      iv    || '',
      algo  || 'aes-128-ecb',
      inEnc || 'utf8',
      outEnc|| 'hex'
    );
    if (!ret) return '';
    if (typeof ret === 'object' && ret !== null) {
      if (ret.error) { __lxNativeLog('[CRYPTO] error: ' + ret.error); return ''; }
      return ret.result || '';
    }
    return String(ret);
  } catch(e) { __lxNativeLog('[CRYPTO] call failed: ' + e); return ''; }
};

// ── Node.js-like crypto 模块 ────────────────────────────────────────────────
globalThis.__lxCryptoModule = (function() {
  function makeHash(algo) {
    var parts = [];
    return {
      update: function(data, encoding) {
        if (typeof data === 'string') parts.push({ data: data, enc: encoding || 'utf8' });
        else if (Array.isArray(data)) parts.push({ data: data.map(function(b) { return ('0'+b.toString(16)).slice(-2); }).join(''), enc: 'hex' });
        return this;
      },
      digest: function(outEnc) {
        var combined = parts.map(function(p) { return p.data; }).join('');
        var inEnc = parts.length > 0 ? parts[parts.length-1].enc : 'utf8';
        return globalThis.__lxCrypto(algo, combined, '', '', '', inEnc, outEnc || 'hex');
      }
    };
  }
  function makeHmac(algo, key) {
    var parts = [];
    var hmacOp = 'hmac-' + algo;
    return {
      update: function(data, encoding) {
        if (typeof data === 'string') parts.push({ data: data, enc: encoding || 'utf8' });
        return this;
      },
      digest: function(outEnc) {
        var combined = parts.map(function(p) { return p.data; }).join('');
        var inEnc = parts.length > 0 ? parts[parts.length-1].enc : 'utf8';
        return globalThis.__lxCrypto(hmacOp, combined, typeof key === 'string' ? key : '', '', '', inEnc, outEnc || 'hex');
      }
    };
  }
  function makeCipher(algo, key, iv, decrypt) {
    var op = decrypt ? 'aes-decrypt' : 'aes-encrypt';
    var keyStr = typeof key === 'string' ? key : key.map(function(b){return ('0'+b.toString(16)).slice(-2);}).join('');
    var ivStr = iv ? (typeof iv === 'string' ? iv : iv.map(function(b){return ('0'+b.toString(16)).slice(-2);}).join('')) : '';
    var chunks = [];
    return {
      update: function(data, inEnc, outEnc) {
        inEnc = inEnc || 'utf8'; outEnc = outEnc || 'hex';
        var result = globalThis.__lxCrypto(op, data, keyStr, ivStr, algo, inEnc, outEnc);
        chunks.push(result);
        return result;
      },
      final: function(outEnc) { return ''; },
      setAutoPadding: function() { return this; }
    };
  }
  function randomBytes(size) {
    var result = globalThis.__lxCrypto('random-bytes', String(size), '', '', '', 'utf8', 'hex');
    var buf = [];
    for (var i = 0; i < result.length; i += 2) buf.push(parseInt(result.substr(i, 2), 16));
    buf.toString = function(enc) {
      if (enc === 'hex') return result;
      if (enc === 'base64') return btoa(buf.map(function(b){return String.fromCharCode(b);}).join(''));
      return buf.map(function(b){return String.fromCharCode(b);}).join('');
    };
    return buf;
  }
  return {
    createHash: function(algo) { return makeHash(algo.toLowerCase().replace(/-/g,'')); },
    createHmac: function(algo, key) { return makeHmac(algo.toLowerCase().replace(/-/g,''), key); },
    createCipheriv: function(algo, key, iv) { return makeCipher(algo.toLowerCase(), key, iv, false); },
    createDecipheriv: function(algo, key, iv) { return makeCipher(algo.toLowerCase(), key, iv, true); },
    randomBytes: randomBytes,
    randomFillSync: function(buf, offset, size) {
      var rb = randomBytes(size || buf.length);
      for (var i = 0; i < rb.length; i++) buf[(offset||0)+i] = rb[i];
      return buf;
    },
    pbkdf2Sync: function(pass, salt, iter, len, digest) {
      // 简单实现：返回 MD5 衍生（不完整，但足够大多数插件用）
      var h = makeHash('md5'); h.update(pass + salt); return h.digest('hex').substring(0, len*2);
    },
    getHashes: function() { return ['md5','sha1','sha256','sha512']; },
    timingSafeEqual: function(a, b) { return a.toString() === b.toString(); }
  };
})();

globalThis.__lxUtils = {
  buffer: {
    from: function(str, encoding) { return str; },
    bufToString: function(buf, encoding) { return typeof buf === 'string' ? buf : String(buf); }
  },
  crypto: {
    md5: function(str) {
      return globalThis.__lxCrypto('md5', str, '', '', '', 'utf8', 'hex');
    },
    aesEncrypt: function(buf, mode, key, iv) {
      var algo = 'aes-128-' + (iv ? 'cbc' : 'ecb');
      return globalThis.__lxCrypto('aes-encrypt', buf, key, iv || '', algo, 'utf8', 'hex');
    },
    aesDecrypt: function(buf, mode, key, iv) {
      var algo = 'aes-128-' + (iv ? 'cbc' : 'ecb');
      return globalThis.__lxCrypto('aes-decrypt', buf, key, iv || '', algo, 'hex', 'utf8');
    },
    rsaEncrypt: function(buf, key) { return buf; }
  }
};

globalThis.lx = {
  version: '2.0.0',
  env: 'mobile',
  EVENT_NAMES: globalThis.EVENT_NAMES,
  on: function(event, handler) {
    var id = 'h_' + Date.now() + '_' + Math.random().toString(16).slice(2);
    __lxNativeLog('lx.on called: event=' + event + ', id=' + id);

    var actionMatch = event.match(/^music\.(.+)$/);
    if (actionMatch) {
      var action = actionMatch[1];
      if (action === 'url') action = 'musicUrl';
      if (action === 'pic') action = 'songPic';
      globalThis.__lxActionHandlers[action] = handler;
      __lxNativeLog('PER-ACTION handler set: action=' + action + ', id=' + id);
      if (!globalThis.__lxHandlers['__unified__']) {
        var unifiedId = '__unified__';
        globalThis.__lxHandlers[unifiedId] = function(payload) {
          var a = payload.action || '';
          var fn = globalThis.__lxActionHandlers[a];
          if (!fn) {
            if (a === 'musicUrl') fn = globalThis.__lxActionHandlers['url'] || globalThis.__lxActionHandlers['musicUrl'];
            if (a === 'search') fn = globalThis.__lxActionHandlers['search'];
            if (a === 'lyric') fn = globalThis.__lxActionHandlers['lyric'];
          }
          if (!fn) return { error: 'no handler for action: ' + a };
          return fn(payload.source, payload.info || {});
        };
        __lxNativeOn('request', unifiedId);
      }
      return;
    }

    globalThis.__lxHandlers[id] = handler;
    var normalizedEvent = event;
    if (event === 'music.request') normalizedEvent = 'request';
    if (event === 'musicSources.request') normalizedEvent = 'request';
    __lxNativeOn(normalizedEvent, id);
  },
  send: function(event, data) {
    __lxNativeLog('lx.send called: event=' + event);
    return __lxNativeSend(event, data || {});
  },
  request: function(url, options, cb) {
    var reqId = 'r_' + Date.now() + '_' + Math.random().toString(16).slice(2);
    if (typeof options === 'function') { cb = options; options = {}; }
    var ret = __lxNativeRequest(reqId, url, options || {});
    if (ret && typeof ret === 'object') {
      ret.bodyRaw = ret.body;
      ret.body = globalThis.__lxWrapResponseBody(ret.body);
    }
    if (typeof cb === 'function') {
      try { cb(ret.error ? ret.error : null, ret); } catch(e) { __lxNativeLog('cb error: ' + e); }
    }
    if (ret.error) {
      var cancelFn = function() {};
      var rejectedPromise = Promise.reject(new Error(ret.error));
      rejectedPromise.catch(function() {});
      cancelFn.promise = rejectedPromise;
      return cancelFn;
    }
    var cancelFn2 = function() { __lxNativeCancelRequest(reqId); };
    cancelFn2.promise = Promise.resolve(ret);
    return cancelFn2;
  },
  utils: globalThis.__lxUtils,
  currentScriptInfo: { name: 'lx-plugin', version: '0.0.0' }
};

globalThis.__lxTryParseBody = function(body) {
  if (body == null) return '';
  if (typeof body !== 'string') return body;
  var t = body.trim();
  if (!t) return '';
  var startsJson = (t[0] === '{' && t[t.length - 1] === '}') || (t[0] === '[' && t[t.length - 1] === ']');
  if (!startsJson) return body;
  try { return JSON.parse(t); } catch (e) { return body; }
};
globalThis.__lxWrapResponseBody = function(rawBody) {
  if (rawBody == null) return '';
  if (typeof rawBody !== 'string') return rawBody;
  var parsed = globalThis.__lxTryParseBody(rawBody);
  if (typeof parsed === 'string') return rawBody;
  var wrapped = new String(rawBody);
  if (parsed && typeof parsed === 'object') {
    try {
      for (var k in parsed) wrapped[k] = parsed[k];
      wrapped.__json = parsed;
    } catch (e) {}
  }
  return wrapped;
};

globalThis.require = function(name) {
  __lxNativeLog('require called: ' + name);
  if (name === 'crypto' || name === 'node:crypto') return globalThis.__lxCryptoModule;
  if (name === 'buffer' || name === 'Buffer') return { Buffer: globalThis.Buffer };
  if (name === 'node:buffer') return { Buffer: globalThis.Buffer };
  if (name === 'querystring' || name === 'qs') return {
    stringify: function(obj) {
      var parts = [];
      for (var k in obj) if (obj.hasOwnProperty(k)) parts.push(encodeURIComponent(k) + '=' + encodeURIComponent(obj[k]));
      return parts.join('&');
    },
    parse: function(str) {
      var obj = {};
      str.split('&').forEach(function(pair) { var kv = pair.split('='); if (kv[0]) obj[decodeURIComponent(kv[0])] = decodeURIComponent(kv.slice(1).join('=')); });
      return obj;
    }
  };
  if (name === 'url' || name === 'node:url') return { URL: globalThis.URL, URLSearchParams: globalThis.URLSearchParams };
  if (name === 'path' || name === 'node:path') return {
    join: function() { return Array.prototype.slice.call(arguments).join('/').replace(/\/+/g, '/'); },
    resolve: function() { return Array.prototype.slice.call(arguments).join('/').replace(/\/+/g, '/'); },
    basename: function(p) { return String(p).split('/').pop(); }
  };
  return {};
};

globalThis.__lxNativeCallRequest = function(handlerId, requestId, payload) {
  try {
    var h = globalThis.__lxHandlers[handlerId];
    if (!h) return { done: true, value: { error: 'handler missing for id=' + handlerId } };
    var result;
    try {
      // 同时支持两种 LX 插件调用约定：
      // v2 (单参数): handler(payload)  — 如 __unified__ 统一路由处理器
      // v1 (三参数): handler(action, source, info) — 老式插件直接监听 'request' 事件
      // 判断依据: 函数形参数量 >= 2 则按 v1 传入 (action, source, info)，否则 v2 传入整个 payload
      if (typeof h === 'function' && h.length >= 2) {
        result = h(payload.action, payload.source, payload.info || {});
      } else {
        result = h(payload);
      }
    } catch(syncErr) {
      return { done: true, value: { error: 'handler threw: ' + String(syncErr) } };
    }
    if (result && typeof result.then === 'function') {
      var storeKey = '__nativePromiseResult_' + requestId;
      result.then(function(v) {
        if (typeof v === 'string') v = { url: v };
        globalThis.__nativePromiseStore[storeKey] = { ready: true, value: v || {} };
      }).catch(function(e) {
        globalThis.__nativePromiseStore[storeKey] = { ready: true, value: { error: String(e) } };
      });
      return { done: false };
    }
    var syncVal = result || {};
    if (typeof syncVal === 'string') syncVal = { url: syncVal };
    return { done: true, value: syncVal };
  } catch (e) {
    return { done: true, value: { error: String(e) } };
  }
};

globalThis.__lxNativePollPromise = function(storeKey) {
  var v = globalThis.__nativePromiseStore[storeKey];
  if (!v) return { ready: false };
  delete globalThis.__nativePromiseStore[storeKey];
  return v;
};

globalThis.__lxGetHandlerKeys = function() {
  return Object.keys(globalThis.__lxHandlers || {}).join(',');
};

globalThis.fetch = function(url, init) {
  init = init || {};
  var opts = {
    method: init.method || 'GET',
    headers: init.headers || {},
    body: init.body || ''
  };
  var reqId = 'f_' + Date.now() + '_' + Math.random().toString(16).slice(2);
  var ret = __lxNativeRequest(reqId, String(url), opts);
  if (ret.error) {
    return Promise.reject(new Error(ret.error));
  }
  var respHeaders = ret.headers || {};
  var response = {
    ok: ret.statusCode >= 200 && ret.statusCode < 300,
    status: ret.statusCode,
    statusText: ret.statusMessage || '',
    headers: {
      get: function(name) { return respHeaders[name] || respHeaders[name.toLowerCase()] || null; },
      has: function(name) { return name in respHeaders || name.toLowerCase() in respHeaders; },
      entries: function() { var arr = []; for (var k in respHeaders) arr.push([k, respHeaders[k]]); return arr; }
    },
    url: String(url),
    text: function() { return Promise.resolve(ret.body || ''); },
    json: function() {
      try { return Promise.resolve(JSON.parse(ret.body || '{}')); }
      catch(e) { return Promise.reject(e); }
    },
    arrayBuffer: function() { return Promise.resolve(ret.body || ''); },
    blob: function() { return Promise.resolve(ret.body || ''); },
    clone: function() { return response; }
  };
  return Promise.resolve(response);
};

__lxNativeLog('prelude loaded OK');
""".trimIndent()
    }

    /**
     * Runs only when Kotlin has no request handler after the plugin, and the script itself returns
     * at once if any handler is in __lxHandlers. An exported function is called with lx. For an
     * exported object, each of default, init, setup and main that is a function is called, in that
     * order, not just the first. If no handler exists after that, and the object has sources plus
     * musicUrl, getLyric or getPic, a bridge handler '__ceru_native__' is installed and registered
     * as 'request'.
     */
    private fun buildAutoInit(): String {
        // The bridge's inited payload lists, per source, the actions the exports support. For
        // exports { sources: [{ key: 'kw', name: 'K' }], musicUrl: fn }, it sends sources { kw: {
        // name: 'K', actions: ['musicUrl'], qualitys: [] } }. Array entries with no key, type, id,
        // source or name are skipped, and nothing is sent when no source remains. At call time
        // quality falls back to '320k'. A string from musicUrl or getPic becomes { url }, and one
        // from getLyric becomes { lyric }.
        return """
(function() {
  var handlerCount = Object.keys(globalThis.__lxHandlers || {}).length;
  var exp = globalThis.__lxModuleExports;
  __lxNativeLog('AUTO-INIT: handlers=' + handlerCount + ', exports type=' + typeof exp);

  if (handlerCount > 0) {
    __lxNativeLog('AUTO-INIT: handlers already registered, skip');
    return;
  }

  if (typeof exp === 'function') {
    __lxNativeLog('AUTO-INIT: calling module.exports(lx)...');
    try {
      exp(globalThis.lx);
      __lxNativeLog('AUTO-INIT: module.exports(lx) OK, handlers=' + Object.keys(globalThis.__lxHandlers).length);
    } catch(e) {
      __lxNativeLog('AUTO-INIT: module.exports(lx) error: ' + e);
    }
  } else if (typeof exp === 'object' && exp !== null) {
    var keys = Object.keys(exp);
    __lxNativeLog('AUTO-INIT: module.exports is object, keys=' + keys.join(','));
    var tryFns = ['default', 'init', 'setup', 'main'];
    for (var i = 0; i < tryFns.length; i++) {
      var fnName = tryFns[i];
      if (typeof exp[fnName] === 'function') {
        __lxNativeLog('AUTO-INIT: calling exports.' + fnName + '(lx)...');
        try {
          exp[fnName](globalThis.lx);
        } catch(e) {
          __lxNativeLog('AUTO-INIT: ' + fnName + ' error: ' + e);
        }
      }
    }

    var compatHandlerCount = Object.keys(globalThis.__lxHandlers || {}).length;
    var hasCeruShape =
      ((Array.isArray(exp.sources) || typeof exp.sources === 'object') &&
        (typeof exp.musicUrl === 'function' ||
         typeof exp.getLyric === 'function' ||
         typeof exp.getPic === 'function'));
    if (compatHandlerCount === 0 && hasCeruShape) {
      __lxNativeLog('AUTO-INIT: detected native plugin, installing bridge');
      var actions = [];
      if (typeof exp.search === 'function' || typeof exp.musicSearch === 'function') actions.push('search');
      if (typeof exp.musicUrl === 'function' || typeof exp.url === 'function' || typeof exp.getMusicUrl === 'function') actions.push('musicUrl');
      if (typeof exp.getLyric === 'function' || typeof exp.lyric === 'function') actions.push('lyric');
      if (typeof exp.getPic === 'function' || typeof exp.pic === 'function' || typeof exp.songPic === 'function') actions.push('songPic');

      var srcPayload = {};
      if (Array.isArray(exp.sources)) {
        for (var si = 0; si < exp.sources.length; si++) {
          var s = exp.sources[si] || {};
          var key = s.key || s.type || s.id || s.source || s.name || '';
          if (!key) continue;
          var qualitys = s.qualitys || s.qualities || s.musicQuality || [];
          if (!Array.isArray(qualitys)) qualitys = [];
          srcPayload[key] = { name: s.name || key, actions: actions, qualitys: qualitys };
        }
      } else if (exp.sources && typeof exp.sources === 'object') {
        var srcKeys = Object.keys(exp.sources);
        for (var sk = 0; sk < srcKeys.length; sk++) {
          var k = srcKeys[sk];
          var val = exp.sources[k];
          if (typeof val === 'string') {
            srcPayload[k] = { name: val || k, actions: actions, qualitys: [] };
          } else {
            var q = (val && (val.qualitys || val.qualities || val.musicQuality)) || [];
            if (!Array.isArray(q)) q = [];
            srcPayload[k] = {
              name: (val && val.name) || k,
              actions: (val && Array.isArray(val.actions) && val.actions.length > 0) ? val.actions : actions,
              qualitys: q
            };
          }
        }
      }
      if (Object.keys(srcPayload).length > 0) {
        __lxNativeSend(globalThis.EVENT_NAMES.inited, { openDevTools: false, sources: srcPayload, pluginInfo: exp.pluginInfo || {} });
      }
      var compatId = '__ceru_native__';
      globalThis.__lxHandlers[compatId] = function(payload) {
        var action = (payload && payload.action) || '';
        var source = (payload && payload.source) || '';
        var info = (payload && payload.info) || {};
        var musicInfo = info.musicInfo || info || {};
        var quality = info.type || info.quality || musicInfo.type || '320k';
        try {
          if (action === 'search') {
            var sfn = exp.search || exp.musicSearch || exp.getMusicList;
            if (typeof sfn !== 'function') return { error: 'search not supported' };
            var keyword = info.keyword || info.key || '';
            var page = info.page || 1;
            return sfn(source, keyword, page, info);
          }
          if (action === 'musicUrl' || action === 'url') {
            var mfn = exp.musicUrl || exp.url || exp.getMusicUrl;
            if (typeof mfn !== 'function') return { error: 'musicUrl not supported' };
            var mret = mfn(source, musicInfo, quality, info);
            if (typeof mret === 'string') return { url: mret };
            return mret || {};
          }
          if (action === 'lyric') {
            var lfn = exp.getLyric || exp.lyric;
            if (typeof lfn !== 'function') return { error: 'lyric not supported' };
            var lret = lfn(source, musicInfo, info);
            if (typeof lret === 'string') return { lyric: lret };
            return lret || {};
          }
          if (action === 'songPic' || action === 'pic') {
            var pfn = exp.getPic || exp.pic || exp.songPic;
            if (typeof pfn !== 'function') return { error: 'songPic not supported' };
            var pret = pfn(source, musicInfo, info);
            if (typeof pret === 'string') return { url: pret };
            return pret || {};
          }
          return { error: 'unsupported action: ' + action };
        } catch (e) {
          return { error: String(e) };
        }
      };
      __lxNativeOn('request', compatId);
    }
  }

  var finalCount = Object.keys(globalThis.__lxHandlers || {}).length;
  __lxNativeLog('AUTO-INIT: final handlers=' + finalCount);
})();
""".trimIndent()
    }

    /**
     * In-flight HTTP calls are cancelled first, so an execute blocked inside a script evaluation
     * fails with an IOException and returns. The map is emptied before the QuickJS bridge is
     * closed.
     */
    override fun close() {
        pendingCalls.values.forEach { it.cancel() }
        pendingCalls.clear()
        quickJsBridge.close()
    }
}
