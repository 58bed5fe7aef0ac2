/*
 * Runs one request through a JS handler in the QuickJS runtime and returns its answer as a
 * JSONObject. The handler id comes from currentRequestHandlerId, or else from the first key of
 * globalThis.__lxHandlers. The handler is then called through __lxNativeCallRequest. A result
 * marked done is returned at once. Otherwise __nativePromiseStore is polled for this request's id
 * until the timeout ends. Evaluation failures, a missing handler and timeouts come back as a
 * JSONObject with an "error" key.
 */
package com.milanix.musicplayer.data.plugin.lx

import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun LxJsRuntime.callRequestSuspend(payload: JSONObject): JSONObject {
        val requestHandlerId = if (!currentRequestHandlerId.isNullOrBlank()) {
            currentRequestHandlerId
        } else {
            log("callRequest: handler is null, recovering from JS...")
            // Try to recover from JS: check what handlers are registered
            var recovered: String? = null
            try {
                // Only the first registered key is used. When __lxHandlers is absent the script
                // joins an empty object, so nothing is recovered.
                val keys = quickJsBridge.evaluateForResult("Object.keys(globalThis.__lxHandlers || {}).join(',')", fileName = "lx_keys.js").orEmpty()
                if (keys.isNotBlank()) {
                    recovered = keys.split(",").firstOrNull()
                    if (!recovered.isNullOrBlank()) {
                        log("callRequest: recovered handler from JS: $recovered")
                        // Caching the recovered id lets later calls skip this lookup.
                        currentRequestHandlerId = recovered
                    }
                }
            } catch (_: Exception) {}
            recovered
        }
        if (requestHandlerId.isNullOrBlank()) {
            log("callRequest FAILED: no handler registered")
            return JSONObject().put("error", "request handler not registered")
        }
        // The poll script keys the async result by this id, so each call reads only its own
        // result.
        val requestId = "native_${System.nanoTime()}"
        // Backslashes are escaped before quotes so the JSON survives a single-quoted JS literal;
        // reversing the order would double the backslashes added for quotes, e.g. it's must become
        // it\'s.
        val payloadJson = payload.toString().replace("\\", "\\\\").replace("'", "\\'")
        log("callRequest: handler=$requestHandlerId, payload=$payload")
        // Call the handler through the native bridge; a sync result comes back directly
        val callScript = """
                (function() {
                    var ret = __lxNativeCallRequest('$requestHandlerId', '$requestId', JSON.parse('$payloadJson'));
                    return JSON.stringify(ret || {});
                })()
            """.trimIndent()
        val rawResult = try {
            quickJsBridge.evaluateForResult(callScript, fileName = "lx_call.js")
        } catch (e: Exception) {
            log("callRequest evaluate error: ${e.message}")
            return JSONObject().put("error", "callRequest evaluate error: ${e.message}")
        }
        // Unparseable or null output becomes an empty object, so done reads false and the code
        // falls through to polling.
        val ret = runCatching { JSONObject(rawResult.orEmpty()) }.getOrElse { JSONObject() }
        val done = ret.optBoolean("done", false)
        if (done) {
            // A string value is wrapped as {"url": value}, e.g. "abc" becomes {"url":"abc"}; a
            // blank one gives an empty object.
            val value = ret.optJSONObject("value") ?: ret.optString("value", "").let {
                if (it.isNotBlank()) JSONObject().put("url", it) else JSONObject()
            }
            log("callRequest: sync result keys=${value.keys().asSequence().toList()}")
            return value
        }
        // Poll for the async result
        val pollScript = """
                (function() {
                    var v = globalThis.__nativePromiseStore['__nativePromiseResult_$requestId'];
                    if (v) {
                        delete globalThis.__nativePromiseStore['__nativePromiseResult_$requestId'];
                        return JSON.stringify({ ready: true, value: v.value || {} });
                    }
                    return JSON.stringify({ ready: false });
                })()
            """.trimIndent()
        // Short configured timeouts are raised, e.g. 1000 becomes 5000 ms.
        val timeoutMs = options.callTimeoutMs.coerceAtLeast(5000L)
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < timeoutMs) {
            // A failing poll counts as not ready, and the loop keeps polling.
            val pollRaw = try { quickJsBridge.evaluateForResult(pollScript, fileName = "lx_poll.js") } catch (_: Exception) { null }
            val pollRet = runCatching { JSONObject(pollRaw.orEmpty()) }.getOrElse { JSONObject() }
            // The poll script deletes the stored entry when it reports ready, so each result is
            // read once.
            if (pollRet.optBoolean("ready", false)) {
                val value = pollRet.optJSONObject("value") ?: pollRet.optString("value", "").let {
                    if (it.isNotBlank()) JSONObject().put("url", it) else JSONObject()
                }
                log("callRequest: async result keys=${value.keys().asSequence().toList()}")
                return value
            }
            // Suspends for 50 ms between polls instead of blocking the thread.
            delay(50L)
        }
        log("callRequest: TIMEOUT after ${timeoutMs}ms")
        return JSONObject().put("error", "callRequest timeout after ${timeoutMs}ms")
    }
