/*
 * Decides which location samples to keep. A speed at or below the profile threshold, held for
 * stationaryAfterSeconds, makes the device stationary and switches saving to the stationary
 * interval. The first sample, entering stationary and resuming movement are always saved.
 */
package com.telmerel.dctrack

internal class SamplingPolicy(@Volatile var profile: TrackingProfile) {
    private var stationarySince: Long? = null
    private var lastSaved: Long? = null
    private var wasStationary = false

    fun shouldSave(nowMillis: Long, speedKph: Double): Boolean {
        val moving = speedKph > profile.speedThresholdKph
        if (moving) {
            stationarySince = null
        } else if (stationarySince == null) stationarySince = nowMillis

        val stationary = !moving &&
            nowMillis - (stationarySince ?: nowMillis) >= profile.stationaryAfterSeconds * 1_000L
        val enteredStationary = stationary && !wasStationary
        val resumed = moving && wasStationary
        wasStationary = stationary
        val interval = if (stationary) profile.stationarySeconds else profile.movingSeconds
        // Example: with movingSeconds 10 and a last save at 0 ms, a moving sample at 9,000 ms is
        // skipped and one at 10,000 ms is saved.
        val saved = lastSaved == null || enteredStationary || resumed ||
            nowMillis - lastSaved!! >= interval * 1_000L
        if (!saved) return false
        lastSaved = nowMillis
        return true
    }
}
