/*
 * Checks the main screen's first render for an unpaired device, and that stored changes show up
 * only on its once-a-second refresh.
 */
package com.telmerel.dctrack

import android.os.Looper
import android.view.View
import android.widget.ImageView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test fun showsStateAndRefreshesEverySecond() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.texts().containsAll(listOf("DCtrack", "Not paired", "Off", "Start tracking", "Saved points: 0", "Last sent: —")))
        // Finds the logo by its content description rather than its text; single() also asserts
        // that exactly one view matches.
        val logo = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "Example Company", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        assertEquals(R.drawable.dc_logo, shadowOf((logo.single() as ImageView).drawable).createdFromResId)
        // Writes the prefs directly, so nothing tells the screen; the next assertion confirms it
        // has not updated yet.
        ConfigStore(app).prefs.edit().putString("callsign", "ALPHA-1").putString("status", TrackerStatus.RESTART.key)
            .putInt("expired_points", 2).apply()
        assertFalse("ALPHA-1" in activity.texts())
        // One second of looper time runs the refresh; for example, expired_points 2 appears as
        // "Saved points: 0 · expired: 2".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.texts().containsAll(listOf("ALPHA-1", "Restart tracking", "Saved points: 0 · expired: 2")))
    }
}
