/*
 * Checks AdminPolicy's pure rules with plain JUnit. The tests cover how the admin start URL and
 * restore scope derive from a server base URL, which URLs the admin page may navigate to or
 * download, what bridge messages may carry, and which images pass as a logo.
 */
package com.telmerel.dctrack

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminPolicyTest {
    private val policy = AdminPolicy("https://tracker.example:8443/track/", "north-team")

    @Test fun startUrlAndScope() {
        assertEquals("https://tracker.example:8443/track/?admin=1&workspace=north-team", policy.startUrl)
        // A workspace slug with a space and punctuation is left out of the start URL rather than
        // escaped.
        assertEquals("https://tracker.example/?admin=1", AdminPolicy("https://tracker.example", "North Team!").startUrl)
        // The scope is the base URL without its trailing slash.
        assertEquals("https://tracker.example:8443/track", policy.restoreScope)
        assertTrue(policy.allowsRestore(policy.restoreScope, "https://tracker.example:8443/track/users"))
        assertFalse(policy.allowsRestore("https://tracker.example:8443/other", "https://tracker.example:8443/track/users"))
        // The constructor rejects a plain-HTTP base, a base with a query, and a percent-encoded
        // path.
        assertThrows(IllegalArgumentException::class.java) { AdminPolicy("http://tracker.example/track") }
        assertThrows(IllegalArgumentException::class.java) { AdminPolicy("https://tracker.example/track?x=1") }
        assertThrows(IllegalArgumentException::class.java) { AdminPolicy("https://tracker.example/tr%61ck") }
    }

    /**
     * Navigation matches the host case-insensitively but needs the same scheme and port, a path
     * under the base on a segment boundary, and no dot segments, raw or encoded.
     */
    @Test fun navigationStaysUnderTheServerBasePath() {
        assertTrue(policy.allowsNavigation("https://TRACKER.example:8443/track/devices?page=2"))
        assertTrue(policy.allowsNavigation("https://tracker.example:8443/track"))
        assertFalse(policy.allowsNavigation("https://tracker.example/track/devices"))
        assertFalse(policy.allowsNavigation("https://tracker.example:8443/tracking"))
        assertFalse(policy.allowsNavigation("https://other.example:8443/track/"))
        assertFalse(policy.allowsNavigation("https://tracker.example:8443/track/../admin"))
        assertFalse(policy.allowsNavigation("https://tracker.example:8443/track/%2e%2e/admin"))
        assertFalse(policy.allowsNavigation("http://tracker.example:8443/track/"))
        // APKs pass only under the downloads folder and with an apk extension.
        assertTrue(policy.allowsApk("https://tracker.example:8443/track/downloads/dctrack.apk"))
        assertFalse(policy.allowsApk("https://tracker.example:8443/track/files/dctrack.apk"))
        assertFalse(policy.allowsApk("https://tracker.example:8443/track/downloads/dctrack.zip"))
    }

    @Test fun bridgeMessageRules() {
        assertTrue(AdminPolicy.allowsFilename("points-2026.csv"))
        assertFalse(AdminPolicy.allowsFilename("../points.csv"))
        assertFalse(AdminPolicy.allowsFilename("points.txt"))
        // CR, LF and tab are allowed in CSV text, but a NUL byte or empty text is not.
        assertTrue(AdminPolicy.allowsCsv("id,callsign\r\n1,ALPHA\t\n"))
        assertFalse(AdminPolicy.allowsCsv("id\u0000"))
        assertFalse(AdminPolicy.allowsCsv(""))
        // Session actions pass only by name and only with exactly the id and action keys, so an
        // added token key fails.
        assertTrue(AdminPolicy.allowsSessionAction("loginComplete", setOf("id", "action")))
        assertTrue(AdminPolicy.allowsSessionAction("sessionChanged", setOf("id", "action")))
        assertFalse(AdminPolicy.allowsSessionAction("loginComplete", setOf("id", "action", "token")))
        assertFalse(AdminPolicy.allowsSessionAction("copyText", setOf("id", "action")))
    }

    /**
     * Builds a buffer of size bytes: a fixed eight-byte header, the length 13 and the chunk name
     * IHDR, then big-endian width and height, with the rest left as zero.
     */
    private fun png(width: Int, height: Int, size: Int = 64) = ByteBuffer.allocate(size)
        .put(byteArrayOf(137.toByte(), 80, 78, 71, 13, 10, 26, 10)).putInt(13).put("IHDR".toByteArray())
        .putInt(width).putInt(height).array()

    @Test fun logoMustBeASmallPng() {
        assertTrue(AdminPolicy.allowsLogo(png(512, 512)))
        assertFalse(AdminPolicy.allowsLogo(png(2048, 512)))
        // Each refusal changes one thing: the width, the total size, a header byte, or the chunk
        // name.
        assertFalse(AdminPolicy.allowsLogo(png(512, 512, size = 32)))
        assertFalse(AdminPolicy.allowsLogo(png(512, 512).also { it[1] = 'J'.code.toByte() }))
        assertFalse(AdminPolicy.allowsLogo(png(512, 512).also { it[12] = 'X'.code.toByte() }))
        // On a longer stream, readLogo stops one byte past MAX_LOGO_BYTES.
        assertEquals(AdminPolicy.MAX_LOGO_BYTES + 1, AdminPolicy.readLogo(ByteArray(400_000).inputStream()).size)
    }
}
