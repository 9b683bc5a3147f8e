// Stand-in for Android's VPN interface, which is the host's: Robolectric has no VpnService.Builder.establish().
// This shadow (registered for every Robolectric run in robolectric.properties) hands back a real
// ParcelFileDescriptor and keeps what the builder was given, so a run can read it. Android's numeric address
// parser is not in the JVM, so the String forms of addAddress, addRoute and addDnsServer go through their
// InetAddress forms, and the allowed and disallowed apps are looked up in Robolectric's package manager. The rest
// of the builder is Android's own code.
package com.elrevel.knopka.stubs

import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers.getField

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    data class Tun(
        val session: String?,
        val mtu: Int,
        val addresses: List<String>,
        val routes: List<String>,
        val dnsServers: List<String>,
        val allowedApps: List<String>,
        val disallowedApps: List<String>,
        val metered: Boolean,
        val fd: ParcelFileDescriptor,
    )

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    protected fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    /**
     * Android's establish returns null when the app has not been prepared for VPN and can throw on
     * a rejected setup. This stub always succeeds, and its descriptor is an empty temporary file
     * rather than a TUN device.
     */
    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val config = getField<Any>(builder, "mConfig")
        val tun = Tun(
            session = getField(config, "session"),
            mtu = getField(config, "mtu"),
            addresses = getField<List<Any>>(builder, "mAddresses").map { it.toString() },
            routes = getField<List<RouteInfo>>(builder, "mRoutes").map { it.destination.toString() },
            dnsServers = getField<List<String>?>(config, "dnsServers").orEmpty(),
            allowedApps = getField<List<String>?>(config, "allowedApplications").orEmpty(),
            disallowedApps = getField<List<String>?>(config, "disallowedApplications").orEmpty(),
            metered = getField(config, "isMetered"),
            fd = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE),
        )
        established += tun
        return tun.fd
    }

    companion object {
        /** Every TUN established in this run, the newest last. */
        val established = CopyOnWriteArrayList<Tun>()
    }
}
