/*
 * Drives tracking end to end against a local stub server under Robolectric, from the main screen
 * or by starting TrackingService directly. Each test pairs or saves a pairing, grants permissions,
 * feeds location fixes and then polls the stub, the saved status key or the point store until the
 * expected state appears. The service controller is kept in a field so that the @After hook can
 * destroy it before the stub is closed. Main-screen checks advance the main looper so the
 * activity's display updates run before its texts are read.
 */
package com.telmerel.dctrack

import android.app.AlertDialog
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val stub = Stub("alpha bravo charlie delta=ALPHA-1")
    /**
     * Null until a test starts the service. A test that destroys the service itself sets this back
     * to null so it is not destroyed a second time.
     */
    private var service: ServiceController<TrackingService>? = null

    @After fun stop() {
        service?.destroy()
        stub.close()
    }

    /** Start tracking from the main screen: consent, the permission steps, the config fetch. */
    private fun startFromMainScreen(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewByText("Start tracking").performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for either outcome of the start flow: a requested service start on success, or a
        // toast when the start is refused.
        waitUntil { shadowOf(app).peekNextStartedService() != null || ShadowToast.getTextOfLatestToast() != null }
        // Only builds the service when a start was requested, so refused starts leave the field
        // null.
        shadowOf(app).nextStartedService?.let { service = startService(it) }
        return activity
    }

    /**
     * Reads the raw status key that the service writes. This is null until a status has been
     * saved.
     */
    private fun status() = ConfigStore(app).prefs.getString("status", null)

    @Test fun startsAndSendsFixesLiveShownOnMainScreen() {
        pair(stub, "alpha bravo charlie delta")
        grantEverything()
        val activity = startFromMainScreen()
        assertTrue(TrackingService.running)
        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
        fix(service, 44.43, speedMetres = 10f)
        waitUntil { stub.points("live").size == 1 }
        assertEquals(44.43, stub.points("live")[0].getJSONObject("point").getJSONObject("position").getDouble("latitude"), 1e-9)
        // An empty store shows that the fix was sent and then removed, and was not left queued.
        waitUntil { PointStore(app).use { it.count() } == 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // "36" is 10 m/s shown in km/h, since 10 × 3.6 = 36.
        assertEquals("36", activity.findViewByText("36").text)
        assertEquals("● Online · GPS fix", activity.findViewByText("● Online · GPS fix").text)
        assertTrue(activity.texts().any { it.startsWith("Last fix: ") && it.endsWith(" s ago") })
    }

    @Test fun keepsPointsWhileServerIsDownAndSendsThemAfter() {
        pair(stub, "alpha bravo charlie delta")
        grantEverything()
        service = startService()
        waitUntil { status() == TrackerStatus.FINDING_GPS.key }
        // Takes the stub down before the fix, so the upload fails and the point must stay in the
        // store.
        stub.operator("outage?down=1")
        fix(service, 44.5)
        waitUntil { status() == TrackerStatus.OFFLINE.key }
        assertEquals(1, PointStore(app).use { it.count() })
        // Bringing the stub back up should let the queued point go out as live, which moves the
        // status back to WORKING.
        stub.operator("outage?down=0")
        waitUntil { stub.points("live").size == 1 }
        waitUntil { status() == TrackerStatus.WORKING.key }
    }

    @Test fun stopsFromMainScreen() {
        pair(stub, "alpha bravo charlie delta")
        grantEverything()
        val activity = startFromMainScreen()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewByText("Stop tracking").performClick()
        // The click only requests a stop, and Robolectric does not tear the service down. The test
        // destroys the controller itself and clears the field so @After skips it.
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy()
        service = null
        assertFalse(TrackingService.running)
        assertFalse(ConfigStore(app).enabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Start tracking", activity.findViewByText("Start tracking").text)
    }

    @Test fun startIsRefusedWhenDisabledByAdminOrTokenRefused() {
        pair(stub, "alpha bravo charlie delta")
        grantEverything()
        // With the device disabled on the stub, the start is refused with the admin toast and no
        // service is started.
        stub.operator("device?callsign=ALPHA-1&enabled=0")
        startFromMainScreen()
        assertEquals("Disabled by admin", ShadowToast.getTextOfLatestToast())
        // Replaces the pairing with a 43-character token that the stub refuses. It also clears the
        // disabled flag from the first attempt so the second attempt reaches the token check.
        ConfigStore(app).savePairing(stub.url, "x".repeat(43), org.json.JSONObject())
        ConfigStore(app).prefs.edit().putBoolean("admin_disabled", false).apply()
        // Resetting the toast means the next assertion reads the second refusal and not the first
        // one.
        ShadowToast.reset()
        startFromMainScreen()
        assertEquals("Pair the device again", ShadowToast.getTextOfLatestToast())
        assertNull(service)
    }

    @Test fun refusedTokenStaysShownWhileFixesArrive() {
        // The pairing is saved directly, not through pair, so consent has to be set here.
        ConfigStore(app).apply { savePairing(stub.url, "x".repeat(43), org.json.JSONObject()); consent = true }
        grantEverything()
        service = startService()
        waitUntil { status() == TrackerStatus.CHECK_TOKEN.key }
        fix(service, 44.5)
        // The token status must survive a later fix and not be replaced by a fix-based status.
        assertEquals(TrackerStatus.CHECK_TOKEN.key, status())
    }

    @Test fun serviceStartedWhileDisabledRecordsNothing() {
        pair(stub, "alpha bravo charlie delta")
        grantEverything()
        stub.operator("device?callsign=ALPHA-1&enabled=0")
        service = startService()
        waitUntil { status() == TrackerStatus.DISABLED.key }
        fix(service, 44.6)
        assertEquals(0, PointStore(app).use { it.count() })
        assertTrue(ConfigStore(app).prefs.getBoolean("admin_disabled", false))
    }
}
