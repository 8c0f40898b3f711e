/*
 * Exercises pairing through the real Settings dialog. Settings opens a list; item 0 opens a dialog
 * with a server field and a code field; Pair submits them to the local Python server. Success is
 * checked through the values stored in ConfigStore. Each refusal is checked through the error set
 * on the field it concerns. The server accepts two codes, and the codes are typed with mixed case
 * and hyphens to show they are normalized.
 */
package com.telmerel.dctrack

import android.app.AlertDialog
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import org.json.JSONObject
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
class PairingTest {
    private val stub = Stub("alpha bravo charlie delta=ALPHA-1", "echo foxtrot golf hotel=ECHO-2")
    /**
     * Built when the test object is created, before any pairing, so the screen starts unpaired.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After fun stop() = stub.close()

    /** Opens Settings > Pair device, fills the dialog and presses Pair; returns the code field. */
    private fun submit(server: String, code: String): EditText {
        activity.findViewByText("Settings").performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Child 0 of the dialog view is the server field and child 1 is the code field.
        val fields = shadowOf(dialog).view as ViewGroup
        (fields.getChildAt(0) as EditText).setText(server)
        val field = (fields.getChildAt(1) as EditText).apply { setText(code) }
        // Runs anything the text changes posted to the main looper before Pair is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return field
    }

    @Test fun pairsWithCodeAndShowsCallsignAndServerConfig() {
        // A trailing slash on the URL and a mixed-case, hyphenated code are both accepted.
        submit(stub.url + "/", "Alpha-Bravo charlie delta")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Device paired" }
        val config = ConfigStore(activity)
        // The stored token is 43 characters long, and brandVersion is 64 characters long.
        assertEquals(43, config.token.length)
        assertEquals("ALPHA-1", activity.findViewByText("ALPHA-1").text)
        // One second matches the default --upload-seconds that Stub passes to the server.
        assertEquals(1, config.profile.uploadSeconds)
        assertEquals("demo", config.workspaceSlug)
        assertEquals(64, config.brandVersion.length)
    }

    @Test fun pairsWithLegacyToken() {
        // Gets a token by pairing directly through the API, then types that token into the code
        // field, which accepts a token as well as a code.
        val token = TrackerApi(stub.url).pair("echo foxtrot golf hotel").getString("token")
        submit(stub.url, token)
        waitUntil { ConfigStore(activity).callsign == "ECHO-2" }
        assertEquals(token, ConfigStore(activity).token)
    }

    @Test fun mapsEachRefusal() {
        // Only the plain-http refusal lands on the server field; every other refusal lands on the
        // code field.
        assertEquals("An HTTPS server URL is required", submitError("http://localhost:${stub.port}/track", "alpha bravo charlie delta", onServer = true))
        // "1234" is rejected as a code; the other cases reach the server and are refused there.
        assertEquals("Enter a valid pairing code", submitError(stub.url, "1234"))
        assertEquals("Invalid or used pairing code", submitError(stub.url, "unknown code words here"))
        // Right host but wrong path.
        assertEquals("Check the server URL", submitError("https://localhost:${stub.port}/elsewhere", "alpha bravo charlie delta"))
        stub.operator("outage?down=1")
        assertEquals("Server unavailable, try later", submitError(stub.url, "alpha bravo charlie delta"))
        // No refusal stored a token.
        assertEquals("", ConfigStore(activity).token)
    }

    private fun submitError(server: String, code: String, onServer: Boolean = false): String {
        val field = submit(server, code)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Picks the field whose error the test expects.
        val target = if (onServer) (shadowOf(dialog).view as ViewGroup).getChildAt(0) as EditText else field
        // The request runs in the background, so the test waits for the error to appear.
        waitUntil { target.error != null }
        // Dismissed so that the next submit's getLatestAlertDialog finds the dialogs it opens
        // itself.
        dialog.dismiss()
        return target.error.toString()
    }

    @Test fun refusedWhileSavedPointsRemain() {
        // With one saved point, choosing Pair device shows a toast instead of opening the dialog.
        PointStore(activity).use { it.save(JSONObject().put("id", "p1").put("recordedAt", "2026-12-01T10:00:00Z")) }
        activity.findViewByText("Settings").performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("Clear saved points before pairing", ShadowToast.getTextOfLatestToast())
    }
}
