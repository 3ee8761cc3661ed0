/*
 * A stand-in for the MiviNor translation and live-caption service, which cannot be had here. It
 * answers what MiviNorApi sends, on 127.0.0.1, with made-up but computed results: no real
 * translation or speech recognition. A "translation" is "[lang] " and the words in reverse order;
 * a caption describes the audio chunk (its seq, length in ms at 16 kHz and peak sample).
 * Start it alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.mivinor.stub.StubServerKt
 */
package com.mivinor.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

class StubServer(port: Int = 8787) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    /** Open sessions by id, each with the target language it was opened with. */
    private val sessions = ConcurrentHashMap<String, String>()
    val port get() = server.address.port

    init { server.createContext("/api/") { exchange -> try { handle(exchange) } finally { exchange.close() } } }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private class Failure(val status: Int, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            if (!Regex("^Bearer tln_ext_[A-Za-z0-9_-]{20,512}$").matches(exchange.requestHeaders.getFirst("Authorization").orEmpty())) {
                throw Failure(401, "Invalid device token")
            }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }
            200 to JSONObject().put("code", 0).put("message", "ok").put("data", route(exchange.requestURI.path, JSONObject(body)))
        } catch (failure: Failure) {
            failure.status to JSONObject().put("code", failure.status).put("message", failure.message).put("data", JSONObject())
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(path: String, body: JSONObject): JSONObject {
        if (path == "/api/extension/translate") return translateItems(body)
        if (path == "/api/live/sessions") {
            val id = UUID.randomUUID().toString()
            sessions[id] = body.optString("target_lang", "en")
            return JSONObject().put("session_id", id)
        }
        val match = Regex("^/api/live/sessions/([^/]+)/(audio|heartbeat|end)$").find(path) ?: throw Failure(404, "Not found")
        val (id, action) = match.destructured
        val targetLang = sessions[id] ?: throw Failure(404, "Unknown or ended session")
        return when (action) {
            "audio" -> JSONObject().put("segments", captions(body, targetLang))
            "end" -> JSONObject().also { sessions.remove(id) }
            else -> JSONObject()
        }
    }

    private fun captions(body: JSONObject, targetLang: String): JSONArray {
        val bytes = Base64.getDecoder().decode(body.optString("pcm"))
        val samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var peak = 0
        while (samples.hasRemaining()) peak = maxOf(peak, abs(samples.get().toInt()))
        if (peak == 0) return JSONArray()
        val source = "chunk ${body.optInt("seq")} of ${bytes.size / 2 / 16} ms, peak $peak"
        return JSONArray().put(JSONObject().put("source", source).put("target", translate(source, targetLang)))
    }

    private fun translateItems(body: JSONObject): JSONObject {
        val lang = body.optString("target_lang")
        if (!Regex("^[a-z]{2,3}$").matches(lang)) throw Failure(400, "Unsupported target language: $lang")
        val items = body.optJSONArray("items") ?: JSONArray()
        val out = JSONArray()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val text = item.optString("text")
            out.put(JSONObject().put("id", item.optString("id")).put("source", text).put("translation", translate(text, lang)))
        }
        return JSONObject().put("items", out)
    }

    private fun translate(text: String, lang: String) =
        if (text.isBlank()) "" else "[$lang] " + text.trim().split(Regex("\\s+")).reversed().joinToString(" ")
}

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8787).start()
    println("MiviNor stand-in server on http://127.0.0.1:${server.port}")
}
