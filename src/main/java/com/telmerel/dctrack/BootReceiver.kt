/*
 * Handles the boot-completed broadcast. It always reschedules the upload job, then, if tracking
 * was enabled, collects consent, pairing, permission, GPS and background-start facts for
 * BootResumePolicy. The resulting action decides whether TrackingService is started, the user is
 * asked, or tracking is turned off. Outcomes are written as the enabled flag and status key in
 * ConfigStore's preferences. The ask path, which a failed start also reaches, posts a notice that
 * opens MainActivity.
 */
package com.telmerel.dctrack

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Process

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(baseContext: Context, intent: Intent) {
        val context = AppLanguage.wrap(baseContext)
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val config = ConfigStore(context)
        // Scheduling comes before the enabled check, so uploads are rescheduled even when tracking
        // is off.
        UploadJobService.schedule(context)
        if (!config.enabled) return
        val activityManager = context.getSystemService(ActivityManager::class.java)
        val locationManager = context.getSystemService(LocationManager::class.java)
        // On Android 15 and later this looks up the latest recorded start of this process; the
        // value is null when no entry matches or the call throws, and false on older releases.
        val forceStopped = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) runCatching {
            activityManager.getHistoricalProcessStartReasons(1).firstOrNull { it.pid == Process.myPid() }?.wasForceStopped()
        }.getOrNull() else false
        // backgroundStartAllowed needs forceStopped to be exactly false, so an unknown (null)
        // result counts as not allowed, and forceStopped is passed as true only when it is known.
        val action = BootResumePolicy(
            enabled = config.enabled,
            consent = config.consent,
            restartConsent = config.prefs.getBoolean("restart_consent", false),
            paired = config.token.isNotBlank(),
            adminDisabled = config.prefs.getBoolean("admin_disabled", false),
            preciseLocation = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED,
            backgroundLocation = context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED,
            gpsEnabled = locationManager.isLocationEnabled && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
            backgroundStartAllowed = forceStopped == false && !activityManager.isBackgroundRestricted,
            forceStopped = forceStopped == true,
        ).action()
        when (action) {
            BootResumeAction.NONE -> {
                // Status priority: admin disable first, then missing pairing, then a force stop,
                // otherwise consent.
                val status = when {
                    config.prefs.getBoolean("admin_disabled", false) -> TrackerStatus.DISABLED
                    config.token.isBlank() -> TrackerStatus.PAIR
                    forceStopped == true -> TrackerStatus.STOPPED
                    else -> TrackerStatus.CONSENT
                }
                config.prefs.edit().putBoolean("enabled", false).putString("status", status.key).apply()
                return
            }
            BootResumeAction.START -> try {
                // RESTARTING is written before the start call; if the start throws, the status
                // below overwrites it with RESTART.
                config.prefs.edit().putString("status", TrackerStatus.RESTARTING.key).apply()
                context.startForegroundService(Intent(context, TrackingService::class.java))
                return
            } catch (_: RuntimeException) {
                // Starting the service can be refused; fall back to asking the user.
            }
            // ASK falls through, like a refused START, to the shared restart handling below.
            BootResumeAction.ASK -> Unit
        }
        // Both ASK and a failed START end here with tracking disabled and the RESTART status.
        config.prefs.edit().putBoolean("enabled", false).putString("status", TrackerStatus.RESTART.key).apply()

        // Post the restart notice only when notifications are allowed and the tracking channel is not blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val manager = context.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return
        // The channel is created before the lookup, so the importance check sees the tracking
        // channel; a channel the user blocked (IMPORTANCE_NONE) stops the notice.
        TrackingService.createChannel(context)
        if (manager.getNotificationChannel("tracking")?.importance == NotificationManager.IMPORTANCE_NONE) return
        // Request code 2 and notification id 2 belong to the restart notice; FLAG_IMMUTABLE keeps
        // the intent fixed.
        val open = PendingIntent.getActivity(
            context, 2, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(context, "tracking")
            .setSmallIcon(R.drawable.ic_tracker)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.phone_restart_notice))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // A SecurityException from notify is swallowed, so the broadcast finishes without the
        // notice.
        try { manager.notify(2, notification) } catch (_: SecurityException) { }
    }
}
