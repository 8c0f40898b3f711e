/*
 * Shared fixtures for the Robolectric tests. Stub runs the Python tracking server over HTTPS on a
 * free port. Tests hold a Stub as a field, pair through it, read what it recorded with state(),
 * and change its behaviour with operator(); close() has to run after each test so the process
 * ends. Other helpers grant permissions, start TrackingService, feed GPS fixes and find views by
 * their text. Work the app does off the main thread is awaited with waitUntil, which pumps the
 * main looper.
 */
package com.telmerel.dctrack

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.TextView
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf

/** Runs the stand-in server from stubs/ on a free port and makes this JVM trust its certificate. */
class Stub(vararg codes: String, uploadSeconds: Int = 1) : Closeable {
    /**
     * Binds port 0 to get a free port, then releases it for the server.
     */
    val port = ServerSocket(0).use { it.localPort }
    val url = "https://localhost:$port/track"
    /**
     * Each code is passed as its own --code argument in the form "words=CALLSIGN". TLS files go
     * under a per-port directory, so two servers never share them.
     */
    private val process = ProcessBuilder(
        listOf("python3", "stubs/tracking_server.py", "--port", "$port", "--upload-seconds", "$uploadSeconds", "--tls-dir", "target/stub-tls/$port") +
            codes.flatMap { listOf("--code", it) },
    ).redirectErrorStream(true).start()

    init {
        // Kills the server if the JVM exits before close() runs.
        Runtime.getRuntime().addShutdownHook(Thread(process::destroy))
        val reader = process.inputStream.bufferedReader()
        // Blocks until the server prints its first line, which has to contain " cert " followed by
        // the certificate path; null means the process exited.
        val ready = reader.readLine() ?: error("stand-in server did not start")
        // Draining the rest of the output keeps the server from blocking on a full pipe.
        Thread { runCatching { reader.forEachLine {} } }.apply { isDaemon = true }.start()
        val certificate = File(ready.substringAfter(" cert ")).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        // A key store holding only the server's certificate.
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("stub", certificate) }
        val managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers
        // Replaces the process-wide default, so every later HttpsURLConnection without its own
        // factory, including the app's, accepts this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, managers, null) }.socketFactory)
    }

    fun state() = JSONObject(call("GET", "/stub/state"))
    /**
     * Posts an empty body; the path may carry a query, as in outage?down=1.
     */
    fun operator(path: String) = JSONObject(call("POST", "/stub/$path", ""))
    fun points(delivery: String): List<JSONObject> = state().getJSONArray("points").objects().filter { it.getString("delivery") == delivery }

    private fun call(method: String, path: String, body: String? = null): String {
        val connection = URL("https://localhost:$port$path").openConnection() as HttpsURLConnection
        connection.requestMethod = method
        if (body != null) connection.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        // Reading inputStream throws on an HTTP error status, so a refused operator call fails the
        // test.
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    override fun close() = process.destroy()
}

fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds, as the app's worker threads post back to it. */
fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
    // The deadline is in nanoseconds; the default 20 s equals 20_000_000_000.
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Checked after the condition, so a condition that becomes true on the final pass still
        // succeeds.
        check(System.nanoTime() < end) { "timed out" }
        // The pause gives the app's worker threads time to finish before the next pass.
        Thread.sleep(50)
    }
}

/** Pairs as the app does after a pairing code was accepted. */
fun pair(stub: Stub, code: String): ConfigStore {
    // A real pairing request to the server; its response is stored through savePairing.
    val response = TrackerApi(stub.url).pair(code)
    return ConfigStore(app).apply { savePairing(stub.url, response.getString("token"), response) }
}

fun grantEverything() {
    shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
    )
    // Battery exemption, GPS on and a validated network complete the state of a fully set-up
    // phone.
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    gps(true)
    val network = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
}

/** Starts TrackingService as Android does for the intent the app sent; destroy() stops it. */
fun startService(intent: Intent = Intent(app, TrackingService::class.java)): ServiceController<TrackingService> =
    Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)

/**
 * Always turns the location switch on and varies only the GPS provider; passing a context targets
 * that context's LocationManager.
 */
fun gps(on: Boolean, context: Context = app) = shadowOf(context.getSystemService(LocationManager::class.java)).run {
    setLocationEnabled(true)
    setProviderEnabled(LocationManager.GPS_PROVIDER, on)
}

/** Feeds a GPS fix taken now, by the shadow clock, to the service's LocationManager. */
fun fix(service: ServiceController<TrackingService>?, latitude: Double, speedMetres: Float = 5f) {
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; longitude = 26.1; accuracy = 4f; speed = speedMetres; bearing = 90f
        // Wall-clock time and shadow elapsed time both say "now", so a service that checks
        // freshness sees a new fix.
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(service!!.get().getSystemService(LocationManager::class.java)).simulateLocation(location)
    // Delivers the simulated location to listeners on the main looper.
    shadowOf(Looper.getMainLooper()).idle()
}

fun android.app.Activity.findViewByText(text: String): TextView = window.decorView.findViewByText(text)

/**
 * Returns the last match in depth-first order; the error lists every text found.
 */
fun android.view.View.findViewByText(text: String): TextView =
    textViews(this).lastOrNull { it.text.toString() == text } ?: error("no view shows $text in ${textViews(this).map { it.text }}")

/**
 * The first Button whose text matches exactly.
 */
fun android.app.Activity.button(text: String) = textViews(window.decorView).filterIsInstance<android.widget.Button>().first { it.text.toString() == text }

fun android.app.Activity.texts() = textViews(window.decorView).map { it.text.toString() }

/**
 * Depth-first walk; Buttons and EditTexts count because they are TextViews, and TextViews have no
 * children to visit.
 */
private fun textViews(view: android.view.View): List<TextView> = when (view) {
    is TextView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
    else -> emptyList()
}
