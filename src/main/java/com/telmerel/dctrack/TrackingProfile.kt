package com.telmerel.dctrack

/**
 * With the defaults (60 s and 3600 s) the probe runs every 5 s. A 62 s moving interval drops it to
 * 1 s.
 */
internal data class TrackingProfile(
    val movingSeconds: Int = 60,
    val stationarySeconds: Int = 60 * 60,
    val stationaryAfterSeconds: Int = 3 * 60,
    val speedThresholdKph: Double = 3.0,
    val uploadSeconds: Int = 60
) {
    // Probe every 5 s when both intervals are longer than and multiples of 5 s, otherwise every second.
    val probeMillis: Long
        get() = if (movingSeconds > 5 && stationarySeconds > 5 && movingSeconds % 5 == 0 && stationarySeconds % 5 == 0) 5_000L else 1_000L
}
