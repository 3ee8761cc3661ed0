/*
 * Runs MiviNorApi against a StubServer that binds a free port (0) for each test instance and is
 * stopped after each test. The expected strings follow the stub's computed results: the words in
 * reverse order behind a language tag, and captions that describe each audio chunk.
 */
package com.mivinor.mobile

import com.mivinor.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

const val TOKEN = "tln_ext_abcdefghij0123456789"

@RunWith(RobolectricTestRunner::class)
class MiviNorApiTest {
    private val server = StubServer(0).start()
    private fun api(token: String = TOKEN, base: String = "http://127.0.0.1:${server.port}", target: String = "de") =
        MiviNorApi(MiviNorConfig(base, token, "auto", target, 100))

    @After fun stop() = server.stop()

    @Test fun liveSessionCalls() {
        val api = api()
        val id = api.createSession()
        // 1600 samples at 16 kHz make 100 ms. The values cycle from -100 to 99, so the peak
        // absolute value is 100, and seq 3 gives "chunk 3 of 100 ms, peak 100".
        val captions = api.upload(id, ShortArray(1600) { (it % 200 - 100).toShort() }, 3, 0)
        assertEquals(listOf(Caption("chunk 3 of 100 ms, peak 100", "[de] 100 peak ms, 100 of 3 chunk")), captions)
        // With all samples at zero the peak is 0, so the stub returns no segments.
        assertEquals(emptyList<Caption>(), api.upload(id, ShortArray(1600), 4, 100))
        api.heartbeat(id)
        api.end(id)
        assertEquals("Unknown or ended session", assertThrows(IllegalStateException::class.java) { api.upload(id, ShortArray(10), 5, 200) }.message)
        api.end("no-such-session")
    }

    @Test fun translateText() {
        assertEquals(CommentTranslation("hello big world", "[de] world big hello"), api().translateText("hello big world"))
    }

    @Test fun errorRules() {
        fun failure(call: () -> Unit) = assertThrows(IllegalStateException::class.java) { call() }.message!!
        assertEquals("Unsupported target language: DE", failure { api(target = "DE").translateText("hi") })
        // The extra path segment makes requests miss the stub's /api/ context, so the HTTP server
        // answers 404.
        assertTrue(failure { api(base = "http://127.0.0.1:${server.port}/other").translateText("hi") }.contains("invalid response (404)"))
        // "short" has fewer than the 20 characters the stub's token pattern requires, so it
        // answers 401 with this message.
        assertEquals("Invalid device token", failure { api(token = "tln_ext_short").createSession() })
        assertEquals("Translation was empty. Please try again.", failure { api().translateText("   ") })
    }
}
