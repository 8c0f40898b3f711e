/*
 * Covers the home-screen widget under Robolectric. It places a TrackerWidget, queues an emergency
 * assistance level and checks the widget's callsign, level label and button. It also checks that
 * tapping the emergency button opens AssistanceActivity with the level attached, and that adding a
 * widget from settings shows a toast when the launcher cannot pin.
 */
package com.telmerel.dctrack

import android.appwidget.AppWidgetManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val stub = Stub("alpha bravo charlie delta=ALPHA-1")

    @After fun stop() = stub.close()

    @Test fun placedWidgetShowsStateAndOpensConfirmScreen() {
        pair(stub, "alpha bravo charlie delta")
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(TrackerWidget::class.java, R.layout.tracker_widget)
        // Queues the level after the widget is placed, so the view read next must reflect the
        // queued state.
        AssistanceController.queue(app, AssistancePolicy.EMERGENCY, consentGranted = true)
        val view = manager.getViewFor(id)
        assertEquals("ALPHA-1", view.findViewById<TextView>(R.id.widget_callsign).text)
        assertEquals("Emergency", view.findViewById<TextView>(R.id.widget_assistance).text)
        assertEquals("Raise emergency alarm", view.findViewById<TextView>(R.id.widget_emergency).contentDescription)
        view.findViewById<TextView>(R.id.widget_emergency).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AssistanceActivity::class.java.name, intent.component!!.className)
        assertEquals(AssistancePolicy.EMERGENCY, intent.getStringExtra(AssistanceActivity.EXTRA_LEVEL))
    }

    @Test fun addWidgetWhereLauncherCannotPinShowsToast() {
        // Makes pin requests unsupported, so the add-widget action must fall back to the toast.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(false)
        Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewByText("Settings").performClick()
        // Index 6 of the settings dialog list is the item this test expects to request a widget
        // pin.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6)
        assertEquals("This launcher cannot add widgets from the app", ShadowToast.getTextOfLatestToast())
    }
}
