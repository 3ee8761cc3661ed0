/*
 * Wraps a JSON-over-HTTP service for live captioning and one-off text translation. Every call goes
 * through one blocking request helper that adds the bearer token, unwraps the data object and
 * throws on failure. A live session is opened with createSession, fed audio chunks by upload, kept
 * alive by heartbeat and closed by end, all keyed by the returned session id.
 */
package com.mivinor.mobile

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

class MiviNorApi(private val config: MiviNorConfig) {
  /**
   * Throws IllegalStateException when the status is outside 2xx, the body is not JSON, or its code
   * field is not 0 (a missing code counts as -1).
   */
  private fun request(path: String, method: String = "POST", body: JSONObject? = null): JSONObject {
    val url = URL(config.apiBase.trimEnd('/') + path)
    val conn = (url.openConnection() as HttpURLConnection).apply {
      requestMethod = method
      connectTimeout = 15000
      readTimeout = 35000
      setRequestProperty("Accept", "application/json")
      setRequestProperty("Authorization", "Bearer ${config.token}")
      if (body != null) {
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      }
    }
    val code = conn.responseCode
    // Error bodies are still read so that the server's message can be surfaced.
    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
    val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    conn.disconnect()
    val json = runCatching { JSONObject(raw) }.getOrNull()
      ?: error("MiviNor returned an invalid response ($code)")
    if (code !in 200..299 || json.optInt("code", -1) != 0) {
      error(json.optString("message", "MiviNor request failed ($code)"))
    }
    // A success without a data object yields an empty object, so the callers' optional reads fall
    // back to defaults.
    return json.optJSONObject("data") ?: JSONObject()
  }

  fun createSession(): String {
    val data = request(
      "/api/live/sessions",
      body = JSONObject()
        .put("mode", "system")
        .put("engine", "cloud")
        .put("source_lang", config.sourceLang)
        .put("target_lang", config.targetLang)
        .put("device", "android")
        .put("app_version", "0.1.0"),
    )
    return data.getString("session_id")
  }

  fun upload(sessionId: String, samples: ShortArray, seq: Int, startMs: Long): List<Caption> {
    // Each 16-bit sample becomes two little-endian bytes, so 1600 samples give 3200 bytes before
    // Base64.
    val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    samples.forEach(bytes::putShort)
    val data = request(
      "/api/live/sessions/$sessionId/audio",
      body = JSONObject()
        .put("pcm", Base64.encodeToString(bytes.array(), Base64.NO_WRAP))
        .put("seq", seq)
        .put("start_ms", startMs),
    )
    val segments = data.optJSONArray("segments") ?: return emptyList()
    return buildList {
      for (i in 0 until segments.length()) {
        // Segments that are not objects are skipped, and missing fields become empty strings.
        val item = segments.optJSONObject(i) ?: continue
        add(Caption(item.optString("source"), item.optString("target")))
      }
    }
  }

  fun heartbeat(sessionId: String) {
    request("/api/live/sessions/$sessionId/heartbeat")
  }

  fun end(sessionId: String) {
    // Failures are swallowed, so closing a session never throws.
    runCatching { request("/api/live/sessions/$sessionId/end") }
  }

  fun translateText(text: String): CommentTranslation {
    // A millisecond timestamp id tags the single item that is sent.
    val id = "android-${System.currentTimeMillis()}"
    val data = request(
      "/api/extension/translate",
      body = JSONObject()
        .put("source_lang", config.sourceLang)
        .put("target_lang", config.targetLang)
        .put("items", JSONArray().put(JSONObject().put("id", id).put("text", text.take(600)))),
    )
    val item = data.optJSONArray("items")?.optJSONObject(0)
      ?: error("MiviNor returned no translation")
    val translation = item.optString("translation").trim()
    if (translation.isEmpty()) error("Translation was empty. Please try again.")
    return CommentTranslation(item.optString("source", text), translation)
  }
}
