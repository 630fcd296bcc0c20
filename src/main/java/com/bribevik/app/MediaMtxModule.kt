/*
 * Starts and stops a MediaMTX server binary as a child process of the app and reports on it to
 * JavaScript. start writes a fresh YAML config into filesDir, runs the binary with that config's
 * path as its only argument, and sends the merged stdout and stderr to a log file in the same
 * directory. The single process field is the shared state that stop, invalidate and isRunning read
 * and clear. readLog returns the tail of the log that the last start wrote. Calling start again
 * while the process is alive resolves without launching a second one.
 */
package com.bribevik.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

/**
 * Runs MediaMTX as a local child process.
 * Runtime uses libmediamtx.so placed in the native library directory.
 */
class MediaMtxModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Holds the only child handle: null before start and after stop or invalidate, and possibly
     * non-null but dead if the server exited by itself, which is why start and isRunning also
     * check isAlive.
     */
    private var process: Process? = null

    /**
     * Name under which JavaScript reaches this module.
     */
    override fun getName() = "MediaMtx"

    /**
     * The file is only on disk if the installer extracted native libraries, which start checks
     * before trying to run it.
     */
    private fun binPath(): String =
        File(reactContext.applicationInfo.nativeLibraryDir, "libmediamtx.so").absolutePath

    private fun writeConfig(): File {
        // Rewritten on every start, so any edits made to this file on disk are overwritten by the
        // next launch.
        val cfg = File(reactContext.filesDir, "mediamtx.yml")
        cfg.writeText(
            """
            logLevel: info
            api: yes
            apiAddress: 127.0.0.1:9997
            rtmp: yes
            rtmpAddress: :1935
            hls: yes
            hlsAddress: :8888
            hlsAlwaysRemux: yes
            webrtc: yes
            webrtcAddress: :8889
            # The app pulls WHEP over loopback, so advertise 127.0.0.1 as an ICE host candidate.
            # Without an explicit host MediaMTX would rely solely on interface enumeration, which on
            # Android 11+ (untrusted_app domain) can come back sparse; the loopback candidate keeps the
            # on-device tap working regardless of Wi-Fi/LTE/hotspot state. Requires a MediaMTX built
            # with a Go new enough to survive Android's netlink restriction (v1.20.0+).
            webrtcAdditionalHosts: [127.0.0.1]
            paths:
              all_others:
            """.trimIndent()
        )
        return cfg
    }

    @ReactMethod
    fun start(promise: Promise) {
        try {
            // Read into a local once so that the null check and isAlive act on the same object.
            val existing = process
            if (existing != null && existing.isAlive) {
                promise.resolve("already-running")
                return
            }
            val bin = binPath()
            if (!File(bin).exists()) {
                promise.reject("no-binary", "libmediamtx.so not found at $bin (extractNativeLibs true?)")
                return
            }
            val cfg = writeConfig()
            // This path must match the one readLog opens.
            val log = File(reactContext.filesDir, "mediamtx.stdout.log")
            // redirectErrorStream merges stderr into stdout, so both streams land in one file, and
            // redirectOutput(File) truncates it, so the log holds only the current run.
            val pb = ProcessBuilder(bin, cfg.absolutePath)
                .directory(reactContext.filesDir)
                .redirectErrorStream(true)
                .redirectOutput(log)
            // Returns once the process is launched, so "started" does not mean the server is
            // already listening.
            process = pb.start()
            val out = Arguments.createMap().apply {
                putString("status", "started")
                putString("bin", bin)
                putString("log", log.absolutePath)
            }
            promise.resolve(out)
        } catch (e: Exception) {
            promise.reject("start-failed", e.message, e)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            // destroy only signals the process and does not wait, and the promise resolves
            // "stopped" even when nothing was running.
            process?.destroy()
            process = null
            promise.resolve("stopped")
        } catch (e: Exception) {
            promise.reject("stop-failed", e.message, e)
        }
    }

    /** React Native tears the module down (a reload, say): the process it started goes with it. */
    override fun invalidate() {
        process?.destroy()
        process = null
    }

    @ReactMethod
    fun isRunning(promise: Promise) {
        // Local copy so the null check and isAlive see the same object.
        val p = process
        promise.resolve(p != null && p.isAlive)
    }

    @ReactMethod
    fun readLog(promise: Promise) {
        try {
            val log = File(reactContext.filesDir, "mediamtx.stdout.log")
            // A missing log resolves to an empty string rather than rejecting; takeLast keeps the
            // final 4000 characters, so a 10,000-character log returns characters 6000 to 9999.
            promise.resolve(if (log.exists()) log.readText().takeLast(4000) else "")
        } catch (e: Exception) {
            promise.reject("log-failed", e.message, e)
        }
    }
}
