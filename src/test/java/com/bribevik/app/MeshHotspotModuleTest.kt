/*
 * Checks the MeshHotspot native module by calling its methods by name through a JsHost, with
 * Robolectric's shadowed Android services. Each test builds its own host and sets any system state
 * on a shadow before the call that reads it. The cases are the gateway read from DHCP info,
 * starting and stopping the hotspot, and the addresses reported for the active network.
 */
package com.bribevik.app

import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.wifi.WifiManager
import com.facebook.react.bridge.WritableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeshHotspotModuleTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun wifiGatewayIsTheDhcpGatewayDotted() {
        val host = JsHost()
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        // 192.168.4.1, low byte first as DhcpInfo holds it.
        wifi.setDhcpInfo(DhcpInfo().apply { gateway = (1 shl 24) or (4 shl 16) or (168 shl 8) or 192 })
        // The gateway int is 0x0104A8C0; read from its lowest byte up, it gives 192.168.4.1.
        assertEquals("192.168.4.1", host.call("MeshHotspot", "getWifiGateway").value)
        wifi.setDhcpInfo(DhcpInfo())
        // A new DhcpInfo has gateway 0, which must give null rather than 0.0.0.0.
        assertNull(host.call("MeshHotspot", "getWifiGateway").value)
    }

    @Test
    fun hotspotStartsOnceAndStops() {
        val host = JsHost()
        val started = host.call("MeshHotspot", "startHotspot").await().map()
        assertEquals(setOf("ssid", "password", "gatewayIp"), started.keys)
        // Eight characters is the shortest passphrase WPA2 accepts.
        assertTrue((started["ssid"] as String).isNotEmpty() && (started["password"] as String).length >= 8)
        assertEquals(true, host.call("MeshHotspot", "isHotspotActive").value)
        // A second start while one runs is rejected with ALREADY_RUNNING.
        assertEquals("ALREADY_RUNNING", host.call("MeshHotspot", "startHotspot").await().code)
        assertEquals(true, host.call("MeshHotspot", "stopHotspot").value)
        // Stopping reports whether anything was running: true the first time, then false.
        assertEquals(false, host.call("MeshHotspot", "stopHotspot").value)
        assertEquals(false, host.call("MeshHotspot", "isHotspotActive").value)
    }

    @Test
    fun activeInterfaceIpsAreTheIpv4OnesBesideLoopback() {
        val host = JsHost()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val link = LinkProperties()
        // Of one IPv6 link-local, one loopback and two other IPv4 addresses, only the last two
        // must come back.
        listOf("192.168.49.1/24", "fe80::1/64", "127.0.0.1/8", "10.0.0.7/8").forEach { link.addLinkAddress(LinkAddress(it)) }
        shadowOf(cm).setLinkProperties(cm.activeNetwork, link)
        val ips = host.call("MeshHotspot", "getActiveInterfaceIps").value as WritableArray
        // They come back in the order added, without prefix lengths.
        assertEquals(listOf("192.168.49.1", "10.0.0.7"), ips.toArrayList())
    }
}
