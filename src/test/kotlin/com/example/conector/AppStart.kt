package com.example.conector

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.health.connect.client.testing.FakeHealthConnectClient
import com.example.conector.stubs.StubServer
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (not a test of a job): Robolectric launches MainActivity from the manifest,
 * opens each tab in turn and saves a screenshot of it to target/screens/NAME.png, with the stub
 * server standing in for the online sources and connect-testing's fake client for Health Connect.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    private val stub = StubServer.start()

    init {
        Health.cliente = FakeHealthConnectClient()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() {
        stub.stop()
        Health.cliente = null
    }

    @Test
    fun start() {
        for (tab in listOf("Hoy", "Comida", "Entrena", "Agenda", "Ajustes")) {
            compose.onAllNodesWithText(tab).onFirst().performClick()
            compose.waitForIdle()
            Thread.sleep(300)
            compose.waitForIdle()
            screenshot(tab)
        }
    }

    private fun screenshot(name: String) {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screens/$name.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $out")
    }
}
