/*
 * Checks what the app does when Android delivers BOOT_COMPLETED. Tracking that was on before the
 * restart either starts TrackingService again, waits for the user behind a notice, or stays off.
 * Before each test every permission is granted, and a process start record that is not
 * force-stopped is added, so the start looks like a plain boot. Each test sets the stored state,
 * broadcasts, idles the main looper, and reads the status key and any notice.
 */
package com.telmerel.dctrack

import android.Manifest
import android.app.ActivityManager
import android.app.ApplicationStartInfo
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootTest {
    private val stub = Stub("alpha bravo charlie delta=ALPHA-1")

    @Before fun grants() {
        grantEverything()
        // What Android records for this process's start after a boot.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addHistoricalProcessStartReason(
            ApplicationStartInfo().apply { setPid(Process.myPid()); setForceStopped(false) },
        )
    }

    @After fun stop() = stub.close()

    private fun trackingBeforeBoot() {
        // Paired, consented and enabled, plus restart_consent; PoliciesTest shows that a missing
        // restart consent turns START into ASK.
        pair(stub, "alpha bravo charlie delta").apply { consent = true; enabled = true }
            .prefs.edit().putBoolean("restart_consent", true).apply()
    }

    private fun boot(): ConfigStore {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The receiver runs on the main looper, so it has to be idled before the stored state is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // A fresh ConfigStore reads what the receiver wrote.
        return ConfigStore(app)
    }

    private fun status() = ConfigStore(app).prefs.getString("status", null)

    @Test fun resumesTrackingWithEveryGrant() {
        trackingBeforeBoot()
        boot()
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(TrackerStatus.RESTARTING.key, status())
    }

    @Test fun postsRestartNoticeWithoutBackgroundLocation() {
        trackingBeforeBoot()
        // Without background location the service is not started, tracking is switched off, and
        // notification 2 asks the user to open the app.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertFalse(boot().enabled)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(TrackerStatus.RESTART.key, status())
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
        assertEquals("The phone restarted. Open the app to restart tracking.", shadowOf(notice).contentText)
    }

    @Test fun leavesTrackingOffWhileUnpaired() {
        // Consent and enabled are set without pairing, so the boot finds no pairing.
        ConfigStore(app).apply { consent = true; enabled = true }
        assertFalse(boot().enabled)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(TrackerStatus.PAIR.key, status())
    }
}
