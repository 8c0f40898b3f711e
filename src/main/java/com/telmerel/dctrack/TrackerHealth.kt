/*
 * Builds a point-in-time view of tracker health from system services and stored preferences. It
 * combines a GPS state string, an online flag and the stored fix and contact timestamps. The
 * online flag needs both a validated active network and recent server contact. header exposes only
 * the GPS state, and only for the stored server and token, while holding
 * AssistanceController.identityLock. age turns a wall-clock timestamp into a coarse relative
 * label.
 */
package com.telmerel.dctrack

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock

internal class TrackerHealth private constructor(
    val gps: String,
    val online: Boolean,
    val freshFix: Boolean,
    val lastFixAt: Long,
    val lastContactAt: Long,
    val fixElapsed: Long,
    val contactElapsed: Long
) {
    companion object {
        /**
         * Returns null unless consent is on and both server and token match the stored config.
         * Trailing slashes are stripped from server first, so a value ending in "/" matches the
         * same stored value without it.
         */
        fun header(context: Context, server: String, token: String): String? = synchronized(AssistanceController.identityLock) {
            val config = ConfigStore(context)
            if (config.consent && config.server == server.trimEnd('/') && config.token == token) {
                snapshot(context, config).gps
            } else {
                null
            }
        }

        fun snapshot(
            context: Context,
            config: ConfigStore = ConfigStore(context)
        ): TrackerHealth {
            // Elapsed-realtime is compared against the stored *_elapsed values, so wall-clock
            // changes don't affect freshness. A stored value later than now, such as one from
            // before a reboot, never counts as recent.
            val nowElapsed = SystemClock.elapsedRealtime()
            val location = context.getSystemService(LocationManager::class.java)
            val precise = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            @Suppress("DEPRECATION")
            val gpsEnabled = location.isLocationEnabled && location.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val fixElapsed = config.prefs.getLong("last_fix_elapsed", 0)
            val contactElapsed = config.prefs.getLong("last_server_seen_elapsed", 0)
            val tracking = TrackingService.running && config.enabled && config.consent
            // A fix is fresh only while tracking, with precise permission and GPS on, within 15 s.
            // For example, a fix at 100_000 with now at 112_000 gives 12_000 ≤ 15_000, so it is
            // fresh.
            val fresh = tracking && precise && gpsEnabled &&
                TrackerHealthPolicy.recent(fixElapsed, nowElapsed, TrackerHealthPolicy.FRESH_FIX_MILLIS)
            val gps = TrackerHealthPolicy.gpsState(tracking, precise, gpsEnabled, fresh)
            val manager = context.getSystemService(ConnectivityManager::class.java)
            // A missing active network or missing capabilities yields false, as does no server
            // contact within 90 s.
            val online = manager.getNetworkCapabilities(manager.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true &&
                TrackerHealthPolicy.recent(contactElapsed, nowElapsed, TrackerHealthPolicy.CONTACT_TIMEOUT_MILLIS)
            return TrackerHealth(
                gps = gps,
                online = online,
                freshFix = fresh,
                lastFixAt = config.prefs.getLong("last_fix", 0),
                lastContactAt = config.prefs.getLong("last_server_seen", 0),
                fixElapsed = fixElapsed,
                contactElapsed = contactElapsed
            )
        }

        fun age(context: Context, at: Long): String {
            // A non-positive timestamp means nothing was recorded, so a dash is shown.
            if (at <= 0) return "—"
            val millis = System.currentTimeMillis() - at
            // Times more than 1 s ahead show a dash, while smaller skew is clamped to zero
            // seconds.
            if (millis < -1_000L) return "—"
            val seconds = millis.coerceAtLeast(0L) / 1000
            // Units are picked by threshold with integer division, e.g. 7_500 s → 7_500 / 3_600 =
            // 2 hours.
            return when {
                seconds < 60 -> context.getString(R.string.health_age_seconds, seconds)
                seconds < 3_600 -> context.getString(R.string.health_age_minutes, seconds / 60)
                seconds < 86_400 -> context.getString(R.string.health_age_hours, seconds / 3_600)
                else -> context.getString(R.string.health_age_days, seconds / 86_400)
            }
        }
    }
}
