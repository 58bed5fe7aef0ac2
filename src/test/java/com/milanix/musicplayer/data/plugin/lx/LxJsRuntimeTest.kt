/*
 * Exercises the LX plugin runtime with a real QuickJS bridge: parsing a script's header comment,
 * the crypto, Buffer and request helpers offered to plugin JavaScript, and the time limit on a
 * stuck handler. A test script answers each request action. callRequest sends it a JSON request
 * built by the call helper and returns the handler's result as a JSONObject, which the tests read
 * field by field. HTTP calls go to the test backend, and LxRuntimeOptions decide which schemes and
 * hosts the request bridge lets through.
 */
package com.milanix.musicplayer.data.plugin.lx

import com.milanix.musicplayer.TestBackend
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LxJsRuntimeTest {
    // A plugin whose handler reports what the runtime's crypto and request bridges give it.
    private val script = """
        var c = require('crypto'), u = lx.utils.crypto
        lx.on(lx.EVENT_NAMES.request, function (req) {
          if (req.action === 'crypto') {
            var enc = u.aesEncrypt('hello lx', 'cbc', 'k3y-of-16-bytes!', '000102030405060708090a0b0c0d0e0f')
            return {
              md5: u.md5('abc'),
              sha256: c.createHash('sha256').update('abc').digest('hex'),
              md5b64: c.createHash('md5').update('abc').digest('base64'),
              hmac: c.createHmac('sha256', 'key').update('The quick brown fox jumps over the lazy dog').digest('hex'),
              aesHexKey: c.createCipheriv('aes-128-ecb', '000102030405060708090a0b0c0d0e0f', '')
                .update('00112233445566778899aabbccddeeff', 'hex', 'hex').slice(0, 32),
              roundTrip: u.aesDecrypt(enc, 'cbc', 'k3y-of-16-bytes!', '000102030405060708090a0b0c0d0e0f'),
              badInput: u.aesDecrypt('zz', 'ecb', 'k3y-of-16-bytes!'),
              textIv: c.createCipheriv('aes-128-cbc', 'k3y-of-16-bytes!', 'iv-of-16-chars!!').update('hello lx', 'utf8', 'hex'),
              fromBase64: Buffer.from('5L2g5aW9IGx4', 'base64').toString(),
              fromHex: Buffer.from('68656c6c6f206c78', 'hex').toString('base64'),
              random: c.randomBytes(8).toString('hex').length
            }
          }
          var out = {}
          lx.request(req.info.url, { method: 'GET' }, function (err, resp) {
            out = { err: err, status: resp.statusCode, url: resp.body && resp.body.url }
          })
          return out
        })
    """.trimIndent()

    /**
     * Builds a runtime with a plain OkHttpClient and the given options (the defaults unless
     * passed), then loads the script. Callers close it with use.
     */
    private fun runtime(options: LxRuntimeOptions = LxRuntimeOptions()) =
        LxJsRuntime(RealQuickJsBridge(), OkHttpClient(), options).apply { loadPluginScript(script) }

    /**
     * Every call sends source kw and puts the URL under info.url, which the script's request
     * branch reads as req.info.url. runBlocking waits for callRequest to finish.
     */
    private fun LxJsRuntime.call(action: String, url: String = "") = runBlocking {
        callRequest(JSONObject().put("action", action).put("source", "kw").put("info", JSONObject().put("url", url)))
    }

    @Test
    fun headerParserReadsTheTagsOfTheOpeningComment() {
        // Tags are matched by name, not by position: description comes before version in the
        // comment but still fills its own field.
        assertEquals(
            LxPluginInfo("本地测试音源", "1.0.0", "stubs", "answers musicUrl", "https://127.0.0.1"),
            LxPluginHeaderParser.parse("/**\n * @name 本地测试音源\n * @description answers musicUrl\n * @version 1.0.0\n" +
                " * @author stubs\n * @homepage https://127.0.0.1\n */\nvar a = 1")
        )
        // A comment that does not open the script is ignored, which gives the default
        // LxPluginInfo.
        assertEquals(LxPluginInfo(), LxPluginHeaderParser.parse("var a = 1 /* @name late */"))
    }

    @Test
    fun cryptoBridgeHashesSignsCiphersAndConvertsBuffers() {
        // use closes the runtime after the single call, so it is not left open across tests.
        val r = runtime().use { it.call("crypto") }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", r.getString("md5"))
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", r.getString("sha256"))
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", r.getString("md5b64"))
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8", r.getString("hmac"))
        // A key of 16+ hex digits is read as hex (FIPS-197 vector).
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", r.getString("aesHexKey"))
        // The CBC ciphertext made in the script decrypts back to the original text with the same
        // key and IV.
        assertEquals("hello lx", r.getString("roundTrip"))
        // Input that cannot be decrypted yields an empty string instead of throwing inside the
        // script.
        assertEquals("", r.getString("badInput"))
        // A 16-character IV is text, as in Node.
        assertEquals("cc0b1f8467b80c7245ff83e0fbf2603e", r.getString("textIv"))
        // Buffer converts between base64, hex and UTF-8 text, including non-ASCII characters.
        assertEquals("你好 lx", r.getString("fromBase64"))
        assertEquals("aGVsbG8gbHg=", r.getString("fromHex"))
        // Only the length is checked because the bytes are random: 8 bytes print as 16 hex digits.
        assertEquals(16, r.getInt("random"))
    }

    @Test
    fun musicUrlGivesUpAtTheCallersTimeout() {
        val manager = LxPluginManager({ RealQuickJsBridge() })
        // The handler never returns, so musicUrl can finish only through its 500 ms timeout.
        manager.loadPluginFromScript("lx.on(lx.EVENT_NAMES.request, function () { var ready = false; while (!ready) {} })", "busy.js")
        try {
            // Runs on another thread and is waited on for at most 10 seconds, so a missing timeout
            // fails the test instead of hanging it. runCatching keeps the exception as the result.
            val call = CompletableFuture.supplyAsync { runCatching { runBlocking { manager.musicUrl("kw", JSONObject(), 500L) } } }
            assertTrue(call.get(10, TimeUnit.SECONDS).exceptionOrNull() is TimeoutCancellationException)
        } finally {
            // Called in finally, so it runs even when the assertion fails.
            manager.remove()
        }
    }

    /**
     * The script returns out after lx.request, and out is reassigned inside the callback. These
     * assertions therefore hold only if the callback has run before lx.request returns.
     */
    @Test
    fun requestBridgeFetchesOverHttpsAndKeepsToTheOptions() {
        val lxUrl = "https://127.0.0.1/lx/url?source=kw&id=8800101&quality=flac"
        runtime().use { rt ->
            val ok = rt.call("musicUrl", lxUrl)
            assertEquals(200, ok.getInt("status"))
            // resp.body reaches the script as an object, so it can read url from the reply
            // directly.
            assertEquals("https://127.0.0.1/media/audio/1001/flac.wav", ok.getString("url"))
            // An HTTP error status is a normal reply, not a failure.
            assertEquals(404, rt.call("musicUrl", "https://127.0.0.1/lx/url?source=kw&id=none").getInt("status"))
            // Default options reject the plain-HTTP backend address, and the refusal reaches the
            // callback as the err string.
            assertEquals("http disabled", rt.call("musicUrl", "${TestBackend.baseUrl}/api/music/sources").getString("err"))
        }
        runtime(LxRuntimeOptions(allowHttp = true, hostWhitelist = setOf("127.0.0.1"))).use { rt ->
            assertEquals(200, rt.call("musicUrl", "${TestBackend.baseUrl}/api/music/sources").getInt("status"))
            assertEquals("host not allowed", rt.call("musicUrl", "https://localhost/lx/url").getString("err"))
        }
    }
}
