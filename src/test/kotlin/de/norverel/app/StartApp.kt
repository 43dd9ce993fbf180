/*
 * One test that waits until Compose is idle, copies the window's pixels into a bitmap the size of
 * the decor view, runs the main looper so the copy completes, and writes the bitmap as a PNG. The
 * backend is stopped in finally, whatever step fails.
 */
package de.norverel.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import de.norverel.stubs.AndroidKeyStoreStub
import de.norverel.stubs.BackendServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): launches MainActivity in Robolectric, the host, with the device key
 * store and the backend stand-ins from stubs/, and saves the first screen as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        val backend = BackendServer(8089, mapOf("demo" to "demo")).start()
        try {
            compose.waitForIdle()
            val window = compose.activity.window
            // createBitmap throws IllegalArgumentException if the decor view's width or height is
            // zero.
            val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(window, bmp, {}, Handler(Looper.getMainLooper()))
            // PixelCopy reports through a handler on the main looper, which Robolectric holds
            // paused, so idling it runs the pending work before the bitmap is saved.
            shadowOf(Looper.getMainLooper()).idle()
            // PNG is lossless, so the quality of 100 is ignored. The target folder must already
            // exist, because outputStream does not create it.
            File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved target/start.png")
        } finally {
            backend.stop()
        }
    }
}
