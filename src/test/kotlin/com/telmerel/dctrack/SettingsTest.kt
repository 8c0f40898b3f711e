/*
 * Drives the Settings list on the main screen. Item 1 picks a theme, item 2 a language, item 3
 * shows permission status, and item 4 clears saved points. Theme and language take effect on a
 * newly built MainActivity, so the test builds another one to check them.
 */
package com.telmerel.dctrack

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Opens the list, clicks the given item, and returns the dialog that item opened.
     */
    private fun setting(item: Int): AlertDialog {
        activity.findViewByText("Settings").performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Reads the colour of the first child of the content frame; that background has to be a
     * ColorDrawable.
     */
    private fun background(screen: MainActivity = activity) = ((screen.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)).background as ColorDrawable).color

    @Test fun showsVersionAndSwitchesThemeAndLanguage() {
        activity.findViewByText("Settings").performClick()
        assertEquals("Settings · version 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(Color.parseColor("#F4F5F3"), background())
        // Theme entry 2 stores "Dark".
        shadowOf(setting(1)).clickOnItem(2)
        assertEquals("Dark", ConfigStore(app).theme)
        assertEquals(Color.parseColor("#111416"), background(Robolectric.buildActivity(MainActivity::class.java).setup().get()))
        // Language entry 1 switches the texts of newly built screens to Romanian.
        shadowOf(setting(2)).clickOnItem(1)
        val romanian = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(romanian.texts().containsAll(listOf("Pornește urmărirea", "Neasociat", "Setări")))
    }

    @Test fun reviewsPermissionsAndClearsSavedPoints() {
        assertTrue(shadowOf(setting(3)).message.contains("Precise location · Off"))
        PointStore(app).use { it.save(JSONObject().put("id", "p1").put("recordedAt", "2026-12-01T10:00:00Z")) }
        val confirm = setting(4)
        // The confirm title includes the number of saved points.
        assertEquals("Clear 1 saved points?", shadowOf(confirm).title)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the clearing and the screen update queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, PointStore(app).use { it.count() })
        assertTrue("Saved points: 0" in activity.texts())
    }
}
