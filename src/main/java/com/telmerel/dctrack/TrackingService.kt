/*
 * Runs location tracking as a foreground service with three lines of work: GPS callbacks on the
 * main looper, one uploader thread, and a thread that long-polls for position requests. Fixes
 * reach the uploader through the PointStore outbox, and reach position requests through lastFix,
 * which is guarded by fixLock. Volatile flags shared by these threads decide the status written to
 * prefs and shown by the widget. onDestroy stops the threads before it closes the store and hands
 * unsent points to UploadJobService.
 */
package com.telmerel.dctrack

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteFullException
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The foreground service that tracks: it samples GPS fixes into the PointStore outbox, sends them
 * live, keeps the status in prefs and answers the server's position requests.
 */
class TrackingService : Service(), LocationListener {
    private lateinit var config: ConfigStore
    private lateinit var points: PointStore
    private lateinit var sampling: SamplingPolicy
    private lateinit var location: LocationManager
    private lateinit var connectivity: ConnectivityManager
    private var network: WatchNetworkCallback? = null
    /**
     * A single thread, so the first applyConfig, the periodic rounds and the extra rounds from
     * requestRound never overlap and run in queue order.
     */
    private val uploader = Executors.newSingleThreadScheduledExecutor()
    private val commands = Thread(::answerCommands, "position-requests")
    /**
     * Shared by the long poll and every ping, so cancelling it in onDestroy ends both.
     */
    private val commandCancellation = RequestCancellation()
    private val liveLock = Any()
    /**
     * Holds the cancellation for the live upload in flight, or null between requests. It is read
     * and written only under liveLock.
     */
    private var liveRequest: RequestCancellation? = null
    /**
     * Monitor that onLocationChanged notifies and awaitFix waits on.
     */
    private val fixLock = Object()
    @Volatile private var lastFix: Location? = null
    @Volatile private var stopped = false
    @Volatile private var offline = false
    /**
     * Set just before priorityChanged cancels an upload, so the failure that follows is not taken
     * as a lost network.
     */
    @Volatile private var preempted = false
    @Volatile private var disabled = false
    @Volatile private var refused = false

    /**
     * Wrapping here makes the notification and status strings follow the in-app language.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppLanguage.wrap(newBase))

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        config = ConfigStore(this)
        points = PointStore(this)
        sampling = SamplingPolicy(config.profile)
        location = getSystemService(LocationManager::class.java)
        connectivity = getSystemService(ConnectivityManager::class.java)
        createChannel(this)
        val notification = Notification.Builder(this, "tracking")
            .setSmallIcon(R.drawable.ic_tracker)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(config.callsign)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .build()
        // From Android Q, the location type is passed when the service starts in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(NOTIFICATION_ID, notification)
        current = this
        running = true
        // Live sending takes over from the history job.
        UploadJobService.cancel(this)
        // Read before the first status is set, so a device that is already disabled shows DISABLED
        // rather than FINDING_GPS.
        disabled = config.prefs.getBoolean("admin_disabled", false)
        setStatus(if (disabled) TrackerStatus.DISABLED else TrackerStatus.FINDING_GPS)
        startLocation()
        network = WatchNetworkCallback(connectivity, this).also { connectivity.registerDefaultNetworkCallback(it) }
        // Queued first on the single uploader thread, so the first round starts only after the
        // config has been tried. Rounds then repeat at the upload interval read here, at start.
        uploader.execute(::applyConfig)
        uploader.scheduleWithFixedDelay(::sendRound, 0, config.profile.uploadSeconds.toLong(), TimeUnit.SECONDS)
        commands.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onDestroy() {
        // Set first, so setStatus, the send loop and awaitFix stop before the threads are torn
        // down.
        stopped = true
        running = false
        if (current === this) current = null
        runCatching { location.removeUpdates(this) }
        network?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        commandCancellation.cancel()
        commands.interrupt()
        // Cancelled under liveLock. sendRound checks stopped under the same lock, so an upload
        // registered after this point cannot start.
        synchronized(liveLock) { liveRequest?.cancel() }
        uploader.shutdownNow()
        // Waits up to 10 seconds for a running round before the outbox is closed.
        uploader.awaitTermination(10, TimeUnit.SECONDS)
        points.close()
        // Saved points are left to the history job.
        runCatching { UploadJobService.schedule(this) }
        TrackerWidget.refresh(this)
        super.onDestroy()
    }

    /**
     * Built on each call, so each request uses the server and token stored at that moment.
     */
    private fun api() = TrackerApi(config.server, config.token) { server, token -> TrackerHealth.header(this, server, token) }

    private fun setStatus(status: TrackerStatus) {
        if (stopped) return
        config.prefs.edit().putString("status", status.key).apply()
        TrackerWidget.refresh(this)
    }

