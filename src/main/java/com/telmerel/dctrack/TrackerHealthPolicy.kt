/*
 * Holds the freshness windows and the pure decision rules that TrackerHealth.snapshot applies to
 * sensor, permission and timestamp inputs.
 */
package com.telmerel.dctrack

internal object TrackerHealthPolicy {
    const val FRESH_FIX_MILLIS = 15_000L
    const val CONTACT_TIMEOUT_MILLIS = 90_000L

    val gpsStates = setOf("fix", "no_fix", "gps_off", "location_permission", "tracking_off")

    /**
     * An unset (≤ 0) or future timestamp is never recent, and the window bound is inclusive.
     */
    fun recent(at: Long, now: Long, window: Long) = at > 0 && now - at in 0..window

    /**
     * The first failing condition wins, so permission is reported before GPS being off.
     */
    fun gpsState(tracking: Boolean, precise: Boolean, gpsEnabled: Boolean, freshFix: Boolean) = when {
        !tracking -> "tracking_off"
        !precise -> "location_permission"
        !gpsEnabled -> "gps_off"
        freshFix -> "fix"
        else -> "no_fix"
    }
}
