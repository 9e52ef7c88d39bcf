package com.cyrelix.vpn

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import java.io.File

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`), not a test: its name keeps it out of
 * the default run. Runs the stand-in backend on API_BASE_URL's port, launches MainActivity on an
 * arm64-v8a phone and writes the first screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule(order = 0) val backend = StubBackendRule()
    @get:Rule(order = 1) val arm64 = object : ExternalResource() {
        override fun before() = ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
    }
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Logged out on a clean checkout: Welcome, once the session restore has answered.
        app.waitUntil(10_000) { app.onAllNodesWithText("Log in").fetchSemanticsNodes().isNotEmpty() }
        val window = app.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var copied = -1
        PixelCopy.request(window, bitmap, { copied = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(copied == PixelCopy.SUCCESS) { "PixelCopy failed: $copied" }
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen written to ${file.absolutePath}")
    }
}
