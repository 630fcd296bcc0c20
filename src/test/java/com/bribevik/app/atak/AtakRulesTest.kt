/*
 * Checks the RTSP server and the H.264 pieces behind it. The server tests start RtspServer on port
 * 0, take the real port from port(), and talk to it through RtspClient or through attached NAL
 * sources. The other tests give RtpH264Packetizer, H264ParameterSets and FrameRepeatPolicy fixed
 * inputs and compare exact bytes, strings and times.
 */
package com.bribevik.app.atak

import com.bribevik.app.gopro.NalSource
import com.bribevik.app.gopro.QueueNalSource
import com.bribevik.app.waitFor
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AtakRulesTest {
    @Test
    fun rtspServerRefusesWhatItCannotServe() {
        val server = RtspServer(0)
        // Kept short because the DESCRIBE on /cam below finds no video and ends in 503.
        server.setDescribeTimeoutMs(100)
        server.start()
        server.registerPath("/cam/")
        try {
            RtspClient(server.port()).use { c ->
                val base = "rtsp://127.0.0.1:${server.port()}"
                // An unregistered path gives 404; /cam, registered with a trailing slash, is
                // served as cam.
                assertEquals(404, c.request("DESCRIBE", "$base/nothing").status)
                val pending = c.request("DESCRIBE", "$base/cam")
                // With no source yet the answer is 503 with Retry-After 1, a header name that
                // RtspClient lowercases.
                assertEquals(503 to "1", pending.status to pending.headers["retry-after"])
                // 461 is Unsupported Transport, the answer to this UDP client_port request.
                assertEquals(461, c.request("SETUP", "$base/cam/streamid=0", "Transport: RTP/AVP;unicast;client_port=5000-5001").status)
                assertEquals(501, c.request("RECORD", "$base/cam").status)
            }
            assertEquals(listOf("cam"), server.servedPaths().toList())
            assertEquals(emptyList<String>(), server.videoReadyPaths().toList())
            // The source's NALs are an SPS (0x67, type 7) and a PPS (0x68, type 8).
            server.attachSource("cam", QueueNalSource().apply { push(byteArrayOf(0x67, 0x42, 0, 0x1e)); push(byteArrayOf(0x68, 1)) }, 30)
            // The request's host h is ignored; Content-Base names this server with a trailing
            // slash.
            val described = RtspClient(server.port()).use { c -> c.request("DESCRIBE", "rtsp://h/cam") }
            assertEquals(200 to "rtsp://127.0.0.1:${server.port()}/cam/", described.status to described.headers["content-base"])
            assertEquals(listOf("cam"), server.videoReadyPaths().toList())
        } finally {
            server.stop()
        }
    }

    /** A source whose read ignores interrupts, as a socket read does. */
    private class UninterruptibleSource(val read: () -> ByteArray?) : NalSource {
        override fun readNal(): ByteArray? = read()
        override fun close() {}
    }

    @Test
    fun aReplacedSourceIsReadByTheNewPumpAlone() {
        val server = RtspServer(0)
        val readers = CopyOnWriteArrayList<Thread>()
        // The first source hands out its last NAL only once the replacement is being read.
        server.attachSource("cam", UninterruptibleSource { while (readers.isEmpty()) Thread.onSpinWait(); byteArrayOf(0x06, 1) }, 30)
        // The replacement records the reading thread on each call and returns non-IDR slices (type
        // 1).
        server.attachSource("cam", UninterruptibleSource { readers.add(Thread.currentThread()); byteArrayOf(0x41, 1) }, 30)
        waitFor { readers.size >= 3 }
        server.stop()
        // If the first pump, once freed, went on to read the new source, a second thread would
        // show up here.
        assertEquals(1, readers.distinct().size)
    }

    /**
     * The RTP sequence number is bytes 2 and 3, big-endian; the marker is the high bit of byte 1.
     */
    private fun seq(packet: ByteArray) = ((packet[2].toInt() and 0xff) shl 8) or (packet[3].toInt() and 0xff)
    private fun marker(packet: ByteArray) = packet[1].toInt() and 0x80 != 0

    @Test
    fun packetizerSendsSmallNalsWholeAndLargeOnesAsFuA() {
        // The second argument is the first sequence number, so later packets wrap from 65535 to 0,
        // 1, 2.
        val packetizer = RtpH264Packetizer(0x1234, 65535, 100)
        val small = byteArrayOf(0x41, 1, 2, 3)
        val single = packetizer.packetize(small, 9000, true).single()
        // Payload type 96, the first dynamic one, sits in the low seven bits of byte 1.
        assertEquals(96, single[1].toInt() and 0x7f)
        assertTrue(marker(single))
        assertEquals(65535, seq(single))
        assertArrayEquals(small, single.copyOfRange(12, single.size))

        val large = ByteArray(250) { if (it == 0) 0x65 else it.toByte() }
        val fragments = packetizer.packetize(large, 9000, true)
        assertEquals(listOf(0, 1, 2), fragments.map { seq(it) })
        assertEquals(listOf(false, false, true), fragments.map { marker(it) })
        // FU header: start bit 0x80 on the first fragment, end bit 0x40 on the last, and NAL type
        // 5 from 0x65 on each.
        assertEquals(listOf(0x80 or 5, 5, 0x40 or 5), fragments.map { it[13].toInt() and 0xff })
        // FU indicator: the NRI bits 0x60 taken from 0x65, with type 28, FU-A.
        assertTrue(fragments.all { it[12].toInt() == (0x60 or 28) })
        // The NAL header byte is not sent; the fragments' data joins to the other 249 bytes.
        assertArrayEquals(large.copyOfRange(1, 250), fragments.map { it.copyOfRange(14, it.size) }.reduce(ByteArray::plus))
        assertFalse(marker(packetizer.packetize(large, 9000, false).last()))
    }

    @Test
    fun parameterSetsEncodeAndFallBack() {
        val sets = H264ParameterSets()
        assertEquals("42001e", sets.profileLevelId())
        assertFalse(sets.buildSdp("gopro", "127.0.0.1").contains("sprop-parameter-sets"))
        // Lengths 1 to 6 hit each remainder mod 3, and so each padding case, twice.
        for (n in 1..6) {
            val bytes = ByteArray(n) { (it * 77 + 200).toByte() }
            assertEquals(Base64.getEncoder().encodeToString(bytes), H264ParameterSets.base64(bytes))
        }
        // A 2-byte SPS is too short for profile-level-id, which keeps 42001e, but it still goes
        // into sprop.
        sets.offer(byteArrayOf(0x67, 0x64))
        sets.offer(byteArrayOf(0x68, 0x01))
        assertEquals("42001e", sets.profileLevelId())
        assertEquals("Z2Q=,aAE=", sets.spropParameterSets())
        sets.offer(byteArrayOf(0x67, 0x64, 0x00, 0x28))
        // profile-level-id is the three bytes after the SPS header, in hex: 64 00 28.
        assertEquals("640028", sets.profileLevelId())
    }

    @Test
    fun frameRepeatPolicyRepeatsOnlyWhenIdle() {
        val at30 = FrameRepeatPolicy(30)
        // The interval is 1000/fps rounded down, 33 at 30 fps; at 4 fps the idle threshold rises
        // to 500, twice the 250 interval.
        assertEquals(33L to 200L, at30.frameIntervalMs() to at30.idleThresholdMs())
        assertEquals(33L to 200L, FrameRepeatPolicy(0).let { it.frameIntervalMs() to it.idleThresholdMs() })
        assertEquals(250L to 500L, FrameRepeatPolicy(4).let { it.frameIntervalMs() to it.idleThresholdMs() })
        // 1000/5000 rounds to 0, so the interval is held at 1.
        assertEquals(1L, FrameRepeatPolicy(5000).frameIntervalMs())
        // As these cases use the arguments, they are: whether there is a frame, when the last real
        // frame came, when the last repeat came, and now.
        assertFalse(at30.shouldRepeat(false, 0, 0, 10_000))
        assertFalse(at30.shouldRepeat(true, 9_900, 0, 10_000))
        // 200 ms without a real frame reaches the threshold, and 33 ms since the last repeat is
        // one interval.
        assertTrue(at30.shouldRepeat(true, 9_800, 9_967, 10_000))
        // 32 ms since the last repeat is short of the 33 ms interval.
        assertFalse(at30.shouldRepeat(true, 9_800, 9_968, 10_000))
    }
}
