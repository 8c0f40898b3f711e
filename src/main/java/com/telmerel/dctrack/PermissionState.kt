package com.telmerel.dctrack

import android.os.Build

/**
 * Holds a snapshot of grant flags that PermissionStep checks read; ready needs every step granted,
 * while canTrack needs only precise location and GPS.
 */
internal data class PermissionState(
    val apiLevel: Int,
    val preciseLocation: Boolean,
    val notifications: Boolean,
    val backgroundLocation: Boolean,
    val unrestrictedBattery: Boolean,
    val gps: Boolean,
) {
    fun granted(step: PermissionStep) = when (step) {
        PermissionStep.PRECISE_LOCATION -> preciseLocation
        PermissionStep.NOTIFICATIONS -> notifications
        // Below API 29 (Q), background location needs no separate grant, so it counts as granted.
        PermissionStep.BACKGROUND_LOCATION -> apiLevel < Build.VERSION_CODES.Q || backgroundLocation
        PermissionStep.BATTERY -> unrestrictedBattery
        PermissionStep.GPS -> gps
    }

    val canTrack get() = preciseLocation && gps
    val ready get() = PermissionStep.entries.all(::granted)
}
