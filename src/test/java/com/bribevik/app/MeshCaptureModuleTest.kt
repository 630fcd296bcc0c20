/*
 * Exercises MeshCaptureModule through JsHost on Robolectric. It covers the screen-capture consent
 * and the service the consent starts, and the foreground service's wake lock. It also covers
 * orientation locking applied on the main looper, and the filtering of bonded Bluetooth devices by
 * name. For captureFrame, a HandCapturer lets the test make the call first and then hand in the
 * frame. The test then decodes the JPEG data URL that comes back and checks its size, rotation and
 * grey levels.
 */
package com.bribevik.app

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.util.Base64
import com.oney.WebRTCModule.AbstractVideoCaptureController
import com.oney.WebRTCModule.WebRTCModule
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowPowerManager
import org.webrtc.CapturerObserver
import org.webrtc.JavaI420Buffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class MeshCaptureModuleTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun requestCapturePermissionStartsTheServiceOnConsent() {
        val host = JsHost()
        val granted = host.call("MeshCaptureModule", "requestCapturePermission")
        val request = shadowOf(host.activity).nextStartedActivityForResult
        // The projection extra marks the consent intent, so it can be found again inside the
        // service's RESULT_DATA.
        val consent = Intent().putExtra("projection", 7)
        host.context.onActivityResult(host.activity, request.requestCode, Activity.RESULT_OK, consent)
        assertEquals("GRANTED", granted.value)
        val service = shadowOf(app).nextStartedService
        assertEquals(ScreenCaptureService::class.java.name, service.component!!.className)
        assertEquals(Activity.RESULT_OK, service.getIntExtra("RESULT_CODE", 0))
        // The consent intent travels to the service whole, as the RESULT_DATA parcelable.
        assertEquals(7, service.getParcelableExtra("RESULT_DATA", Intent::class.java)!!.getIntExtra("projection", 0))

        val cancelled = host.call("MeshCaptureModule", "requestCapturePermission")
        val second = shadowOf(host.activity).nextStartedActivityForResult
        // A cancelled consent with no data rejects the promise and starts no service.
        host.context.onActivityResult(host.activity, second.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals("PERMISSION_DENIED", cancelled.code)
        assertNull(shadowOf(app).nextStartedService)

        // With no current activity, the consent screen cannot be shown, so the call rejects at
        // once.
        host.context.onHostResume(null)
        assertEquals("NO_ACTIVITY", host.call("MeshCaptureModule", "requestCapturePermission").code)
    }

    @Test
    fun foregroundServiceHoldsItsWakeLockUntilStopped() {
        val host = JsHost()
        assertEquals("STARTED", host.call("MeshCaptureModule", "startForegroundServiceOnly").value)
        val intent = shadowOf(app).nextStartedService
        // The service is built from the started intent so the test can read its foreground
        // notification and wake lock.
        val service = Robolectric.buildService(ScreenCaptureService::class.java, intent).create().startCommand(0, 1)
        assertEquals("bribevik_screen_capture", shadowOf(service.get()).lastForegroundNotification.channelId)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)

        assertEquals("STOPPED", host.call("MeshCaptureModule", "stopScreenCapture").value)
        assertEquals(intent.component, shadowOf(app).nextStoppedService.component)
        // The wake lock is still held after stopScreenCapture, and it is released only when the
        // service is destroyed.
        service.destroy()
        assertFalse(lock.isHeld)
    }

    @Test
    fun lockOrientationAppliesOnTheMainLooper() {
        val host = JsHost()
        // The call resolves at once. The orientation is applied only after the main looper idles.
        assertEquals("LOCKED", host.call("MeshCaptureModule", "lockOrientation", true).value)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, host.activity.requestedOrientation)
        assertEquals("UNLOCKED", host.call("MeshCaptureModule", "lockOrientation", false).value)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
    }

    @Test
    fun bondedActionCamerasAreTheGoProInsta360AndOsmoOnes() {
        val host = JsHost()
        // Three names match camera names and are kept; the fourth does not and must be left out.
        val names = mapOf("11:00:00:00:00:01" to "GoPro 5512", "11:00:00:00:00:02" to "INSTA360 X3",
            "11:00:00:00:00:03" to "DJI Osmo Action", "11:00:00:00:00:04" to "Pixel Buds")
        val devices = names.map { (address, name) ->
            ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices.toSet())
        val found = host.call("MeshCaptureModule", "getBondedActionCameras").value as com.facebook.react.bridge.WritableArray
        val byId = found.toArrayList().map { (it as com.facebook.react.bridge.WritableMap).toHashMap() }
            .associate { it["id"] to it["name"] }
        // The result maps each device's address (id) to its name and includes only the three
        // camera entries.
        assertEquals(names - "11:00:00:00:00:04", byId)

        // Without Bluetooth support, the call rejects with NO_ADAPTER.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("NO_ADAPTER", host.call("MeshCaptureModule", "getBondedActionCameras").code)
    }

    /** A capturer that hands the observer whatever the test gives it. */
    private class HandCapturer : VideoCapturer {
        /**
         * Set in initialize, so the test can later push frames straight to WebRTC's observer.
         */
        lateinit var observer: CapturerObserver
        override fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) {
            this.observer = observer
        }
        override fun startCapture(width: Int, height: Int, framerate: Int) {}
        override fun stopCapture() {}
        override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {}
        override fun dispose() {}
        override fun isScreencast() = false
    }

    /**
     * Creates a local 1280x720 track at 30 fps through WebRTCModule with the given capturer and
     * returns its id.
     */
    private fun localTrack(host: JsHost, capturer: HandCapturer): String =
        host.context.getNativeModule(WebRTCModule::class.java)!!.createVideoTrack(
            object : AbstractVideoCaptureController(1280, 720, 30) {
                override fun createVideoCapturer(): VideoCapturer = capturer
            },
        ).id()

    /** 1280x720, grey level 30 on the left half and 220 on the right, no colour. */
    private fun halvesFrame(rotation: Int): VideoFrame {
        val buffer = JavaI420Buffer.allocate(1280, 720)
        val y = buffer.dataY
        // The Y plane is row-major with a stride of 1280, so pixel (row, col) is at row*1280+col.
        for (row in 0 until 720) for (col in 0 until 1280) y.put(row * 1280 + col, (if (col < 640) 30 else 220).toByte())
        // Setting U and V to 128 gives zero chroma, so the decoded colour is grey.
        for (plane in listOf(buffer.dataU, buffer.dataV)) for (i in 0 until plane.capacity()) plane.put(i, 128.toByte())
        return VideoFrame(buffer, rotation, 0)
    }

    private fun jpeg(reply: Reply): Bitmap {
        val url = reply.value as String
        assertTrue(url.startsWith("data:image/jpeg;base64,"))
        val bytes = Base64.decode(url.removePrefix("data:image/jpeg;base64,"), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Because the frame has no colour, the red channel alone gives the grey level.
     */
    private fun grey(bitmap: Bitmap, x: Int, y: Int) = Color.red(bitmap.getPixel(x, y))

    @Test
    fun captureFrameEncodesOneScaledUprightFrame() {
        val host = JsHost()
        val capturer = HandCapturer()
        val trackId = localTrack(host, capturer)

        // With 320, the 1280x720 frame is expected back at 320x180, a quarter of its size that
        // keeps 16:9.
        val plain = host.call("MeshCaptureModule", "captureFrame", trackId, 320, 80)
        capturer.observer.onFrameCaptured(halvesFrame(0))
        val picture = jpeg(plain)
        assertEquals(320 to 180, picture.width to picture.height)
        // x=40 lies in the dark left half and x=280 in the bright right half. The wide thresholds
        // leave room for JPEG error around 30 and 220.
        assertTrue(grey(picture, 40, 90) < 60 && grey(picture, 280, 90) > 190)

        val turned = host.call("MeshCaptureModule", "captureFrame", trackId, 320, 80)
        // A rotation of 90 must produce an upright 180x320 picture, with the halves now on top
        // (y=40, dark) and bottom (y=280, bright).
        capturer.observer.onFrameCaptured(halvesFrame(90))
        val rotated = jpeg(turned)
        assertEquals(180 to 320, rotated.width to rotated.height)
        assertTrue(grey(rotated, 90, 40) < 60 && grey(rotated, 90, 280) > 190)
    }

    @Test
    fun captureFrameRejectsWithoutWebRtcTrackOrFrame() {
        // Without WebRTC the call rejects as NO_WEBRTC, and with WebRTC but an unknown id it
        // rejects as NO_TRACK.
        assertEquals("NO_WEBRTC", JsHost(withWebRtc = false).call("MeshCaptureModule", "captureFrame", "t", 320, 80).code)
        val host = JsHost()
        assertEquals("NO_TRACK", host.call("MeshCaptureModule", "captureFrame", "unknown", 320, 80).code)
        val silent = host.call("MeshCaptureModule", "captureFrame", localTrack(host, HandCapturer()), 320, 80)
        // No frame ever arrives. At 2900 ms the promise is still open, and by 3100 ms it has
        // rejected with NO_FRAME.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(silent.code)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("NO_FRAME", silent.code)
    }
}
