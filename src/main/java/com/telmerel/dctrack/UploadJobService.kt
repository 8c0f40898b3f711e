/*
 * Runs a persisted JobScheduler job that first flushes pending safety alarms through
 * AssistanceController. Then, only with history consent and while TrackingService is not running,
 * it refreshes configuration and uploads stored points in batches. The companion decides whether
 * the job is worth scheduling and keeps one process-wide slot, guarded by historyLock, for the
 * history request in flight. That slot lets priorityChanged, onStopJob and onDestroy abort the
 * upload. Work runs on the service's single worker thread, and the final block reports a retry to
 * the scheduler unless the job was stopped.
 */
package com.telmerel.dctrack

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import java.util.concurrent.Executors

class UploadJobService : JobService() {
    /**
     * One thread per service instance, so one runUpload runs at a time; onDestroy interrupts it
     * with shutdownNow.
     */
    private val worker = Executors.newSingleThreadExecutor()
    // Marks the history request started by this service instance.
    private val historyOwner = Any()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    @Volatile private var cancelled = false
    companion object {
        private const val JOB_ID = 41
        private val historyLock = Any()
        /**
         * Pairs the starting service's marker with the cancellation of the running history upload,
         * or holds null when none runs; read and written only under historyLock.
         */
        private var historyRequest: Pair<Any, RequestCancellation>? = null

        /**
         * A null owner cancels whatever request is in flight; otherwise only a request started by
         * that owner, compared by reference.
         */
        private fun cancelHistory(owner: Any? = null) {
            synchronized(historyLock) {
                if (owner == null || historyRequest?.first === owner) historyRequest?.second?.cancel()
            }
        }

        // Cancels the running history upload, whichever service started it.
        fun priorityChanged() = cancelHistory()

        /**
         * Returns early when there is no token or nothing to send. Alarm work needs some consent
         * plus a pending alarm, and a failing snapshot counts as none. The outbox needs history
         * consent and at least one stored point. Scheduling with the same JOB_ID replaces this
         * service's pending job.
         */
        fun schedule(context: Context) {
            val config = ConfigStore(context)
            if (config.token.isBlank()) return
            val alarmWork = (config.consent || config.assistanceConsent) &&
                runCatching { AssistanceController.snapshot(context).pendingCount > 0 }.getOrDefault(false)
            val points = PointStore(context)
            // The finally closes the PointStore even when count throws.
            val outbox = try {
                config.consent && points.count() > 0
            } finally {
                points.close()
            }
            if (!alarmWork && !outbox) {
                return
            }
            context.getSystemService(JobScheduler::class.java).schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, UploadJobService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(1_000L)
                    .setPersisted(true)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build(),
            )
        }

        /**
         * Unlike schedule, a failing snapshot counts as pending, so the job is rescheduled rather
         * than cancelled when alarm state can't be read.
         */
        fun cancel(context: Context) {
            val alarmWork = runCatching { AssistanceController.snapshot(context).pendingCount > 0 }
                .getOrDefault(true)
            if (alarmWork) {
                schedule(context)
            } else {
                context.getSystemService(JobScheduler::class.java).cancel(JOB_ID)
            }
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        cancelled = false
        worker.execute { runUpload(params) }
        // Returning true tells the system the work continues on the worker until jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        cancelled = true
        cancelHistory(historyOwner)
        // Returning true asks the scheduler to reschedule the stopped job.
        return true
    }

    override fun onDestroy() {
        cancelled = true
        cancelHistory(historyOwner)
        worker.shutdownNow()
        super.onDestroy()
    }

    /**
     * An unreadable alarm state counts as pending, which makes the job retry.
     */
    private fun hasPendingAlarm(): Boolean =
        runCatching { AssistanceController.snapshot(this).pendingCount > 0 }.getOrDefault(true)

