/*
 * Starts MediaMtx on a JsHost whose native library dir points at the stub binary. It checks the
 * start result, the config file written to filesDir, the listener lines in the log, the repeated
 * start and the stop. A second test points the library dir at a directory without the binary and
 * expects a rejection.
 */
package com.bribevik.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaMtxModuleTest {
    @Test
    fun mediaMtxRunsWithItsConfigUntilStopped() {
        val host = JsHost()
        val started = host.call("MediaMtx", "start").map()
        assertEquals("started", started["status"])
        // The binary path reported is libmediamtx.so in the native library dir that JsHost set.
        assertEquals(File("stubs/mediamtx/libmediamtx.so").absolutePath, started["bin"])
        assertTrue(File(host.context.filesDir, "mediamtx.yml").readText().contains("rtmpAddress: :1935"))
        assertEquals(true, host.call("MediaMtx", "isRunning").value)
        assertEquals("already-running", host.call("MediaMtx", "start").value)
        // The log is polled because the listeners open after start has already resolved.
        waitFor { (host.call("MediaMtx", "readLog").value as String).contains("[WebRTC] listener opened on :8889") }
        val log = host.call("MediaMtx", "readLog").value as String
        assertTrue(log.contains("[API] listener opened on 127.0.0.1:9997") && log.contains("[RTMP] listener opened on :1935"))
        // readLog returns at most the last 4000 characters of the log file named in the start
        // result.
        assertEquals(File(started["log"] as String).readText().takeLast(4000), log)
        assertEquals("stopped", host.call("MediaMtx", "stop").value)
        assertEquals(false, host.call("MediaMtx", "isRunning").value)
    }

    @Test
    fun startWithoutTheBinaryRejects() {
        val host = JsHost()
        // cacheDir holds no binary, so start rejects with no-binary.
        host.context.applicationInfo.nativeLibraryDir = host.context.cacheDir.absolutePath
        assertEquals("no-binary", host.call("MediaMtx", "start").code)
    }
}
