/*
 * Runs the app in Robolectric as a one-off start rather than as an assertion test. It serves the
 * sample folder on port 8787 and launches MainActivity on a landscape TV configuration. It waits
 * for the launch fetch and the later update-flag read, then prints the screen's distinct texts and
 * the store's flags. It draws the decor view into target/knopka-tv.png; NATIVE graphics mode lets
 * that drawing produce real pixels.
 */
package com.elrevel.knopka

import android.graphics.Bitmap
import android.graphics.Canvas
import com.elrevel.knopka.data.VpnSettingsStore
import java.io.File
import java.nio.file.Paths
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import updateserver.UpdateServer

/**
 * The README's start command (left out of `mvn test`): the update server stand-in on 127.0.0.1:8787 serving
 * stubs/update-server/sample, the app launched in its host (Robolectric) on a 1920x1080 TV.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartKnopkaTv {
    @Test fun start() {
        // The port is fixed at 8787 rather than 0, so the address stays the same from run to run.
        val server = UpdateServer(Paths.get("stubs/update-server/sample"), 8787)
        try {
            val store = VpnSettingsStore(RuntimeEnvironment.getApplication())
            store.saveUpdateSchedule(server.url("/update-tv"), VpnSettingsStore.DEFAULT_UPDATE_INTERVAL_MIN)
            // Built directly rather than through ComposedScreen.launch, so closeAll does not track
            // it.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            ComposedScreen.waitUntil { server.log.isNotEmpty() }
            // The screen reads the update flag again 1.5 s after it starts.
            Thread.sleep(2_000)
            // Runs whatever fell due on the main looper during the sleep.
            ComposedScreen.idle()

            println("Screen: " + ComposedScreen.texts(activity).distinct())
            println("Config stored: ${store.hasVpnConfig()}, update available: ${store.hasApkUpdateAvailable()}")
            val view = activity.window.decorView
            // Sized to the decor view, which setup has already laid out.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/knopka-tv.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
