/*
 * Checks how a running TrackingService answers a position request queued on the local Python
 * server. It answers with a fix taken after the request, as unavailable when only an older fix
 * exists, or with a GPS-off reason. Each test pairs, enables tracking and grants everything before
 * starting the service. The service and the server are shut down afterwards.
 */
package com.telmerel.dctrack

import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class PositionRequestTest {
    private val stub = Stub("alpha bravo charlie delta=ALPHA-1")
    /**
     * Each test starts the service itself, and stop() destroys it.
     */
    private lateinit var service: ServiceController<TrackingService>

    @Before fun track() {
        pair(stub, "alpha bravo charlie delta").apply { consent = true; enabled = true }
        grantEverything()
    }

    @After fun stop() {
        service.destroy()
        stub.close()
    }

    /** Queues a request on the server, then lets time pass (feeding fixes if asked) until it is answered. */
    private fun answer(feed: Boolean): JSONObject {
        // The operator call queues a request for ALPHA-1 and returns its id.
        val requestId = stub.operator("request?callsign=ALPHA-1").getString("requestId")
        waitUntil {
            // Each pass moves the shadow clock forward so the service's delayed work becomes due;
            // with feed set, a fresh fix arrives every 200 ms.
            ShadowSystemClock.advanceBy(Duration.ofMillis(if (feed) 200 else 1_000))
            if (feed) fix(service, 44.7)
            stub.state().getJSONArray("pings").length() > 0
        }
        // The first ping has to carry the id of the request queued above.
        return stub.state().getJSONArray("pings").getJSONObject(0).also { assertEquals(requestId, it.getString("requestId")) }
    }

    @Test fun answersWithFreshFix() {
        service = startService()
        val ping = answer(feed = true)
        assertEquals("fix", ping.getString("status"))
        assertEquals("fix", ping.getString("gps"))
        assertEquals(44.7, ping.getJSONObject("point").getJSONObject("position").getDouble("latitude"), 1e-9)
    }

    @Test fun fixOlderThanRequestIsNotSent() {
        service = startService()
        // This fix is taken before the request exists, so it does not count as fresh.
        fix(service, 44.8)
        val ping = answer(feed = false)
        assertEquals("unavailable", ping.getString("status"))
        assertEquals("no_fix", ping.getString("reason"))
        assertFalse(ping.has("point") && !ping.isNull("point"))
    }

    @Test fun gpsOffAnswersWithReason() {
        service = startService()
        // Turns the GPS provider off on the service's own LocationManager.
        gps(false, service.get())
        val ping = answer(feed = false)
        assertEquals("gps_off", ping.getString("reason"))
    }
}
