/*
 * Renders the launcher screen at a fixed 1080 by 2200 pixel size, so the layout can be checked by
 * eye without a device.
 */
package com.telmerel.dctrack

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches the manifest's launcher activity as Android would, prints the texts on
 * screen and saves a picture of it to target/launch.png. Run with mvn -q test -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // Falls back to a bare MAIN intent for the package when the package manager reports no
        // launcher entry.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: Intent(Intent.ACTION_MAIN).setPackage(app.packageName)
        // Loads the activity class by name from the intent, so the run follows the manifest
        // instead of naming an activity.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java), launch)
            .setup().get()
        val root = activity.window.decorView
        // Exact measure specs force the decor view to the full screen size, and layout places it;
        // draw uses the sizes these two calls set.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2200)
        activity.texts().filter(String::isNotBlank).forEach(::println)
        // Uses the same 1080 by 2200 size as the layout, so the whole view fits the bitmap.
        val bitmap = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/launch.png")
    }
}
