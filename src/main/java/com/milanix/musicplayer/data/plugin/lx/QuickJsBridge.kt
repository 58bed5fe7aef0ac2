package com.milanix.musicplayer.data.plugin.lx

import org.json.JSONArray

/**
 * The JS engine one LxJsRuntime drives: one global scope per bridge, used by one caller at a time.
 */
interface QuickJsBridge : AutoCloseable {
    /** Runs code as a script and returns its completion value (null for undefined/null). */
    fun evaluate(code: String, fileName: String): Any?

    /** Runs code as an ES module, for plugins that use import/export. */
    fun evaluateModule(code: String, fileName: String): Any?

    fun evaluateForResult(code: String, fileName: String = "eval.js"): String? =
        evaluate(code, fileName)?.toString()

    /** Runs promise jobs that evaluations have queued. */
    fun executePendingJobs()

    /**
     * Defines a global JS function. Its arguments arrive as JSON; a JSONObject or JSONArray it
     * returns reaches JS as an object or array, other values as they are.
     */
    fun registerFunction(name: String, fn: (JSONArray) -> Any?)

    override fun close()
}
