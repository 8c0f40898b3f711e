/*
 * Records the device's requested assistance level and uploads queued changes to the paired server
 * in batches on a background thread. queue checks pairing, the admin flag, the caller's expected
 * identity and level, and consent under identityLock, stores the level, then calls requestSend.
 * requestSend nudges the tracking and upload services and runs flush on a single-thread executor.
 * flush recomputes the paired identity under identityLock before each store step, so a re-pair
 * mid-upload stops it, and maps every outcome to a Result.
 */
package com.telmerel.dctrack

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

object AssistanceController {
    /**
     * Held whenever config server/token are read together with store identity work, so a hash is
     * never applied to a store after the pairing changed.
     */
    internal val identityLock = Any()
    /**
     * One worker thread, so flushes queued by requestSend run one after another.
     */
    private val sender: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Used only with tryLock in flush, so a second caller gets BUSY instead of waiting.
     */
    private val uploadLock = ReentrantLock()

    enum class Result { SENT, RETRY, AUTH_ERROR, BUSY, NOT_READY }

    /**
     * With a blank token the identity is empty and the store snapshot is returned without binding
     * it to any pairing.
     */
    fun snapshot(context: Context): AssistanceSnapshot = synchronized(identityLock) {
        val config = ConfigStore(context)
        AssistanceStore(context).use { store ->
            val identity = AssistancePolicy.identity(config.server, config.token)
            if (identity.isNotBlank()) store.ensureIdentity(identity)
            store.snapshot()
        }
    }

    fun queue(
        context: Context,
        level: String,
        expectedLevel: String? = null,
        expectedIdentity: String? = null,
        consentGranted: Boolean = false,
    ): Boolean {
        // The application context is what requestSend hands to the sender task, which runs after
        // this call returns.
        val app = context.applicationContext
        val changed = synchronized(identityLock) {
            val config = ConfigStore(app)
            val deviceToken = config.token
            if (deviceToken.isBlank()) throw IllegalStateException("Pair device first")
            val identity = AssistancePolicy.identity(config.server, deviceToken)
            // A non-null expectedIdentity or expectedLevel that no longer matches throws
            // AssistanceChangedException before anything is written.
            if (expectedIdentity != null && expectedIdentity != identity) throw AssistanceChangedException()
            if (config.prefs.getBoolean("admin_disabled", false)) throw IllegalStateException("Disabled by admin")
            AssistanceStore(app).use { store ->
                store.ensureIdentity(identity)
                if (expectedLevel != null && store.level != expectedLevel) throw AssistanceChangedException()
                // Consent is saved before the check below, so granting it in this same call lets
                // the queue proceed.
                if (consentGranted) config.assistanceConsent = true
                if (!(config.consent || config.assistanceConsent)) throw IllegalStateException("Consent required")
                store.queue(identity, level, config.serverNow())
            }
        }
        // The widget refresh and send request happen after identityLock is released.
        TrackerWidget.refresh(app)
        requestSend(app)
        return changed
    }

    fun requestSend(context: Context) {
        val app = context.applicationContext
        TrackingService.priorityChanged()
        UploadJobService.priorityChanged()
        // Scheduling failures are swallowed, so the executor flush still runs.
        runCatching { UploadJobService.schedule(app) }
        sender.execute {
            flush(app)
            // After the flush, the services are nudged again and the job rescheduled, which leaves
            // a job in place when RETRY left changes pending.
            TrackingService.priorityChanged()
            runCatching { UploadJobService.schedule(app) }
        }
    }

    fun flush(context: Context): Result {
        if (!uploadLock.tryLock()) return Result.BUSY
        try {
            val config = ConfigStore(context)
            // Server, token and identity are read in one locked step so the three match.
            val (server, token, identity) = synchronized(identityLock) {
                Triple(config.server, config.token, AssistancePolicy.identity(config.server, config.token))
            }
            if (identity.isBlank() || !(config.consent || config.assistanceConsent)) return Result.NOT_READY
            AssistanceStore(context).use { store ->
                synchronized(identityLock) {
                    // Inside synchronized this return leaves the lambda and the method, releasing
                    // the monitor.
                    if (AssistancePolicy.identity(config.server, config.token) != identity) return Result.NOT_READY
                    store.ensureIdentity(identity)
                }
                // Send at most 10 batches per run; abort if the paired identity changes in between.
                try {
                    repeat(10) {
                        val batch = synchronized(identityLock) {
                            if (AssistancePolicy.identity(config.server, config.token) != identity) return Result.NOT_READY
                            store.batch(identity)
                        }
                        if (batch.length() == 0) return Result.SENT
                        // The API uses the server and token captured at the start, not values read
                        // later.
                        val ids = TrackerApi(server, token) { apiServer, apiToken ->
                            TrackerHealth.header(context, apiServer, apiToken)
                        }.assistance(batch)
                        synchronized(identityLock) {
                            if (AssistancePolicy.identity(config.server, config.token) != identity) return Result.NOT_READY
                            val completedAt = System.currentTimeMillis()
                            // A failed acknowledge records a network error and stops with RETRY.
                            if (!store.acknowledge(identity, ids, completedAt)) {
                                store.setError(identity, "network")
                                return Result.RETRY
                            }
                            // Wall-clock and elapsedRealtime are stored as a pair for the same
                            // moment.
                            config.prefs.edit()
                                .putLong("last_server_seen", completedAt)
                                .putLong("last_server_seen_elapsed", SystemClock.elapsedRealtime())
                                .apply()
                        }
                        TrackerWidget.refresh(context)
                    }
                    // Reached only after ten non-empty batches, where more may still be pending.
                    return if (store.pendingCount == 0) Result.SENT else Result.RETRY
                } catch (e: ApiException) {
                    // Status 401 or 403 gives "auth" and AUTH_ERROR; any other status, such as
                    // 500, gives "network" and RETRY.
                    val auth = e.status == 401 || e.status == 403
                    store.setError(identity, if (auth) "auth" else "network")
                    return if (auth) Result.AUTH_ERROR else Result.RETRY
                } catch (e: Exception) {
                    store.setError(identity, "network")
                    return Result.RETRY
                } finally {
                    TrackerWidget.refresh(context)
                }
            }
        } catch (e: Exception) {
            // Failures outside the inner try, such as opening the store, also map to RETRY.
            return Result.RETRY
        } finally { uploadLock.unlock() }
    }
}
