/*
 * Defines the three assistance levels, the hash that identifies a pairing, and the bounds for
 * assistance sequence numbers.
 */
package com.telmerel.dctrack

import java.security.MessageDigest

object AssistancePolicy {
    const val OFF = "off"
    const val ASSISTANCE = "assistance"
    const val EMERGENCY = "emergency"
    /**
     * Equals 2^53 − 1.
     */
    const val MAX_SEQUENCE = 9007199254740991L
    val levels = setOf(OFF, ASSISTANCE, EMERGENCY)

    // Hex SHA-256 of the server (without trailing slashes) and the token; empty when unpaired.
    fun identity(server: String, token: String): String =
        if (token.isBlank()) "" else MessageDigest.getInstance("SHA-256")
            .digest("${server.trimEnd('/')}\n$token".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Null means no safe value. With pending 0: local 5 and server 7 give 7, server 3 gives null,
     * and no server value gives 0 only when local is 0.
     */
    fun reconciledSequence(local: Long, pending: Int, server: Long?): Long? {
        if (pending > 0) return null
        if (server == null) return if (local == 0L) 0L else null
        return server.takeIf { local <= it && it <= MAX_SEQUENCE }
    }

    fun nextSequence(previous: Long): Long {
        // Only 0 through MAX_SEQUENCE − 1 are accepted, so the largest result is MAX_SEQUENCE and
        // passing MAX_SEQUENCE throws.
        require(previous in 0L..<MAX_SEQUENCE) { "Assistance sequence exhausted" }
        return previous + 1L
    }
}
