/*
 * Checks under Robolectric that a session reaching ON arms an AlarmManager alarm one update
 * interval ahead, that sending that alarm makes a request to a local UpdateServer and arms the
 * next one, and that stopping the session leaves no alarm. An interval of zero arms nothing. Both
 * tests set up the same way: store configs, point the update schedule at the server, call
 * VpnHost.online(), start through VpnConnect and VpnHost, then wait for ON before reading alarms.
 */
package com.elrevel.knopka.data

import android.app.AlarmManager
import android.os.SystemClock
import java.time.Duration
import com.elrevel.knopka.ComposedScreen
import com.elrevel.knopka.VpnHost
import com.elrevel.knopka.ui.state.ConnectionState
import com.elrevel.knopka.vpn.VpnConnect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import updateserver.UpdateServer

@RunWith(RobolectricTestRunner::class)
class ConfigAutoUpdateTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy because TemporaryFolder's root exists only once the rule has run, after the class is
     * built. Port 0 lets the system pick a free port, which url() reads back.
     */
    private val server by lazy { UpdateServer(folder.root.toPath(), 0) }
    /**
     * A getter, so each read takes the shadow of the application's current AlarmManager and its
     * list of pending alarms.
     */
    private val alarms get() = shadowOf(VpnHost.app.getSystemService(AlarmManager::class.java))

    @After fun stop() {
        VpnHost.destroyServices()
        server.stop()
    }

    @Test fun aRunningSessionArmsTheAlarmWhichFetchesAndRearmsUntilStopped() {
        VpnHost.storeConfigs()
        VpnHost.store.saveUpdateSchedule(server.url("/update-tv"), 20)
        VpnHost.online()
        VpnConnect.start(VpnHost.app)
        val service = VpnHost.startService()
        VpnHost.awaitState(ConnectionState.ON)
        // single() fails unless exactly one alarm is pending.
        val alarm = alarms.scheduledAlarms.single()
        // An interval of 20 minutes is 20 × 60,000 = 1,200,000 ms after the elapsed-realtime clock
        // as read here.
        assertEquals(SystemClock.elapsedRealtime() + 20 * 60_000L, alarm.triggerAtMs)

        ShadowSystemClock.advanceBy(Duration.ofMinutes(20))
        // Moves the clock to the due time, then sends the alarm's PendingIntent directly.
        alarm.operation!!.send()
        // The fetch is asynchronous, so this waits until the server has logged a request.
        ComposedScreen.waitUntil { server.log.isNotEmpty() }
        // Still exactly one alarm, due another 1,200,000 ms after the advanced clock, so the fired
        // alarm was replaced rather than added to.
        assertEquals(SystemClock.elapsedRealtime() + 20 * 60_000L, alarms.scheduledAlarms.single().triggerAtMs)

        VpnConnect.stop(VpnHost.app)
        VpnHost.deliver(service)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun anIntervalOfZeroArmsNoAlarm() {
        VpnHost.storeConfigs()
        VpnHost.store.saveUpdateSchedule(server.url("/update-tv"), 0)
        VpnHost.online()
        VpnConnect.start(VpnHost.app)
        VpnHost.startService()
        VpnHost.awaitState(ConnectionState.ON)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
