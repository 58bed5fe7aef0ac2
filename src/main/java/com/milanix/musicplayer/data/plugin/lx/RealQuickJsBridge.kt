package com.milanix.musicplayer.data.plugin.lx

import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Source
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.json.JSONArray
import org.json.JSONObject

/**
 * QuickJsBridge over GraalJS (pure Java, ES2023 with async/await and modules). The script gets no
 * access to Java classes. A failed engine start is kept for getInitError() instead of thrown.
 */
class RealQuickJsBridge : QuickJsBridge {

    private var initError: String? = null
    private val context: Context? = try {
        Context.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build()
    } catch (t: Throwable) {
        initError = "JS engine init failed: ${t.message}"
        null
    }

    fun getInitError(): String? = initError

    private fun ctx(): Context = context ?: throw IllegalStateException(initError)

    override fun evaluate(code: String, fileName: String): Any? =
        toResult(ctx().eval(Source.newBuilder("js", code, fileName).build()))

    override fun evaluateModule(code: String, fileName: String): Any? =
        toResult(ctx().eval(Source.newBuilder("js", code, fileName).mimeType("application/javascript+module").build()))

    /** GraalJS runs the jobs an evaluation queues before that evaluation returns. */
    override fun executePendingJobs() {}

    override fun registerFunction(name: String, fn: (JSONArray) -> Any?) {
        val ctx = ctx()
        val argsToJson = ctx.eval("js", "(function() { return JSON.stringify(Array.prototype.slice.call(arguments)); })")
        val parse = ctx.eval("js", "JSON.parse")
        ctx.getBindings("js").putMember(name, ProxyExecutable { args ->
            when (val ret = fn(JSONArray(argsToJson.execute(*args).asString()))) {
                is JSONObject, is JSONArray -> parse.execute(ret.toString())
                else -> ret
            }
        })
    }

    override fun close() {
        context?.close(true)
    }

    private fun toResult(value: Value): Any? = when {
        value.isNull -> null
        value.isString -> value.asString()
        else -> value.toString()
    }
}
