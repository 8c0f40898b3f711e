package com.telmerel.dctrack

import android.os.Looper
import java.time.Duration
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
        ConfigStore(app).prefs.edit().putString("callsign", "ALPHA-1").putString("status", TrackerStatus.RESTART.key)
            .putInt("expired_points", 2).apply()
        assertFalse("ALPHA-1" in activity.texts())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.texts().containsAll(listOf("ALPHA-1", "Restart tracking", "Saved points: 0 · expired: 2")))
    }
}
