// Stand-in for the phone's Wi-Fi hotspot, on top of Robolectric's ShadowWifiManager (whose
// startLocalOnlyHotspot never answers). It answers as a phone does: onStarted on the given handler
// with a reservation carrying a generated SSID and WPA2 passphrase; closing the reservation stops
// the hotspot. No radio is involved.
package com.bribevik.app.shadows;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowLocalOnlyHotspotWifiManager extends ShadowWifiManager {
    private static final String PASSPHRASE_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final SecureRandom random = new SecureRandom();
    @RealObject private WifiManager wifiManager;
    private boolean hotspotActive;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        if (hotspotActive) {
            target.post(() -> callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE));
            return;
        }
        StringBuilder passphrase = new StringBuilder();
        for (int i = 0; i < 12; i++) passphrase.append(PASSPHRASE_CHARS.charAt(random.nextInt(PASSPHRASE_CHARS.length())));
        SoftApConfiguration config = new SoftApConfiguration.Builder()
                .setSsid("AndroidShare_" + (1000 + random.nextInt(9000)))
                .setPassphrase(passphrase.toString(), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .build();
        hotspotActive = true;
        WifiManager.LocalOnlyHotspotReservation reservation = wifiManager.new LocalOnlyHotspotReservation(config);
        target.post(() -> callback.onStarted(reservation));
    }

    /** What the reservation's close calls. */
    @Implementation
    protected void stopLocalOnlyHotspot() {
        hotspotActive = false;
    }
}
