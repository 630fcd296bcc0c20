/*
 * Connects JavaScript to screen-capture consent, a foreground screen-capture service, single-frame
 * snapshots from WebRTC tracks, orientation locking and a paired-Bluetooth lookup.
 * requestCapturePermission launches the system consent activity and parks its promise in
 * capturePromise. The activity-result listener registered in init then starts ScreenCaptureService
 * with the result and settles that promise. captureFrame attaches a temporary sink to a local
 * video track, turns the first frame into a JPEG data URL through frameToJpegDataUrl, and races it
 * against a 3-second timeout. stopScreenCapture ends the service.
 */
package com.bribevik.app

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.oney.WebRTCModule.WebRTCModule
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import org.webrtc.YuvHelper

class MeshCaptureModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Ties onActivityResult back to the startActivityForResult call in requestCapturePermission;
     * the listener ignores results that carry any other code.
     */
    private val CAPTURE_REQUEST_CODE = 9988
    /**
     * Set by requestCapturePermission, then settled and cleared by the activity-result listener.
     */
    private var capturePromise: Promise? = null

    private val activityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == CAPTURE_REQUEST_CODE) {
                // MediaProjectionManager needs both the result code and the data Intent to create
                // a projection, so both are forwarded unchanged to the service as extras.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Start the ForegroundService and pass the result data
                    val serviceIntent = Intent(reactApplicationContext, ScreenCaptureService::class.java).apply {
                        putExtra("RESULT_CODE", resultCode)
                        putExtra("RESULT_DATA", data)
                    }
                    
                    // On API 26 and later a background start must go through
                    // startForegroundService, and the platform then expects the service to call
                    // startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        reactApplicationContext.startForegroundService(serviceIntent)
                    } else {
                        reactApplicationContext.startService(serviceIntent)
                    }
                    
                    // Resolves once the service start is requested, not once a projection exists.
                    capturePromise?.resolve("GRANTED")
                } else {
                    capturePromise?.reject("PERMISSION_DENIED", "Screen capture permission was denied by user")
                }
                // Cleared so that a later result with this code finds no promise to settle.
                capturePromise = null
            }
        }
    }

    init {
        // Registered at construction so the listener is in place before any consent dialog can
        // return.
        reactContext.addActivityEventListener(activityEventListener)
    }

    override fun getName(): String {
        return "MeshCaptureModule"
    }

    @ReactMethod
    fun requestCapturePermission(promise: Promise) {
        // When ScreenCaptureService already holds a projection, no new consent dialog is shown.
        if (ScreenCaptureService.mediaProjection != null) {
            promise.resolve("ALREADY_ACTIVE")
            return
        }

        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Activity does not exist")
            return
        }

        // Stored before the dialog opens because the answer arrives asynchronously through the
        // listener.
        capturePromise = promise

        val mediaProjectionManager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        
        // On API 34 and later the config asks for consent to capture the whole default display.
        val captureIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // SDK 34+ Targeted Display Config
            val config = MediaProjectionConfig.createConfigForDefaultDisplay()
            mediaProjectionManager.createScreenCaptureIntent(config)
        } else {
            mediaProjectionManager.createScreenCaptureIntent()
        }

        activity.startActivityForResult(captureIntent, CAPTURE_REQUEST_CODE)
    }

    @ReactMethod
    fun startForegroundServiceOnly(promise: Promise) {
        try {
            val serviceIntent = Intent(reactApplicationContext, ScreenCaptureService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactApplicationContext.startForegroundService(serviceIntent)
            } else {
                reactApplicationContext.startService(serviceIntent)
            }
            promise.resolve("STARTED")
        } catch (e: Exception) {
            promise.reject("START_ERROR", e.message ?: "Failed to start ScreenCaptureService")
        }
    }

    /**
     * Grab ONE decoded frame from a live local video track.
     *
     * Attaches a throwaway VideoSink to the existing track instead of starting a
     * second capture. The track must already be streaming.
     */
    @ReactMethod
    fun captureFrame(trackId: String, maxWidth: Int, quality: Int, promise: Promise) {
        // A thrown exception and a null result both end in NO_WEBRTC.
        val webrtcModule = try {
            reactApplicationContext.getNativeModule(WebRTCModule::class.java)
        } catch (e: Exception) {
            null
        }
        if (webrtcModule == null) {
            promise.reject("NO_WEBRTC", "WebRTCModule is not available")
            return
        }
        // A peer connection id of -1 looks up a local track.
        val track = try {
            webrtcModule.getTrack(-1, trackId)
        } catch (e: Exception) {
            null
        }
        // The type check also rejects a null lookup and any non-video track.
        if (track !is VideoTrack) {
            promise.reject("NO_TRACK", "No local video track for id $trackId")
            return
        }

        // Frames arrive on a WebRTC thread and the timeout runs on the main thread; whichever wins
        // compareAndSet settles the promise, and the loser does nothing.
        val settled = AtomicBoolean(false)
        val mainHandler = Handler(Looper.getMainLooper())
        // Hoisted so both detach() and the VideoSink lambda can see it.
        var sink: VideoSink? = null

        // Detach the sink at most once, on the main thread.
        fun detach() {
            // Nulling sink makes a second call return early, so removeSink is posted at most once.
            val s = sink ?: return
            sink = null
            mainHandler.post {
                try {
                    track.removeSink(s)
                } catch (e: Exception) {
                    // already detached / released elsewhere — ignore
                }
            }
        }

        val frameSink = VideoSink { frame ->
            // Frames keep flowing; only the first one matters here.
            if (!settled.compareAndSet(false, true)) return@VideoSink
            try {
                // Encoding runs synchronously inside the callback because the frame is not
                // retained and is only valid while the callback runs.
                val dataUrl = frameToJpegDataUrl(frame, maxWidth, quality)
                detach()
                promise.resolve(dataUrl)
            } catch (e: Exception) {
                detach()
                promise.reject("ENCODE_FAILED", e.message ?: "could not encode frame")
            }
        }
        // Assigned after the lambda exists so that detach, called from inside it, sees the sink.
        sink = frameSink

        try {
            // If attaching throws, the method returns before the timeout is posted, so nothing
            // else settles the promise later.
            track.addSink(frameSink)
        } catch (e: Exception) {
            promise.reject("SINK_FAILED", e.message ?: "could not attach to track")
            return
        }

        // addSink alone cannot report a track that never delivers, so give up after 3s.
        mainHandler.postDelayed(
            {
                if (settled.compareAndSet(false, true)) {
                    detach()
                    promise.reject("NO_FRAME", "track $trackId produced no frame within 3s")
                }
            },
            3000
        )
    }

    /**
     * Decoded VideoFrame -> downscaled, upright JPEG data URL.
     */
    private fun frameToJpegDataUrl(frame: VideoFrame, maxWidth: Int, quality: Int): String {
        // Downscales to at most maxWidth while keeping the aspect ratio, then rounds both sides
        // down to even. For example, a 1920x1080 source with maxWidth 641 gives scale 0.3339, a
        // width of 641 reduced to 640, and a height of 360.56 truncated to 360. A maxWidth of 1 or
        // less yields a side of 0 or less and throws.
        val buffer = frame.buffer
        val srcWidth = buffer.width
        val srcHeight = buffer.height
        val scale = if (srcWidth > maxWidth) maxWidth.toDouble() / srcWidth else 1.0
        // Chroma interleaving needs even dimensions; round down to even.
        val outWidth = (srcWidth * scale).toInt().let { if (it % 2 != 0) it - 1 else it }
        val outHeight = (srcHeight * scale).toInt().let { if (it % 2 != 0) it - 1 else it }
        if (outWidth <= 0 || outHeight <= 0) {
            throw IllegalStateException("bad frame size ${srcWidth}x${srcHeight}")
        }
        // Crops nothing and scales the full frame; the returned buffer is separate from the frame
        // and must be released.
        val scaled = buffer.cropAndScale(0, 0, srcWidth, srcHeight, outWidth, outHeight)
        val i420 = scaled.toI420()
        if (i420 == null) {
            scaled.release()
            throw IllegalStateException("frame buffer could not be converted to I420")
        }
        try {
            // The Y plane is w*h bytes, plus half-resolution chroma with two bytes per sample, so
            // 640x360 gives 230400 + 320*180*2 = 345600 bytes.
            val nv21 = ByteBuffer.allocateDirect(
                outWidth * outHeight + ((outWidth + 1) / 2) * ((outHeight + 1) / 2) * 2,
            )
            // V is passed in the U slot so the interleaved chroma comes out VU (NV21),
            // the layout YuvImage accepts.
            YuvHelper.I420ToNV12(
                i420.dataY, i420.strideY,
                i420.dataV, i420.strideV,
                i420.dataU, i420.strideU,
                nv21, outWidth, outHeight,
            )
            // YuvImage takes a byte array, so the direct buffer is copied out after rewinding to
            // position 0.
            val nv21Bytes = ByteArray(nv21.capacity())
            nv21.rewind()
            nv21.get(nv21Bytes)
            val jpegStream = ByteArrayOutputStream()
            // Null strides tell YuvImage that rows are tightly packed at outWidth.
            YuvImage(nv21Bytes, ImageFormat.NV21, outWidth, outHeight, null)
                .compressToJpeg(Rect(0, 0, outWidth, outHeight), quality.coerceIn(1, 100), jpegStream)
            var jpegBytes = jpegStream.toByteArray()

            // Bake frame.rotation into pixels: a second decode + rotated re-encode.
            // If the decode fails the unrotated JPEG is returned.
            val rotation = ((frame.rotation % 360) + 360) % 360
            if (rotation != 0) {
                val decoded = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
                if (decoded != null) {
                    val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
                    // createBitmap can return the source bitmap itself, which is why the recycle
                    // below compares identities before recycling twice.
                    val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                    val rotatedStream = ByteArrayOutputStream()
                    rotated.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), rotatedStream)
                    jpegBytes = rotatedStream.toByteArray()
                    if (rotated !== decoded) rotated.recycle()
                    decoded.recycle()
                }
            }
            // For 90 and 270 the logged output size swaps width and height to match the rotated
            // image.
            Log.d("MeshCapture", "frame ${srcWidth}x${srcHeight} rot=$rotation -> jpeg ${if (rotation == 90 || rotation == 270) outHeight else outWidth}x${if (rotation == 90 || rotation == 270) outWidth else outHeight} (${jpegBytes.size} bytes)")
            // NO_WRAP keeps the base64 free of line breaks inside the data URL.
            return "data:image/jpeg;base64," + Base64.encodeToString(jpegBytes, Base64.NO_WRAP)
        } finally {
            // Runs on success and on any throw after conversion, releasing both buffers, which are
            // held separately.
            i420.release()
            scaled.release()
        }
    }

    /**
     * Lock the app to its current orientation, or hand orientation control back
     * to the system when unlocked.
     */
    @ReactMethod
    fun lockOrientation(locked: Boolean, promise: Promise) {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Activity does not exist")
            return
        }
        try {
            // The orientation change is posted to the main thread, so the promise resolves once
            // the change is queued, before it is applied.
            Handler(Looper.getMainLooper()).post {
                activity.requestedOrientation = if (locked) {
                    // SCREEN_ORIENTATION_LOCKED keeps whatever rotation the screen has now.
                    ActivityInfo.SCREEN_ORIENTATION_LOCKED
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
            promise.resolve(if (locked) "LOCKED" else "UNLOCKED")
        } catch (e: Exception) {
            promise.reject("LOCK_FAILED", e.message ?: "could not change orientation")
        }
    }

    /**
     * Bonded (paired) action cameras — GoPro / Insta360 / Osmo devices are picked out by
     * a substring match on their name. Only reads what the OS already has paired;
     * requires BLUETOOTH_CONNECT at runtime on API 31+.
     */
    @ReactMethod
    fun getBondedActionCameras(promise: Promise) {
        try {
            // The safe cast yields null if the service is absent, which leads to NO_ADAPTER.
            val btManager = reactApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = btManager?.adapter
            if (adapter == null) {
                promise.reject("NO_ADAPTER", "Bluetooth adapter unavailable")
                return
            }
            val out = Arguments.createArray()
            // Without BLUETOOTH_CONNECT on API 31 and later, reading bondedDevices throws
            // SecurityException.
            val bonded = try {
                adapter.bondedDevices
            } catch (e: SecurityException) {
                promise.reject("NO_PERMISSION", "BLUETOOTH_CONNECT not granted")
                return
            }
            bonded?.forEach { device ->
                val name = try { device.name } catch (e: SecurityException) { null } ?: return@forEach
                val lower = name.lowercase()
                // The match is case-insensitive because it runs against the lowercased name, so a
                // name like "GoPro 12" matches.
                if (lower.contains("gopro") || lower.contains("insta360") || lower.contains("osmo")) {
                    out.pushMap(Arguments.createMap().apply {
                        // The id is the device's Bluetooth hardware address.
                        putString("id", device.address)
                        putString("name", name)
                    })
                }
            }
            promise.resolve(out)
        } catch (e: Exception) {
            promise.reject("BONDED_FAILED", e.message ?: "could not read bonded devices")
        }
    }

    @ReactMethod
    fun stopScreenCapture(promise: Promise) {
        try {
            val serviceIntent = Intent(reactApplicationContext, ScreenCaptureService::class.java)
            // The boolean from stopService is ignored, so "STOPPED" resolves whether or not the
            // service was running.
            reactApplicationContext.stopService(serviceIntent)
            promise.resolve("STOPPED")
        } catch (e: Exception) {
            promise.reject("STOP_ERROR", e.message ?: "Failed to stop screen capture service")
        }
    }
}
