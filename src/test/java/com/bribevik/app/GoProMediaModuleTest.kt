/*
 * Checks GoProMedia.start end to end. The promise must name a WebRTC video track and stream, and a
 * second start is refused while one is running. Each RTMP publish must raise GoProFirstFrame, and
 * closing the publisher must raise GoProDisconnected. The same port must accept a second publish,
 * and stop must drop the live connection and close the listening port. A separate test shows start
 * rejects when WebRTCModule is absent.
 */
package com.bribevik.app

import com.bribevik.app.gopro.RtmpPublisher
import com.bribevik.app.gopro.RtmpPublisher.Companion.PPS
import com.bribevik.app.gopro.RtmpPublisher.Companion.SPS
import com.bribevik.app.gopro.RtmpPublisher.Companion.avcConfig
import com.bribevik.app.gopro.RtmpPublisher.Companion.avcNalus
import com.bribevik.app.gopro.RtmpPublisher.Companion.idr
import com.oney.WebRTCModule.WebRTCModule
import java.net.ConnectException
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.VideoTrack

@RunWith(RobolectricTestRunner::class)
class GoProMediaModuleTest {
    @Test
    fun goProPublishBecomesALocalTrackWithItsEvents() {
        val host = JsHost()
        val port = freePort()
        val started = host.call("GoProMedia", "start", port, 640, 360, 30).await().map()
        // The trackId from the promise must resolve in WebRTCModule to a video track.
        val track = host.context.getNativeModule(WebRTCModule::class.java)!!.getTrack(-1, started["trackId"] as String)
        assertTrue(track is VideoTrack)
        assertTrue((started["streamId"] as String).isNotEmpty())
        // A repeated start is rejected even with the same arguments.
        assertEquals("ALREADY_RUNNING", host.call("GoProMedia", "start", port, 640, 360, 30).code)

        RtmpPublisher(port).use { publisher ->
            publisher.video(avcConfig(SPS, PPS))
            publisher.video(avcNalus(idr(500, 3)))
            waitFor { "GoProFirstFrame" in host.events }
        }
        // Closing the first publisher's connection must be reported to JS.
        waitFor { "GoProDisconnected" in host.events }
        RtmpPublisher(port).use { publisher ->
            publisher.video(avcConfig(SPS, PPS))
            // The second publish sends only its config message, and that alone must raise a second
            // first-frame event.
            waitFor { host.events.count { it == "GoProFirstFrame" } == 2 }
            assertEquals("stopped", host.call("GoProMedia", "stop").value)
            // stop must close the publisher's socket from the server side while it is still
            // connected.
            assertTrue(publisher.closedByServer())
        }
        // Polls until connecting fails, because the port may close shortly after stop resolves.
        waitFor { runCatching { Socket("127.0.0.1", port).close() }.isFailure }
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", port) }
    }

    @Test
    fun startWithoutWebRtcRejects() {
        assertEquals("NO_WEBRTC", JsHost(withWebRtc = false).call("GoProMedia", "start", freePort(), 640, 360, 30).code)
    }
}