    private fun startLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!disabled) setStatus(TrackerStatus.LOCATION_PERMISSION)
            return
        }
        if (!disabled && !location.isProviderEnabled(LocationManager.GPS_PROVIDER)) setStatus(TrackerStatus.GPS_OFF)
        // Updates are requested even while GPS is off, so onProviderEnabled can report when it
        // comes back. A minimum distance of 0 delivers every fix.
        location.requestLocationUpdates(LocationManager.GPS_PROVIDER, config.profile.probeMillis, 0f, this, Looper.getMainLooper())
    }

    // The config applied at start says whether the admin disabled the device; applyConfig stores it.
    private fun applyConfig() {
        try {
            // Taken before the network call, so a re-pairing during the fetch makes
            // ConfigStore.applyConfig drop this reply.
            val generation = AssistancePolicy.identity(config.server, config.token)
            val response = api().config(config.brandVersion)
            config.applyConfig(response, generation)
            disabled = !response.getJSONObject("device").optBoolean("enabled", true)
            sampling.profile = config.profile
            touchServer()
            if (disabled) setStatus(TrackerStatus.DISABLED)
        } catch (error: ApiException) {
            // Only 401 and 403 mark the token as refused. Other API errors leave the status as it
            // was.
            if (error.status == 401 || error.status == 403) markRefused()
        } catch (_: Exception) {
            markOffline()
        }
    }

    override fun onLocationChanged(fix: Location) {
        val speedKph = kph(fix)
        // Speed and fix times are stored even while the device is disabled, so health readings
        // stay current.
        config.prefs.edit()
            .putFloat("speed", speedKph.toFloat())
            .putLong("last_fix", fix.time)
            .putLong("last_fix_elapsed", fix.elapsedRealtimeNanos / 1_000_000)
            .apply()
        // Published before the disabled check, so position requests can still wait on new fixes.
        synchronized(fixLock) {
            lastFix = fix
            fixLock.notifyAll()
        }
        if (disabled) return
        // Times are in milliseconds of elapsed realtime, taken from the fix's nanoseconds divided
        // by 1_000_000.
        if (sampling.shouldSave(fix.elapsedRealtimeNanos / 1_000_000, speedKph)) {
            try {
                points.save(point(fix))
            } catch (_: SQLiteFullException) {
                // A full database shows STORAGE_FULL and skips the usual status, which would
                // otherwise replace it.
                setStatus(TrackerStatus.STORAGE_FULL)
                return
            }
        }
        // A refused token outranks being offline, and being offline outranks WORKING.
        setStatus(if (refused) TrackerStatus.CHECK_TOKEN else if (offline) TrackerStatus.OFFLINE else TrackerStatus.WORKING)
    }

    override fun onProviderEnabled(provider: String) {
        if (!disabled) setStatus(TrackerStatus.FINDING_GPS)
    }

    override fun onProviderDisabled(provider: String) {
        if (!disabled) setStatus(TrackerStatus.GPS_OFF)
    }

    /**
     * Location speed is in metres per second, so 10 m/s gives 36 km/h. A fix with no speed reading
     * gives 0.
     */
    private fun kph(fix: Location) = if (fix.hasSpeed()) fix.speed * 3.6 else 0.0

    /**
     * recordedAt is an ISO-8601 UTC instant built from the fix time.
     */
    private fun point(fix: Location) = JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("recordedAt", Instant.ofEpochMilli(fix.time).toString())
        .put("position", JSONObject().put("latitude", fix.latitude).put("longitude", fix.longitude))
        .put("accuracy", fix.accuracy.toDouble())
        .put("speed", kph(fix))
        .put("bearing", fix.bearing.toDouble())

    private fun touchServer() {
        config.prefs.edit()
            .putLong("last_server_seen", System.currentTimeMillis())
            .putLong("last_server_seen_elapsed", SystemClock.elapsedRealtime())
            .apply()
    }

    private fun markRefused() {
        refused = true
        setStatus(TrackerStatus.CHECK_TOKEN)
    }

    private fun markOffline() {
        offline = true
        if (!disabled) setStatus(TrackerStatus.OFFLINE)
    }

    // Sends the outbox up to the last point saved when the round began, alarms first.
    private fun sendRound() {
        if (stopped || config.token.isBlank()) return
        UploadJobService.priorityChanged()
        AssistanceController.flush(this)
        // Points saved while the round runs wait for the next round, so the loop ends even while
        // fixes keep arriving.
        val through = points.lastSequence()
        while (!stopped) {
            // Sends up to 50 points at a time, none later than through.
            val batch = points.batch(50, through)
            if (batch.length() == 0) break
            val cancellation = RequestCancellation()
            synchronized(liveLock) {
                // Checked under the same lock that onDestroy uses to cancel, so a stopping service
                // never leaves an uncancelled upload running.
                if (stopped) return
                liveRequest = cancellation
            }
            try {
                val ids = api().upload(batch, "live", cancellation)
                points.acknowledge(ids)
                config.prefs.edit().putLong("last_sent", System.currentTimeMillis()).apply()
                touchServer()
                refused = false
                if (offline) {
                    offline = false
                    // Once back online, the status returns to FINDING_GPS until a first fix
                    // exists.
                    if (!disabled) setStatus(if (lastFix == null) TrackerStatus.FINDING_GPS else TrackerStatus.WORKING)
                }
                // An empty acknowledgement ends the round, rather than looping on a batch the
                // server took none of.
                if (ids.isEmpty()) break
            } catch (error: ApiException) {
                if (error.status == 401 || error.status == 403) markRefused() else markOffline()
                break
            } catch (_: Exception) {
                // An upload cut short for an alarm is sent again by the round that follows.
                if (preempted) preempted = false else markOffline()
                break
            } finally {
                synchronized(liveLock) { liveRequest = null }
            }
        }
        TrackerWidget.refresh(this)
    }

    private fun requestRound() {
        // execute throws once the executor is shut down, and runCatching absorbs that race with
        // onDestroy.
        if (!stopped) runCatching { uploader.execute(::sendRound) }
    }

    // Long-polls the server for position requests until the service stops.
    private fun answerCommands() {
        // Counts failures in a row to set the retry delay, and resets after each reply.
        var attempt = 0
        while (!stopped) {
            try {
                val reply = api().commands(commandCancellation)
                touchServer()
                attempt = 0
                // A reply without commands simply starts the next poll.
                val list = reply.optJSONArray("commands") ?: continue
                // Expiry is judged by the server's clock: the reply's serverTime if present,
                // otherwise the local estimate from the stored offset.
                val serverNow = reply.optLong("serverTime", config.serverNow())
                for (index in 0 until list.length()) answer(list.getJSONObject(index), serverNow)
            } catch (_: InterruptedException) {
                return
            } catch (_: Exception) {
                if (stopped) return
                try {
                    Thread.sleep(PositionRequestPolicy.retryMillis(attempt++))
                } catch (_: InterruptedException) {
                    return
                }
            }
        }
    }

    private fun answer(command: JSONObject, serverNow: Long) {
        val requestId = command.optString("requestId")
        if (!PositionRequestPolicy.validId(requestId)) return
        // The moment of delivery, in elapsed nanoseconds, anchors both the deadline and the
        // freshness check.
        val delivered = SystemClock.elapsedRealtimeNanos()
        val remaining = PositionRequestPolicy.remainingMillis(command.optLong("expiresAt"), serverNow)
        if (remaining <= 0) return
        // Waits the shorter of the request's remaining life and FIX_TIMEOUT_MILLIS, converted to
        // nanoseconds. With 5_000 ms remaining, if that is under the timeout, the deadline is
        // delivered + 5_000_000_000.
        val deadline = delivered + minOf(remaining, PositionRequestPolicy.FIX_TIMEOUT_MILLIS) * 1_000_000
        val gps = TrackerHealth.snapshot(this, config).gps
        // States in which no fix can arrive skip the wait and answer at once.
        val fix = if (gps == "gps_off" || gps == "location_permission" || gps == "tracking_off") null else awaitFix(delivered, deadline)
        if (fix != null) {
            api().ping(requestId, "fix", point = point(fix), cancellation = commandCancellation)
        } else {
            // Re-read after the wait. A state of fix with no fresh fix is reported as timeout.
            val state = TrackerHealth.snapshot(this, config).gps
            api().ping(requestId, "unavailable", reason = if (state == "fix") "timeout" else state, cancellation = commandCancellation)
        }
        touchServer()
    }

    /**
     * Returns the latest fix that freshFix accepts for this request, or null at the deadline or on
     * stop.
     */
    private fun awaitFix(delivered: Long, deadline: Long): Location? = synchronized(fixLock) {
        while (!stopped) {
            val now = SystemClock.elapsedRealtimeNanos()
            val fix = lastFix
            if (fix != null && PositionRequestPolicy.freshFix(delivered, fix.elapsedRealtimeNanos, now, deadline)) return fix
            if (now >= deadline) return null
            // Waits in slices of 1 to 1_000 ms, so the deadline and stopped are rechecked even
            // without new fixes. With 2.5 s left it waits 1_000 ms, and with 0.4 ms left it waits
            // 1 ms, since wait(0) would block until notified.
            fixLock.wait(((deadline - now) / 1_000_000).coerceIn(1, 1_000))
        }
        null
    }

    companion object {
        private const val NOTIFICATION_ID = 1
        @Volatile var running = false
            private set
        @Volatile private var current: TrackingService? = null

        // An alarm is waiting: the live upload in flight gives way, and a new round sends it first.
        fun priorityChanged() {
            val service = current ?: return
            synchronized(service.liveLock) {
                service.liveRequest?.let {
                    // Marked before cancelling, so the catch in sendRound sees the flag and does
                    // not mark the service offline.
                    service.preempted = true
                    it.cancel()
                }
            }
            // Queued after the cancelled round on the uploader thread.
            service.requestRound()
        }

        fun createChannel(context: Context) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("tracking", context.getString(R.string.tracking_channel), NotificationManager.IMPORTANCE_LOW),
            )
        }

        internal fun watchNetworkChanged(manager: ConnectivityManager, service: TrackingService) {
            val validated = manager.getNetworkCapabilities(manager.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            // Losing a validated default network marks the service offline. Regaining one while
            // offline sends at once instead of waiting for the next scheduled round.
            if (!validated) service.markOffline()
            else if (service.offline) service.requestRound()
        }
    }
}
