/*
 * Robolectric tests of the in-app APK update. Before each test, a temporary folder served by
 * UpdateServer holds an APK and an update-tv.json that asks for version 31. The store is pointed
 * at that JSON, and version 30 is recorded as the launched one. A test first fetches configs so
 * that the store learns of the update and its APK link. It then presses the update row or calls
 * AppApkInstall.run directly. Finally it checks the installer intent, the detour through the
 * unknown-sources settings, or the failure toast. App and store are VpnHost's shared getters.
 */
package com.elrevel.knopka

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.content.FileProvider
import com.elrevel.knopka.VpnHost.app
import com.elrevel.knopka.VpnHost.store
import com.elrevel.knopka.data.AppApkInstall
import com.elrevel.knopka.data.VpnConfigUpdater
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import updateserver.UpdateServer

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * The server is lazy because TemporaryFolder's root exists only once the rule has run. Port 0
     * lets the system pick a free port.
     */
    private val server by lazy { UpdateServer(folder.root.toPath(), 0) }
    /**
     * The byte values wrap through 0..255, so an APK that arrives truncated, reordered or
     * re-joined wrongly fails the byte-for-byte comparison in assertInstallerOpened.
     */
    private val apk = ByteArray(50_000) { it.toByte() }
    /**
     * The download lands here; the installer's content URI path "updates/knopka-update.apk" points
     * at this file.
     */
    private val cachedApk get() = File(app.cacheDir, "knopka-update.apk")

    @Before fun serveUpdate() {
        // FileProvider keeps the paths it read in a static cache, and each Robolectric test has its own cache dir.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        folder.newFile("knopka-tv.apk").writeBytes(apk)
        serve(server.url("/knopka-tv.apk"))
        store.saveUpdateSchedule(server.url("/update-tv"), 15)
        store.onAppVersionLaunched(30)
    }

    @After fun stop() {
        // Screens close before the server stops, so no coroutine of theirs resumes into the next
        // test.
        ComposedScreen.closeAll()
        server.stop()
    }

    /**
     * Rewrites the served JSON; tests call it again to point the APK link elsewhere before
     * fetching, and the fetch picks up whatever was written last.
     */
    private fun serve(apkUrl: String) =
        folder.root.resolve("update-tv.json").writeText(JSONObject().put("needUpdate", 31).put("update", apkUrl).toString())

    /** The screen as the user finds it after an earlier fetch stored the update. */
    private fun launchWithUpdate(): Activity {
        // The fetch completes before launch, so the screen starts with the update already stored.
        runBlocking { VpnConfigUpdater.fetchConfigs(store) }
        return ComposedScreen.launch()
    }

    private fun assertInstallerOpened(activity: Activity) {
        // The download runs off the main thread, so the test peeks until the VIEW intent appears;
        // nextStartedActivity then consumes it.
        ComposedScreen.waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals("content://com.elrevel.knopka.tv.fileprovider/updates/knopka-update.apk", installer.data!!.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        // Without the read grant the installer could not open the provider's content URI.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, cachedApk.readBytes())
    }

    @Test fun pressingTheUpdateRowDownloadsTheApkWithProgressAndOpensTheInstaller() {
        // The APK comes in two halves, the second once the progress bar has been seen.
        val halfway = CountDownLatch(1)
        val apkServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/knopka-tv.apk") {
                // Content-Length carries the full size, which is what lets progress be a fraction
                // of the whole.
                it.sendResponseHeaders(200, apk.size.toLong())
                it.responseBody.write(apk, 0, apk.size / 2)
                it.responseBody.flush()
                // This runs on the HTTP server's handler thread and blocks there, not on the test
                // thread.
                halfway.await()
                it.responseBody.write(apk, apk.size / 2, apk.size - apk.size / 2)
                it.close()
            }
            start()
        }
        try {
            serve("http://127.0.0.1:${apkServer.address.port}/knopka-tv.apk")
            // With install permission granted, the press goes straight to the download.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            val activity = launchWithUpdate()
            ComposedScreen.press(activity, "Обновить")
            ComposedScreen.waitUntil {
                ComposedScreen.values(activity, SemanticsProperties.ProgressBarRangeInfo).any { it.current > 0f && it.current <= 0.5f }
            }
            halfway.countDown()
            assertInstallerOpened(activity)
        } finally {
            // A delay of 0 stops the server at once, on failure too.
            apkServer.stop(0)
        }
    }

    @Test fun withoutTheInstallPermissionThePressOpensUnknownSourcesAndRetriesOnReturn() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val activity = launchWithUpdate()
        ComposedScreen.press(activity, "Обновить")
        ComposedScreen.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.elrevel.knopka.tv", settings.data!!.toString())
        // No download has happened yet; the APK is fetched only after the settings screen returns.
        assertFalse(cachedApk.exists())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The result is CANCELED, yet the installer still opens, so the retry depends on the
        // permission being granted and not on the result code.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertInstallerOpened(activity)
    }

    /**
     * getCompleted on a Deferred is experimental coroutines API.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    @Test fun anEmptyLinkOrAServerErrorToastsAndInstallsNothing() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Runs the install on the main dispatcher and idles the main looper until it ends, so
        // toasts and results land on the main thread as in the app.
        fun install() = CoroutineScope(Dispatchers.Main).async { AppApkInstall.run(app, store) }
            .also { ComposedScreen.waitUntil { it.isCompleted } }

        // No fetch has run in this test, so the store has no APK link yet and the install fails
        // with the empty-link toast.
        assertTrue(install().getCompleted().isFailure)
        assertEquals("Ссылка на APK не задана", ShadowToast.getTextOfLatestToast())

        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Every path answers 500 with no body, where -1 means no response body.
            createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        try {
            serve("http://127.0.0.1:${failing.address.port}/knopka-tv.apk")
            // Refetching stores the APK link that now points at the failing server.
            runBlocking { VpnConfigUpdater.fetchConfigs(store) }
            assertTrue(install().getCompleted().isFailure)
        } finally {
            failing.stop(0)
        }
        assertEquals("HTTP 500", ShadowToast.getTextOfLatestToast())
        // The failing install started nothing, so no installer was opened.
        assertTrue(shadowOf(app).peekNextStartedActivity() == null)
    }
}
