/*
 * Exposes methods to React Native under the name MeshHotspot that start and stop an Android
 * local-only Wi-Fi hotspot and report network addresses. startHotspot stores the reservation the
 * system hands back. stopHotspot, invalidate and the callback's onStopped and onFailed clear it,
 * and isHotspotActive reports whether it is set, so the module holds at most one hotspot at a
 * time. On start, the SSID, passphrase and a gateway address guessed by hotspotGatewayIp go back
 * to JavaScript as a map. getWifiGateway and getActiveInterfaceIps read the device's current
 * network instead, and on errors resolve null or an array rather than rejecting.
 */
package com.bribevik.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class MeshHotspotModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    // MARK: - State

    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null

    // MARK: - Name

    override fun getName(): String = "MeshHotspot"

    // MARK: - Helper Functions

    /**
     * Looks for a hotspot interface (prefix "ap"/"swlan" or "wlan1"), then for the conventional
     * subnet "192.168.43.", with an IPv4 address and returns a dotted-decimal string, or null.
     */
    private fun hotspotGatewayIp(): String? {
        // Collects (interface name, IPv4 address) pairs from every interface that is up and not
        // loopback, in enumeration order, so each priority search below picks the first match in
        // that order.
        val results = mutableListOf<Pair<String, String>>()
        try {
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val ni = interfaces.nextElement()
                if (!ni.isUp || ni.isLoopback) continue
                val addrs = ni.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr is java.net.Inet4Address && !addr.isLoopbackAddress) {
                        results.add(ni.name to (addr.hostAddress ?: ""))
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure while enumerating throws away partial results and reports no gateway.
            return null
        }

        // Priority 1: hotspot interface names
        val byName = results.firstOrNull { (n, _) ->
            n.startsWith("ap") || n.startsWith("swlan") || n == "wlan1"
        }
        if (byName != null) return byName.second

        // Priority 2: conventional subnet prefixes
        val byPrefix = results.firstOrNull { (_, ip) ->
            ip.startsWith("192.168.43.")
        }
        // Null when neither rule matches, including when no interface has an IPv4 address at all.
        return byPrefix?.second
    }

    // MARK: - Bridge Methods

    @ReactMethod
    fun getWifiGateway(promise: Promise) {
        // Reads the gateway from the Wi-Fi DHCP info; a missing WifiManager, missing DHCP info or
        // a gateway of 0 all resolve null.
        try {
            val wm = reactContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val dhcp = wm?.dhcpInfo
            val gatewayInt = dhcp?.gateway ?: 0
            if (gatewayInt == 0) {
                promise.resolve(null)
                return
            }
            // Convert little-endian 32-bit to dotted-decimal
            val ip = String.format(
                "%d.%d.%d.%d",
                gatewayInt and 0xFF,
                (gatewayInt shr 8) and 0xFF,
                (gatewayInt shr 16) and 0xFF,
                (gatewayInt shr 24) and 0xFF
            )
            promise.resolve(ip)
        } catch (e: Exception) {
            // Defensive: if anything fails, resolve null (never reject)
            promise.resolve(null)
        }
    }

    // MARK: - HOST: Start Hotspot

    @ReactMethod
    fun startHotspot(promise: Promise) {
        // The LocalOnlyHotspot API exists only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            promise.reject("UNSUPPORTED", "LocalOnlyHotspot requires Android 8.0 or newer")
            return
        }
        // A second start is rejected rather than replacing the reservation already held.
        if (reservation != null) {
            promise.reject("ALREADY_RUNNING", "A hotspot is already running; stop it first")
            return
        }
        val wm = reactContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wm == null) {
            promise.reject("NO_WIFI_SERVICE", "WifiManager unavailable")
            return
        }

        // The first of onStarted or onFailed to run settles the promise; later callbacks only
        // update the reservation field.
        var settled = false  // guard against double-resolve

        try {
            // Callbacks are delivered on the main looper; the start call itself can throw, which
            // the catch blocks below turn into rejections.
            wm.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(res: WifiManager.LocalOnlyHotspotReservation) {
                    // Stored before the settled check, so a reservation that arrives after
                    // settlement is still tracked and can be closed by stopHotspot or invalidate.
                    reservation = res
                    if (settled) return
                    settled = true

                    // Extract credentials: API 30+ uses SoftApConfiguration, pre-30 uses deprecated WifiConfiguration
                    var ssid: String?
                    var password: String?

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val softConfig = res.softApConfiguration
                        ssid = softConfig.ssid
                        password = softConfig.passphrase
                    } else {
                        @Suppress("DEPRECATION")
                        val wifiConfig = res.wifiConfiguration
                        // The older configuration may wrap values in double quotes; trim strips
                        // them only at the ends, so "\"Mesh\"" becomes Mesh.
                        ssid = wifiConfig?.SSID?.trim('"')
                        password = wifiConfig?.preSharedKey?.trim('"')
                    }

                    // Treat null/empty credentials as failure
                    if (ssid.isNullOrEmpty() || password.isNullOrEmpty()) {
                        // Closing and clearing keeps a hotspot whose credentials can't be shared
                        // from staying up and making the next start fail with ALREADY_RUNNING.
                        res.close()
                        reservation = null
                        promise.reject("NO_CREDENTIALS", "Hotspot started but Android did not report an SSID/passphrase")
                        return
                    }

                    val map = Arguments.createMap()
                    map.putString("ssid", ssid)
                    map.putString("password", password)
                    // gatewayIp is null when hotspotGatewayIp finds no matching interface.
                    map.putString("gatewayIp", hotspotGatewayIp())
                    promise.resolve(map)
                }

                // Never settles the promise; it only marks the module as having no hotspot.
                override fun onStopped() {
                    // Called when hotspot is stopped (by us or by OS)
                    reservation = null
                }

                override fun onFailed(reason: Int) {
                    // Cleared even when the promise was already settled, so isHotspotActive stops
                    // reporting true.
                    reservation = null
                    if (settled) return
                    settled = true

                    // Unknown codes keep their number in the message, so a code of 7 yields
                    // "reason 7".
                    val reasonName = when (reason) {
                        ERROR_NO_CHANNEL -> "no usable channel (another AP or tethering may be active)"
                        ERROR_GENERIC -> "generic failure"
                        ERROR_INCOMPATIBLE_MODE -> "incompatible mode (Wi-Fi sharing already in use)"
                        ERROR_TETHERING_DISALLOWED -> "tethering disallowed by policy"
                        else -> "reason $reason"
                    }
                    promise.reject("HOTSPOT_FAILED", "Could not start hotspot: $reasonName")
                }
            }, Handler(Looper.getMainLooper()))
        } catch (e: SecurityException) {
            // A SecurityException is reported under its own code so JavaScript can ask for the
            // permission.
            promise.reject("PERMISSION", "Location permission is required to start a hotspot", e)
        } catch (e: Exception) {
            promise.reject("HOTSPOT_ERROR", e.message, e)
        }
    }

    // MARK: - HOST: Stop Hotspot

    @ReactMethod
    fun stopHotspot(promise: Promise) {
        // The field is cleared before closing, so the module reports inactive even if close
        // throws; resolves false when nothing was running.
        val res = reservation
        reservation = null

        if (res == null) {
            promise.resolve(false)
            return
        }

        try {
            res.close()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("HOTSPOT_STOP_ERROR", e.message, e)
        }
    }

    /** React Native tears the module down (a reload, say): the hotspot it started goes with it. */
    override fun invalidate() {
        // Closes the reservation so the hotspot does not outlive the module.
        reservation?.close()
        reservation = null
    }

    @ReactMethod
    fun isHotspotActive(promise: Promise) {
        // Reflects only this module's reservation field, which onStopped clears when the system
        // stops the hotspot.
        promise.resolve(reservation != null)
    }

    @ReactMethod
    fun getActiveInterfaceIps(promise: Promise) {
        val array = Arguments.createArray()
        try {
            val cm = reactContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // With no ConnectivityManager, no active network or no link properties, the array
            // stays empty.
            val linkProperties = cm?.activeNetwork?.let { cm.getLinkProperties(it) }
            linkProperties?.linkAddresses?.forEach { linkAddr ->
                val addr = linkAddr.address
                if (addr is java.net.Inet4Address && !addr.isLoopbackAddress) {
                    addr.hostAddress?.let { array.pushString(it) }
                }
            }
        } catch (e: Exception) {
            // Defensive: return empty array on error
        }
        // After an exception the array holds whatever was pushed before it.
        promise.resolve(array)
    }

}
