package com.bribevik.app

import com.bribevik.app.atak.H264ParameterSets
import com.bribevik.app.gopro.GoProVideoCapturer
import com.bribevik.app.gopro.NalSource
import com.bribevik.app.gopro.QueueNalSource
import com.bribevik.app.gopro.RtmpNalSource
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.oney.WebRTCModule.AbstractVideoCaptureController
import com.oney.WebRTCModule.WebRTCModule
import org.webrtc.VideoCapturer

/**
 * Takes a GoPro's RTMP publish and turns it into a local WebRTC video track. The same H.264 NALs
 * also feed the ATAK RTSP server while AtakRtspModule has a viewer.
 */
class GoProMediaModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private var rtmpSource: RtmpNalSource? = null
    private var decoderQueue: QueueNalSource? = null
    @Volatile private var atakFeed: QueueNalSource? = null

    /** A GoPro sends its SPS and PPS once per publish, so the latest are kept for late viewers. */
    private val parameterSets = H264ParameterSets()

    /** The fps that start was given, for the ATAK feed's pacing. */
    @Volatile var fps = 30
        private set

    override fun getName(): String = "GoProMedia"

    @ReactMethod
    fun start(port: Int, width: Int, height: Int, fps: Int, promise: Promise) {
        if (rtmpSource != null) {
            promise.reject("ALREADY_RUNNING", "GoPro ingest is already running; stop it first")
            return
        }
        val webrtcModule = try {
            reactApplicationContext.getNativeModule(WebRTCModule::class.java)
        } catch (e: Exception) {
            null
        }
        if (webrtcModule == null) {
            promise.reject("NO_WEBRTC", "WebRTCModule is not available")
            return
        }
        try {
            val source = RtmpNalSource(port)
            source.setOnFirstFrame { emit("GoProFirstFrame") }
            source.setOnDisconnect { emit("GoProDisconnected") }
            val queue = QueueNalSource()
            rtmpSource = source
            decoderQueue = queue
            this.fps = fps
            Thread({ fanOut(source, queue) }, "GoProNalReader").start()

            val controller = object : AbstractVideoCaptureController(width, height, fps) {
                override fun createVideoCapturer(): VideoCapturer = GoProVideoCapturer(queue, width, height, fps)
            }
            val track = webrtcModule.createVideoTrack(controller)
                ?: throw IllegalStateException("WebRTC could not create the video track")
            webrtcModule.createStream(arrayOf(track)) { streamId, _ ->
                promise.resolve(Arguments.createMap().apply {
                    putString("streamId", streamId)
                    putString("trackId", track.id())
                })
            }
        } catch (e: Exception) {
            closeSources()
            promise.reject("START_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        closeSources()
        promise.resolve("stopped")
    }

    /** React Native tears the module down (a reload, say): the RTMP server goes with it. */
    override fun invalidate() = closeSources()

    /** Ends the RTMP server and the queues; the capturer's decode loop then ends by itself. */
    private fun closeSources() {
        rtmpSource?.close()
        rtmpSource = null
        decoderQueue?.close()
        decoderQueue = null
        closeAtakFeed()
    }

    /** Every NAL of the publish goes to the decoder and, while one is open, to the ATAK feed. */
    private fun fanOut(source: RtmpNalSource, queue: QueueNalSource) {
        while (true) {
            val nal = source.readNal() ?: break
            // Under the lock that openAtakFeed takes, so that a feed opened between the SPS and
            // the PPS still gets both.
            synchronized(parameterSets) {
                parameterSets.offer(nal)
                queue.push(nal)
                atakFeed?.push(nal)
            }
        }
        queue.end()
    }

    /**
     * A new feed for the RTSP server, first given the SPS and PPS seen so far; one not seen yet
     * (null, which push passes over) comes with the stream.
     */
    fun openAtakFeed(): NalSource = synchronized(parameterSets) {
        val feed = QueueNalSource()
        feed.push(parameterSets.sps())
        feed.push(parameterSets.pps())
        atakFeed?.close()
        atakFeed = feed
        feed
    }

    fun closeAtakFeed() {
        atakFeed?.close()
        atakFeed = null
    }

    private fun emit(event: String) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, null)
    }
}
