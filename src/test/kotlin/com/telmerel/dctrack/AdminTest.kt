/*
 * Drives AdminActivity under Robolectric against Stub's url after pairing. The tests check that
 * its WebView opens and keeps to the server's admin page, and that the page's message-port bridge
 * answers copy, session, CSV-save and logo requests. Document pickers are answered by feeding a
 * result for the last started activity, with content URIs registered on the shadow content
 * resolver.
 */
package com.telmerel.dctrack

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import android.content.ClipboardManager
import android.os.Looper
import android.webkit.WebMessage
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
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
import org.robolectric.fakes.RoboWebMessagePort

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    /**
     * JUnit creates a fresh stub for each test, and stop closes it after each one.
     */
    private val stub = Stub("alpha bravo charlie delta=ALPHA-1")

    @After fun stop() = stub.close()

    /**
     * Depth-first search of the view tree for the first WebView.
     */
    private fun webView(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) }
    }

    @Test fun opensServerAdminPageAndKeepsToIt() {
        pair(stub, "alpha bravo charlie delta")
        val activity = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val web = webView(activity.window.decorView)!!
        val start = "${stub.url}/?admin=1&workspace=demo"
        assertEquals(start, shadowOf(web).lastLoadedUrl)
        // A page that starts off the server shows the server-URL hint.
        shadowOf(web).webViewClient.onPageStarted(web, "https://elsewhere.example/", null)
        assertEquals(View.VISIBLE, activity.findViewByText("Check the server URL").visibility)
        // Retry returns to the start URL, not the page last loaded.
        web.loadUrl("${stub.url}/?admin=1&page=2")
        activity.findViewByText("Retry").performClick()
        assertEquals(start, shadowOf(web).lastLoadedUrl)
        // An APK under the downloads path is queued once with DownloadManager.
        shadowOf(web).downloadListener.onDownloadStart("${stub.url}/downloads/dctrack.apk", "", "", "", 0)
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
        // Back steps through the WebView history while it has any, then finishes the activity.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** Opens the admin page, lets it finish loading and run the bridge script; returns the page's port. */
    private fun openBridge(): Pair<AdminActivity, RoboWebMessagePort> {
        pair(stub, "alpha bravo charlie delta")
        val activity = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val web = webView(activity.window.decorView)!!
        // Finishing the load runs the bridge script, and answering its callback with null
        // completes setup so the port pair exists.
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(null)
        return activity to shadowOf(web).createdPorts.last()[1]
    }

    @Test fun bridgeAnswersThePageOnceItIsReady() {
        val (activity, page) = openBridge()
        page.postMessage(WebMessage(JSONObject().put("id", "request-1").put("action", "copyText").put("text", "hello").toString()))
        page.postMessage(WebMessage(JSONObject().put("id", "request-2").put("action", "loginComplete").put("extra", 1).toString()))
        page.postMessage(WebMessage(JSONObject().put("id", "request-3").put("action", "sessionChanged").toString()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("hello", activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // Replies arrive in request order: copyText and sessionChanged succeed, and loginComplete
        // fails because of its extra key.
        assertEquals(listOf(true, false, true), page.receivedMessages.map { JSONObject(it).getBoolean("ok") })

        // saveCsv opens the document picker, and the picked document receives the text.
        val csv = ByteArrayOutputStream()
        val document = Uri.parse("content://documents/points.csv")
        shadowOf(activity.contentResolver).registerOutputStream(document, csv)
        page.postMessage(WebMessage(JSONObject().put("id", "request-4").put("action", "saveCsv").put("filename", "points.csv").put("text", "id,callsign\n1,ALPHA-1").toString()))
        shadowOf(Looper.getMainLooper()).idle()
        // Answers the picker that saveCsv opened with the registered document, which then receives
        // the CSV text.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(document))
        // The reply to request-4 is the fourth message.
        waitUntil { page.receivedMessages.size == 4 }
        assertTrue(JSONObject(page.receivedMessages.last()).getBoolean("ok"))
        assertEquals("id,callsign\n1,ALPHA-1", csv.toString(Charsets.UTF_8))
    }

    @Test fun chooseLogoReturnsValidPngAsDataUrlAndRefusesOtherFiles() {
        val (activity, page) = openBridge()
        val logo = app.resources.openRawResource(R.drawable.dc_logo).readBytes()
        // The second input is padded with zeros to 64 bytes, the size AdminPolicyTest accepts for
        // a valid PNG, so its length alone does not reject it.
        listOf(logo, "not a png".toByteArray().copyOf(64)).forEachIndexed { index, bytes ->
            val document = Uri.parse("content://documents/logo$index.png")
            shadowOf(activity.contentResolver).registerInputStream(document, bytes.inputStream())
            page.postMessage(WebMessage(JSONObject().put("id", "logo-$index").put("action", "chooseLogo").toString()))
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(document))
            // Waiting for each file's reply keeps every reply matched to its document.
            waitUntil { page.receivedMessages.size == index + 1 }
        }
        val (valid, refused) = page.receivedMessages.map(::JSONObject)
        // The accepted logo comes back as a PNG data URL of its exact bytes, in unwrapped base64.
        assertEquals("data:image/png;base64," + Base64.encodeToString(logo, Base64.NO_WRAP), valid.getString("value"))
        assertFalse(refused.getBoolean("ok"))
    }
}
