package com.example.configuradorcameras

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View.MeasureSpec
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the app (MainActivity with its real classes) and saves its window as
 * target/screen.png. Run it alone with `mvn -B test -Dtest=AppHost`; the normal run excludes it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h914dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun start() {
        keepHttpOnLoopback()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work posted during setup so the drawn window is settled.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        // Lays out the whole window at the display size set by the @Config qualifiers before
        // drawing it.
        root.measure(
            MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // With NATIVE graphics mode this draws real pixels into the bitmap.
        root.draw(Canvas(bitmap))
        // Relative to the working directory, so the file lands under the build's target folder.
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
