/*
 * Drives the assistance flow against the local Python server. A test taps a level on the main
 * screen, confirms it on the AssistanceActivity that opens, then checks the alarms the server
 * recorded and what the main screen shows. Most tests pair first, except where the point is a
 * refusal while unpaired or with a token pairing never returned. Operator calls switch a server
 * outage on and off to exercise the offline queue. waitUntil pumps the main looper while the
 * background sends finish.
 */
package com.telmerel.dctrack

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AssistanceTest {
    private val stub = Stub("alpha bravo charlie delta=ALPHA-1", "echo foxtrot golf hotel=ECHO-2")
    /**
     * The activity is lazy, so it is built on first use, after the test has already paired.
     */
    private val main: ActivityController<MainActivity> by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }

    @After fun stop() = stub.close()

    /**
     * Lists the level of each alarm the server recorded, in array order, for example
     * listOf("emergency", "off").
     */
    private fun alarms() = stub.state().getJSONArray("alarms").objects().map { it.getString("level") }

    /** Taps a level on the main screen and returns the confirm screen it opens. */
    private fun choose(label: String): AssistanceActivity {
        main.get().button(label).performClick()
        // Takes the intent that the tap started; the assertion below fails if the tap opened some
        // other screen.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AssistanceActivity::class.java.name, intent.component!!.className)
        // Builds the confirm screen from that exact intent, so it carries the level the button put
        // in it.
        return Robolectric.buildActivity(AssistanceActivity::class.java, intent).setup().get()
    }

    private fun confirm(screen: AssistanceActivity) = (screen.window.decorView.findViewByText("Confirm")).performClick()

    private fun showing(text: String): Boolean {
        // Advances the main looper one second so the main screen's periodic refresh runs before
        // its texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return text in main.get().texts()
    }

    @Test fun emergencyThenOffReachTheServerInOrder() {
        pair(stub, "alpha bravo charlie delta")
        confirm(choose("Emergency"))
        // The send runs off the main thread, so the test polls the server instead of asserting at
        // once.
        waitUntil { alarms() == listOf("emergency") }
        assertTrue(showing("Emergency") && main.get().texts().any { it.startsWith("Sent at ") })
        confirm(choose("Off"))
        waitUntil { alarms() == listOf("emergency", "off") }
        assertTrue(showing("No assistance needed"))
    }

    @Test fun refusedWhileUnpairedOrDisabledByAdminUntilPairedAgain() {
        // Each call builds a fresh confirm screen with the emergency level, so each attempt sees
        // the current pairing and admin state.
        val open = { Robolectric.buildActivity(AssistanceActivity::class.java, Intent(app, AssistanceActivity::class.java).putExtra("level", "emergency")).setup().get() }
        assertTrue(open().isFinishing)
        assertEquals("Pair the device again", ShadowToast.getTextOfLatestToast())
        pair(stub, "alpha bravo charlie delta").prefs.edit().putBoolean("admin_disabled", true).apply()
        assertTrue(open().isFinishing)
        assertEquals("Disabled by admin", ShadowToast.getTextOfLatestToast())
        // Neither refusal queued an alarm.
        assertEquals(0, AssistanceController.snapshot(app).pendingCount)
        // Pairing with the second code lifts the admin block, so the screen now stays open.
        pair(stub, "echo foxtrot golf hotel")
        assertFalse(open().isFinishing)
    }

    @Test fun levelChangedUnderTheScreenClosesItWithoutQueueing() {
        pair(stub, "alpha bravo charlie delta")
        // The outage keeps the directly queued alarm from being sent, so the pending count below
        // stays at 1.
        stub.operator("outage?down=1")
        val screen = choose("Emergency")
        // Queues a different level while the confirm screen is already open; confirming then
        // closes the screen and leaves that queued level and count unchanged.
        AssistanceController.queue(app, "assistance", consentGranted = true)
        confirm(screen)
        assertTrue(screen.isFinishing)
        assertEquals("assistance", AssistanceController.snapshot(app).level)
        assertEquals(1, AssistanceController.snapshot(app).pendingCount)
    }

    @Test fun alarmRaisedOfflineWaitsThenSends() {
        pair(stub, "alpha bravo charlie delta")
        stub.operator("outage?down=1")
        confirm(choose("Assist"))
        waitUntil { AssistanceController.snapshot(app).error == "network" }
        assertTrue(showing("1 waiting to send"))
        stub.operator("outage?down=0")
        // Pausing and resuming the main screen is what triggers the retry once the outage is over.
        main.pause().resume()
        waitUntil { alarms() == listOf("assistance") }
    }

    @Test fun refusedTokenAsksToPairAgainWithTheQueue() {
        // Saves a 43-character token that pairing never returned, so the send is refused with an
        // auth error and the alarm stays queued.
        ConfigStore(app).savePairing(stub.url, "x".repeat(43), JSONObject())
        confirm(choose("Assist"))
        waitUntil { AssistanceController.snapshot(app).error == "auth" }
        assertTrue(showing("1 waiting · the device must be paired again"))
    }
}
