/*
 * Runs GoProMedia and AtakRtsp on one JsHost and checks the whole path over real sockets. An
 * RtmpPublisher acts as the camera and an RtspClient as the viewer. A viewer that joins after the
 * single SPS/PPS publish must still get them, both in the SDP and as the first RTP packets. A
 * second viewer after TEARDOWN must get the stream again, and stop must leave the module not
 * running.
 */
package com.bribevik.app

import com.bribevik.app.atak.RtspClient
import com.bribevik.app.gopro.RtmpPublisher
import com.bribevik.app.gopro.RtmpPublisher.Companion.PPS
import com.bribevik.app.gopro.RtmpPublisher.Companion.SPS
import com.bribevik.app.gopro.RtmpPublisher.Companion.avcConfig
import com.bribevik.app.gopro.RtmpPublisher.Companion.avcNalus
import com.bribevik.app.gopro.RtmpPublisher.Companion.idr
import com.facebook.react.bridge.WritableArray
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AtakRtspModuleTest {
    @Test
    fun lateAtakViewerGetsTheGoProH264OverRtsp() {
        val host = JsHost()
        val rtmpPort = freePort()
        val rtspPort = freePort()
        host.call("GoProMedia", "start", rtmpPort, 640, 360, 30).await()
        assertEquals(mapOf("port" to rtspPort, "path" to "gopro"), host.call("AtakRtsp", "start", rtspPort).map())
        // A second start with the server running gives the same port and path.
        assertEquals(mapOf("port" to rtspPort, "path" to "gopro"), host.call("AtakRtsp", "start", rtspPort).map())
        val url = "rtsp://127.0.0.1:$rtspPort/gopro"
        // The SDP must carry the test SPS and PPS in Base64, separated by a comma, in that order.
        val sprop = "sprop-parameter-sets=${Base64.getEncoder().encodeToString(SPS)},${Base64.getEncoder().encodeToString(PPS)}"

        RtmpPublisher(rtmpPort).use { publisher ->
            publisher.video(avcConfig(SPS, PPS))
            publisher.video(avcNalus(idr(800, 3)))
            // Waiting for the first-frame event makes sure the parameter sets were fanned out
            // before any viewer exists, which is what makes this a late viewer.
            waitFor { "GoProFirstFrame" in host.events }
            RtspClient(rtspPort).use { viewer ->
                assertEquals(200, viewer.request("OPTIONS", url).status)
                val described = viewer.request("DESCRIBE", url)
                assertEquals(200, described.status)
                assertTrue(described.body.contains("profile-level-id=4d401f") && described.body.contains(sprop))
                // The client asks for RTP interleaved on the RTSP TCP connection on channels 0 and
                // 1, so rtp() reads the packets from the same socket.
                val setup = viewer.request("SETUP", "$url/streamid=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1")
                assertEquals(200, setup.status)
                assertEquals(200, viewer.request("PLAY", url, "Session: ${setup.headers["session"]}").status)
                val frame = idr(900, 5)
                publisher.video(avcNalus(frame))
                // Three packets are expected: the SPS and PPS pushed when the feed opened, then
                // the new frame, with each NAL small enough for one packet.
                val packets = generateSequence { viewer.rtp() }.take(3).toList()
                // The payload type is the low 7 bits of the second header byte, and it must be 96
                // on every packet.
                assertTrue(packets.all { it[1].toInt() and 0x7f == 96 })
                // Skipping 12 bytes drops the fixed RTP header, which assumes no CSRCs or
                // extension, and leaves the bare NAL to compare.
                assertEquals(listOf(SPS, PPS, frame).map { it.toList() }, packets.map { it.copyOfRange(12, it.size).toList() })

                val status = host.call("AtakRtsp", "getStatus").map()
                assertEquals(true to rtspPort, status["running"] to status["port"])
                // While the viewer plays, the ready list names the gopro path.
                assertEquals(listOf("gopro"), (status["ready"] as WritableArray).toArrayList())
                assertEquals(200, viewer.request("TEARDOWN", url).status)
            }
            // A fresh connection after TEARDOWN still gets the kept parameter sets in its SDP,
            // even though the publisher sent them only once.
            RtspClient(rtspPort).use { second ->
                val again = second.request("DESCRIBE", url)
                assertEquals(200, again.status)
                assertTrue(again.body.contains(sprop))
                // The SETUP and PLAY replies are not checked here. Only the video that arrives
                // afterwards is.
                second.request("SETUP", "$url/streamid=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1")
                second.request("PLAY", url)
                val next = byteArrayOf(0x41, 7, 7)
                publisher.video(avcNalus(next))
                assertArrayEquals(next, second.rtp().let { it.copyOfRange(12, it.size) })
            }
        }
        assertEquals("stopped", host.call("AtakRtsp", "stop").value)
        // After stop, getStatus reports the server as not running.
        assertEquals(false, host.call("AtakRtsp", "getStatus").map()["running"])
    }
}
