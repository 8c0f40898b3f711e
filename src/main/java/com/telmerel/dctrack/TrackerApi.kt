/*
 * Wraps the tracker server's JSON-over-HTTPS device endpoints. Each public method builds a path
 * and an optional JSON body and hands them to the private request helper, which opens the
 * connection, sets timeouts and headers, sends the body and parses the reply. Upload and
 * assistance then check the server's confirmation against the ids they sent, so callers learn
 * which records were accepted. An optional cancellation object is bound to the connection for the
 * length of one request.
 */
package com.telmerel.dctrack

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

class TrackerApi(
  private val server: String,
  private val token: String = "",
  private val gpsState: ((String, String) -> String?)? = null
) {
  fun config(brandVersion: String = ""): JSONObject = request("GET", "/api/device/config", brandVersion = brandVersion, timeoutMillis = 5000)

  fun pair(code: String): JSONObject = request("POST", "/api/device/pair", JSONObject().put("code", code), authenticate = false)

  /**
   * Returns the ids from points that the server confirms. A delivery other than live or history
   * fails require with IllegalArgumentException.
   */
  fun upload(points: JSONArray, delivery: String = "history", cancellation: RequestCancellation? = null): List<String> {
    require(delivery == "live" || delivery == "history")
    val response = request("POST", "/api/ingest/android", JSONObject().put("points", points).put("delivery", delivery), timeoutMillis = 5000, cancellation = cancellation)
    val batch = (0 until points.length()).map { points.getJSONObject(it).getString("id") }
    // The server may confirm accepted points either as an id list or as a count.
    (response.optJSONArray("acceptedIds") ?: response.optJSONArray("accepted"))?.let { identifiers ->
      return (0 until identifiers.length()).map(identifiers::getString).filter(batch::contains)
    }
    // Without an id list, the count must equal the batch size. For three points, acceptedCount 2
    // or a reply with neither key (giving -1) throws, while an empty batch with a count of 0
    // returns an empty list.
    val count = if (response.has("acceptedCount")) response.optInt("acceptedCount", -1) else response.optInt("accepted", -1)
    if (count != points.length()) throw IOException("Unconfirmed upload")
    return batch
  }

  fun assistance(events: JSONArray): List<String> {
    val response = request(
      "POST",
      "/api/device/assistance",
      JSONObject().put("events", events),
      timeoutMillis = 5000
    )
    val submitted = (0 until events.length())
      .map { events.getJSONObject(it).getString("id") }
      .toSet()
    // Unlike upload, only an acceptedIds list confirms assistance, and the result keeps each
    // submitted id once.
    val accepted = response.optJSONArray("acceptedIds") ?: throw IOException("Unconfirmed assistance")
    return (0 until accepted.length()).map(accepted::getString).filter(submitted::contains).distinct()
  }

  /**
   * The read timeout is set apart from the connect timeout so the connection may wait up to 35
   * seconds for the reply.
   */
  fun commands(cancellation: RequestCancellation): JSONObject = request("GET", "/api/device/commands?wait=25", timeoutMillis = 5000, readTimeoutMillis = 35000, cancellation = cancellation)

  fun ping(
    requestId: String,
    status: String,
    point: JSONObject? = null,
    reason: String? = null,
    cancellation: RequestCancellation? = null,
    timeoutMillis: Int = 5000
  ): JSONObject = request("POST", "/api/device/ping", JSONObject().put("requestId", requestId).put("status", status).apply {
    point?.let { put("point", it) }
    reason?.let { put("reason", it) }
  }, timeoutMillis = timeoutMillis, cancellation = cancellation)

  private fun request(method: String, path: String, body: JSONObject? = null, authenticate: Boolean = true, brandVersion: String = "", timeoutMillis: Int = 10_000, readTimeoutMillis: Int = timeoutMillis, cancellation: RequestCancellation? = null): JSONObject {
    val url = URL(server.trimEnd('/') + path)
    require(url.protocol == "https" && url.userInfo == null) { "HTTPS required" }
    val connection = url.openConnection() as HttpsURLConnection
    try {
      cancellation?.bind(connection)
      connection.requestMethod = method
      connection.connectTimeout = timeoutMillis
      connection.readTimeout = readTimeoutMillis
      // With redirects off, a 3xx reply falls outside 200..299 below and throws ApiException.
      connection.instanceFollowRedirects = false
      if (authenticate) {
        connection.setRequestProperty("Authorization", "Bearer $token")
        // A failing callback is swallowed and the header is left out. A value that is not in
        // TrackerHealthPolicy.gpsStates is also dropped.
        runCatching { gpsState?.invoke(server, token) }
          .getOrNull()
          ?.takeIf(TrackerHealthPolicy.gpsStates::contains)
          ?.let { connection.setRequestProperty("X-Tracker-GPS", it) }
      }
      connection.setRequestProperty("Accept", "application/json")
      // Only exactly 64 lowercase hex characters are sent, so the default empty value leaves the
      // header out.
      if (Regex("[a-f0-9]{64}").matches(brandVersion)) {
        connection.setRequestProperty("X-Brand-Version", brandVersion)
      }
      if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
      }
      val code = connection.responseCode
      if (code !in 200..299) throw ApiException(code)
      return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    } finally {
      cancellation?.release(connection)
      connection.disconnect()
    }
  }
}
