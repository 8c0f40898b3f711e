/*
 * Checks URLs against one configured HTTPS server, so that navigation, session restore and APK
 * downloads stay on its host, port and base path. It also checks the size and format of copied
 * text, CSV exports, session actions and logo images. The constructor normalizes the server into a
 * host, an effective port and a base path, and every instance check compares against these. The
 * companion helpers hold no state, and readLogo limits how many bytes allowsLogo has to inspect.
 */
package com.telmerel.dctrack

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.ByteBuffer

class AdminPolicy(server: String, workspaceSlug: String? = null) {
    private val configured = parseHttps(server.trim().trimEnd('/')) ?: throw IllegalArgumentException("HTTPS required")
    private val host = configured.host.lowercase()
    private val port = effectivePort(configured)
    val basePath = configured.rawPath.orEmpty().trimEnd('/')
    val origin = "https://" + (if (host.startsWith("[") || !host.contains(':')) host else "[$host]") + if (port == 443) "" else ":$port"
    /**
     * A slug that isn't lowercase alphanumerics joined by single hyphens, such as "North" or
     * "a--b", is dropped rather than rejected.
     */
    val startUrl = origin + basePath + "/?admin=1" + (workspaceSlug?.takeIf { Regex("[a-z0-9]+(-[a-z0-9]+)*").matches(it) }?.let { "&workspace=$it" } ?: "")
    val restoreScope: String get() = origin + basePath

    init {
        require(configured.rawQuery == null && configured.rawFragment == null)
        require(basePath.isEmpty() || Regex("(/[A-Za-z0-9._~-]+)+").matches(basePath))
        // The regex alone accepts "/." or "/..", so safePath is also required.
        require(safePath(basePath))
    }

    fun allowsNavigation(value: String?): Boolean {
        val uri = parseHttps(value) ?: return false
        if (!uri.host.equals(host, true) || effectivePort(uri) != port) return false
        val path = uri.rawPath.orEmpty()
        // Paths match by whole segment: basePath "/app" admits "/app" and "/app/x" but not
        // "/apple". An empty basePath admits any safe path.
        return safePath(path) && (basePath.isEmpty() || path == basePath || path.startsWith("$basePath/"))
    }
    fun allowsRestore(scope: String?, url: String?) = scope == restoreScope && allowsNavigation(url)
    fun allowsApk(value: String?): Boolean {
        if (!allowsNavigation(value)) return false
        val path = URI(value ?: return false).rawPath.orEmpty()
        return path.startsWith("$basePath/downloads/") && path.endsWith(".apk")
    }

    companion object {
        const val MAX_COPY_CHARS = 10_000
        const val MAX_CSV_BYTES = 20 * 1024 * 1024
        const val MAX_LOGO_BYTES = 160_000
        /**
         * This is twice the CSV limit plus 1024, which is 41,944,064.
         */
        const val MAX_MESSAGE_CHARS = MAX_CSV_BYTES * 2 + 1024
        /**
         * The field set must match exactly, so extra or missing keys are rejected.
         */
        fun allowsSessionAction(action: String, fields: Set<String>) = action in setOf("loginComplete", "sessionChanged") && fields == setOf("id", "action")
        fun allowsExternal(value: String?) = parseHttps(value) != null
        fun allowsFilename(value: String) = value.length in 5..120 && Regex("[A-Za-z0-9][A-Za-z0-9._-]*\\.csv").matches(value)
        fun allowsCopy(value: String) = value.length in 1..MAX_COPY_CHARS && '\u0000' !in value
        fun allowsCsv(value: String): Boolean {
            // UTF-8 never uses fewer bytes than chars, so the length test rejects early before the
            // string is encoded.
            if (value.isEmpty() || value.length > MAX_CSV_BYTES || value.toByteArray(Charsets.UTF_8).size > MAX_CSV_BYTES) return false
            // Among chars below 0x20, only tab, LF and CR are allowed.
            return value.none { it.code < 0x20 && it !in setOf('\u0009', '\u000A', '\u000D') }
        }
        @Throws(IOException::class)
        fun readLogo(input: InputStream): ByteArray {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            // At most MAX_LOGO_BYTES + 1 bytes are read, so an oversized stream returns 160,001
            // bytes, which allowsLogo then rejects. The stream isn't closed here.
            while (output.size() <= MAX_LOGO_BYTES) {
                val count = input.read(buffer, 0, minOf(buffer.size, MAX_LOGO_BYTES + 1 - output.size()))
                if (count <= 0) break
                output.write(buffer, 0, count)
            }
            return output.toByteArray()
        }
        /**
         * At least 33 bytes keeps offsets 12 to 23 in range. Width and height are read as
         * big-endian ints, and each must be in 1..1024.
         */
        fun allowsLogo(bytes: ByteArray) = bytes.size in 33..MAX_LOGO_BYTES &&
            byteArrayOf(137.toByte(), 80, 78, 71, 13, 10, 26, 10).contentEquals(bytes.copyOfRange(0, 8)) &&
            String(bytes, 12, 4, Charsets.US_ASCII) == "IHDR" &&
            ByteBuffer.wrap(bytes, 16, 8).run { getInt() in 1..1024 && getInt() in 1..1024 }

        /**
         * A missing port maps to 443, so explicit and implicit default ports compare equal.
         */
        private fun effectivePort(uri: URI) = if (uri.port == -1) 443 else uri.port
        private fun parseHttps(value: String?): URI? = try {
            // Any parse exception gives null. User info, blank hosts and out-of-range ports are
            // refused.
            URI(value ?: "").takeIf { it.scheme.equals("https", true) && !it.host.isNullOrBlank() && it.rawUserInfo == null && (it.port == -1 || it.port in 1..65535) }
        } catch (_: Exception) { null }
        /**
         * Rejects percent escapes, backslashes, empty segments and dot segments, so raw path text
         * can be compared by prefix.
         */
        private fun safePath(path: String) = !path.contains('%') && !path.contains('\\') && !path.contains("//") && path.split('/').none { it == "." || it == ".." }
    }
}
