package com.telmerel.dctrack

import android.app.DownloadManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    private val stub = Stub("alpha bravo charlie delta=ALPHA-1")

    @After fun stop() = stub.close()

    private fun webView(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) }
    }

    @Test fun opensServerAdminPageAndKeepsToIt() {
        pair(stub, "alpha bravo charlie delta")
        val activity = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val web = webView(activity.window.decorView)!!
        val start = "${stub.url}/?admin=1&workspace=demo"
        assertEquals(start, shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageStarted(web, "https://elsewhere.example/", null)
        assertEquals(View.VISIBLE, activity.findViewByText("Check the server URL").visibility)
        web.loadUrl("${stub.url}/?admin=1&page=2")
        activity.findViewByText("Retry").performClick()
        assertEquals(start, shadowOf(web).lastLoadedUrl)
        shadowOf(web).downloadListener.onDownloadStart("${stub.url}/downloads/dctrack.apk", "", "", "", 0)
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
