/*
 * Defines each tracker status with a stored key string and a display string resource. fromStored
 * maps a persisted key back to its entry and falls back to OFF for null or unrecognised keys.
 */
package com.telmerel.dctrack

internal enum class TrackerStatus(val key: String, val resource: Int) {
    OFF("Off", R.string.off),
    LOCATION_PERMISSION("Location permission needed", R.string.location_permission_needed),
    FINDING_GPS("Finding GPS", R.string.finding_gps),
    GPS_OFF("GPS is off", R.string.gps_off),
    STORAGE_FULL("Storage full", R.string.storage_full),
    DISABLED("Disabled by admin", R.string.disabled_by_admin),
    OFFLINE("Offline · points saved", R.string.offline_saved),
    WORKING("Working", R.string.working),
    CHECK_TOKEN("Check device token", R.string.check_token),
    STOPPED("Stopped by Android", R.string.stopped_by_android),
    PAIR("Pair device", R.string.pair_device),
    CONSENT("Tracking consent needed", R.string.tracking_consent_needed),
    RESTARTING("Restarting tracking", R.string.restarting_tracking),
    RESTART("Restart tracking", R.string.restart_tracking);

    companion object {
        /**
         * The match is exact and case-sensitive, so "working" or null yields OFF rather than
         * WORKING.
         */
        fun fromStored(key: String?) = entries.firstOrNull { it.key == key } ?: OFF
    }
}
