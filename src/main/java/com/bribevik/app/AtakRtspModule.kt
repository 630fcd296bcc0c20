/*
 * Runs one RTSP server for React Native that serves a single path and takes video for it from
 * GoProMediaModule only while the server reports demand. The demand listener opens the GoPro feed
 * and attaches it on demand, and on idle it closes the feed and detaches it. start builds and
 * binds the server, then registers the path. stop and invalidate share the same teardown, and
 * getStatus reads the same server field.
 */
package com.bribevik.app

import com.bribevik.app.atak.RtspServer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Serves the GoPro's H.264 to ATAK viewers over RTSP. The GoPro feed is opened only while a
 * viewer wants the path.
 */
class AtakRtspModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * The only path this module registers, and the value start returns so JS can build its URL.
     */
    private val PATH = "gopro"
    private var server: RtspServer? = null

    override fun getName(): String = "AtakRtsp"

    private fun goPro(): GoProMediaModule? = reactApplicationContext.getNativeModule(GoProMediaModule::class.java)

    @ReactMethod
    fun start(port: Int, promise: Promise) {
        // A repeated start returns the running server's port and path and ignores the port it was
        // given.
        server?.let {
            promise.resolve(startResult(it))
            return
        }
        val rtsp = RtspServer(port)
        rtsp.setDemandListener(object : RtspServer.DemandListener {
            override fun onDemand(path: String) {
                // When GoProMediaModule is not registered, demand attaches no source.
                val goPro = goPro() ?: return
                rtsp.attachSource(path, goPro.openAtakFeed(), goPro.fps)
            }

            override fun onIdle(path: String) {
                goPro()?.closeAtakFeed()
                rtsp.detachSource(path)
            }
        })
        try {
            rtsp.start()
        } catch (e: Exception) {
            promise.reject("BIND_FAILED", e.message, e)
            return
        }
        // The path is registered and the field set only after a successful bind, so a failed start
        // leaves server null and start can be tried again.
        rtsp.registerPath(PATH)
        server = rtsp
        promise.resolve(startResult(rtsp))
    }

    private fun startResult(rtsp: RtspServer) = Arguments.createMap().apply {
        putInt("port", rtsp.port())
        putString("path", PATH)
    }

    @ReactMethod
    fun stop(promise: Promise) {
        invalidate()
        promise.resolve("stopped")
    }

    /** React Native tears the module down (a reload, say): the RTSP server goes with it. */
    override fun invalidate() {
        server?.stop()
        server = null
    }

    @ReactMethod
    fun getStatus(promise: Promise) {
        val rtsp = server
        promise.resolve(Arguments.createMap().apply {
            putBoolean("running", rtsp != null)
            // A stopped module reports port 0 and empty lists.
            putInt("port", rtsp?.port() ?: 0)
            putArray("paths", Arguments.fromArray(rtsp?.servedPaths() ?: arrayOf<String>()))
            putArray("ready", Arguments.fromArray(rtsp?.videoReadyPaths() ?: arrayOf<String>()))
        })
    }
}
