/*
 * Builds the launcher activity from the manifest's launch intent and takes it through setup. It
 * then drains the main looper so posted work lands before anything is read. The same decor view
 * goes first to printTexts, which walks it depth-first, and then to a software Canvas for the PNG,
 * so the printed texts and the image show one state of the screen.
 */
package com.valrobex.speed

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (README): launches the manifest's launcher activity, prints the texts of its
 * visible views and saves the screen as target/start-screen.png. Left out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Needs a launcher activity in the manifest: the fallback intent names only the package,
        // so its component is null and the !! on the next line throws.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName)
        val className = launch.component!!.className
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(className) as Class<android.app.Activity>, launch)
            .setup().get()
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("Screen: $className")
        printTexts(root)
        // createBitmap rejects a zero width or height, so coerceAtLeast(1) still yields a 1x1
        // image when the decor view was never laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        // The relative path resolves against the working directory, so target/ must already exist;
        // use closes the stream even if compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // Returns before visiting children, so a hidden or fully off-screen view drops its whole
        // subtree; isShown is false if the view or any ancestor is not visible.
        if (!view.isShown || !view.getGlobalVisibleRect(android.graphics.Rect())) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
