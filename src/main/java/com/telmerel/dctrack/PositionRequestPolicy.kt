package com.telmerel.dctrack

internal object PositionRequestPolicy {
    const val MAX_COMMAND_MILLIS = 90_000L
    const val FIX_TIMEOUT_MILLIS = 20_000L

    // Request IDs must be UUIDs.
    private val uuid = Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")

    fun validId(value: String) = uuid.matches(value)

    /**
     * Clamped to 0..90 s, so a past expiry gives 0 and a far-off one still gives 90 s.
     */
    fun remainingMillis(expiresAt: Long, serverNow: Long): Long =
        (expiresAt - serverNow).coerceIn(0, MAX_COMMAND_MILLIS)

    // Accept only a fix taken after the request was delivered, before the deadline, and at most 15 s old.
    fun freshFix(deliveredNanos: Long, fixNanos: Long, nowNanos: Long, deadlineNanos: Long): Boolean {
        val fixAge = nowNanos - fixNanos
        return fixNanos > deliveredNanos && fixNanos <= nowNanos &&
            nowNanos < deadlineNanos && fixAge <= 15_000_000_000L
    }

    /**
     * Doubles from 1 s: 1, 2, 4 … 32 s, then attempt 6 gives 64 s, capped to 60 s. Negative
     * attempts give 1 s.
     */
    fun retryMillis(attempt: Int): Long =
        (1_000L shl attempt.coerceIn(0, 6)).coerceAtMost(60_000L)
}
