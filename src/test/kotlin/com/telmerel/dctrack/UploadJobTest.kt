/*
 * Checks UploadJobService by running its scheduled job the way the system would, after placing
 * points in the store with chosen ages. Each test then inspects the stub's history uploads, the
 * store count, the expired counter and whether the job asked to be rescheduled.
 */
package com.telmerel.dctrack

import android.app.job.JobParameters
import android.app.job.JobScheduler
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowJobService

@RunWith(RobolectricTestRunner::class)
class UploadJobTest {
    private val stub = Stub("alpha bravo charlie delta=ALPHA-1")

    @After fun stop() = stub.close()

    /**
     * Saves a point whose recordedAt lies age before now, so a test can place points on either
     * side of an age cutoff.
     */
    private fun save(id: String, age: Duration) = PointStore(app).use {
        it.save(JSONObject().put("id", id).put("recordedAt", Instant.now().minus(age).toString()))
    }

    /** Runs the job that UploadJobService.schedule put on JobScheduler, as the system would. */
    private fun runScheduledJob(): ShadowJobService {
        UploadJobService.schedule(app)
        // single() also asserts that scheduling left exactly one pending job.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(UploadJobService::class.java.name, job.service.className)
        val service = Robolectric.buildService(UploadJobService::class.java).create().get()
        // JobParameters cannot be built through a public constructor here. The widest declared
        // constructor is made accessible, and its int parameters are filled with the job id,
        // booleans with false and all others with null.
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        val arguments = constructor.parameterTypes.map { type ->
            when (type) { Int::class.javaPrimitiveType -> job.id; Boolean::class.javaPrimitiveType -> false; else -> null }
        }
        service.onStartJob(constructor.newInstance(*arguments.toTypedArray()) as JobParameters)
        // The job finishes asynchronously, so this polls until jobFinished has been reported.
        waitUntil { shadowOf(service).isJobFinished }
        return shadowOf(service)
    }

    @Test fun sendsSavedPointsAsHistoryAndExpiresOldOnes() {
        pair(stub, "alpha bravo charlie delta").consent = true
        // These two ages sit 30 minutes either side of seven days. Only "recent" should be
        // uploaded, and "old" is dropped and counted in expired_points.
        save("recent", Duration.ofDays(7).minusMinutes(30))
        save("old", Duration.ofDays(7).plusMinutes(30))
        val job = runScheduledJob()
        assertFalse(job.isRescheduleNeeded)
        assertEquals(listOf("recent"), stub.points("history").map { it.getJSONObject("point").getString("id") })
        assertEquals(0, PointStore(app).use { it.count() })
        assertEquals(1, ConfigStore(app).prefs.getInt("expired_points", 0))
    }

    @Test fun refusedTokenEndsWithoutRetry() {
        ConfigStore(app).apply { savePairing(stub.url, "x".repeat(43), JSONObject()); consent = true }
        save("kept", Duration.ofHours(1))
        // A refused token ends the job without a reschedule, and the saved point stays in the
        // store.
        assertFalse(runScheduledJob().isRescheduleNeeded)
        assertEquals(1, PointStore(app).use { it.count() })
    }
}