    private fun runUpload(params: JobParameters) {
        val config = ConfigStore(this)
        val store = PointStore(this)
        var retry = false
        try {
            if (config.token.isBlank()) return
            // Safety alarms are independent of history consent.
            AssistanceController.flush(this).let {
                // RETRY, BUSY and AUTH_ERROR each request a retry; any other result leaves retry
                // as it was.
                retry = retry || it == AssistanceController.Result.RETRY ||
                    it == AssistanceController.Result.BUSY ||
                    it == AssistanceController.Result.AUTH_ERROR
            }
            // Never download mutable configuration while the older alarm envelope
            // is still waiting.
            if (AssistanceController.snapshot(this).pendingCount > 0) {
                retry = true
                // The return still runs the finally block, which reports this retry through
                // jobFinished.
                return
            }
            if (!config.consent || TrackingService.running) return
            if (cancelled) return
            val server = config.server
            val token = config.token
            // Snapshot of the server and token identity. Later checks compare against it, so a
            // switch of account mid-job skips the next batches and drops acknowledgements.
            val generation = AssistancePolicy.identity(server, token)
            val api = TrackerApi(server, token) { base, bearer -> TrackerHealth.header(this, base, bearer) }
            config.applyConfig(api.config(config.brandVersion), generation)
            // Expire old points before any can be counted or selected.
            val expired = store.expireOldPoints(config.serverNow(), config.maxOfflineDays())
            if (expired > 0) {
                // Adds to the running total in preferences; for example, a stored 3 plus 4 expired
                // now gives 7.
                config.prefs.edit().putInt("expired_points", config.prefs.getInt("expired_points", 0) + expired).apply()
            }
            // At most five batches of 50, up to 250 points per job. return@repeat only ends the
            // current iteration, so the stop conditions are checked again each round.
            repeat(5) {
                if (cancelled || store.count() == 0 || TrackingService.running) return@repeat
                // Pending alarms leave before the next history batch.
                if (AssistanceController.snapshot(this).pendingCount > 0) {
                    AssistanceController.flush(this)
                    if (AssistanceController.snapshot(this).pendingCount > 0) {
                        retry = true
                        return@repeat
                    }
                }
                val batch = store.batch(50)
                val cancellation = RequestCancellation()
                synchronized(historyLock) {
                    // Conditions are checked again after the batch was read; the
                    // batch is skipped when they no longer hold.
                    if (
                        !cancelled && !TrackingService.running && config.consent &&
                        AssistancePolicy.identity(config.server, config.token) == generation &&
                        AssistanceController.snapshot(this).pendingCount <= 0
                    ) {
                        // Publishing the request here lets cancelHistory abort this upload while
                        // it runs.
                        historyRequest = historyOwner to cancellation
                    } else {
                        retry = true
                        return@repeat
                    }
                }
                try {
                    val ids = api.upload(batch, "history", cancellation)
                    synchronized(AssistanceController.identityLock) {
                        // Identity is checked again immediately before the
                        // acknowledgement.
                        if (!cancelled && AssistancePolicy.identity(config.server, config.token) == generation) {
                            // Only ids returned by the server are acknowledged, and only under
                            // identityLock, so points leave the store just for the account that
                            // was current when the job began.
                            store.acknowledge(ids)
                            config.prefs.edit()
                                .putLong("last_sent", System.currentTimeMillis())
                                .putLong("last_server_seen", System.currentTimeMillis())
                                .putLong("last_server_seen_elapsed", SystemClock.elapsedRealtime())
                                .apply()
                        }
                    }
                } finally {
                    // Clears the slot only if it still holds this batch's cancellation.
                    synchronized(historyLock) { if (historyRequest?.second === cancellation) historyRequest = null }
                }
            }
            // Points left over request a retry, unless TrackingService is running.
            retry = retry || (store.count() > 0 && !TrackingService.running)
        } catch (error: ApiException) {
            // A 401 or 403 alone does not retry; other API statuses do.
            retry = retry || (error.status != 401 && error.status != 403)
        } catch (error: Exception) {
            retry = true
        } finally {
            store.close()
            val alarmRetry = hasPendingAlarm()
            // When cancelled, onStopJob has already asked for a reschedule, so jobFinished is
            // skipped.
            if (!cancelled) jobFinished(params, retry || alarmRetry)
            TrackerWidget.refresh(this)
        }
    }
}
