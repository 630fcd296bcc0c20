/*
 * Checks the RTMP ingest pieces one at a time: AMF encoding, FLV video demuxing, RtmpNalSource fed
 * by the RtmpPublisher test client, the bounded NAL queue and YUV plane packing. The publisher's
 * companion builds the FLV bodies that the demuxer and source tests feed in.
 */
package com.bribevik.app.gopro

import com.bribevik.app.freePort
import com.bribevik.app.gopro.RtmpPublisher.Companion.PPS
import com.bribevik.app.gopro.RtmpPublisher.Companion.SPS
import com.bribevik.app.gopro.RtmpPublisher.Companion.avcConfig
import com.bribevik.app.gopro.RtmpPublisher.Companion.avcNalus
import com.bribevik.app.gopro.RtmpPublisher.Companion.idr
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoProRulesTest {
    @Test
    fun amfRoundTripAndBadInput() {
        val w = Amf.Writer()
        w.writeString("publish")
        w.writeNumber(-2.5)
        w.writeNull()
        val bytes = w.toBytes()
        val r = Amf.Reader(bytes, 0)
        assertEquals("publish", r.readString())
        assertEquals(-2.5, r.readNumber(), 0.0)
        // The first value is a string, so reading a number there fails.
        assertThrows(IOException::class.java) { Amf.Reader(bytes, 0).readNumber() }
        // Five bytes hold the 3-byte string header and only 2 of the 7 characters.
        assertThrows(IOException::class.java) { Amf.Reader(bytes.copyOf(5), 0).readString() }
        // From offset 10, the number marker is followed by only 3 of its 8 bytes.
        assertThrows(IOException::class.java) { Amf.Reader(bytes.copyOf(14), 10).readNumber() }
    }

    private fun demux(body: ByteArray) = mutableListOf<ByteArray>().also { FlvVideoDemuxer.demux(body) { nal -> it.add(nal) } }

    @Test
    fun flvVideoDemuxerHandsOnWholeAvcMessagesOnly() {
        assertEquals(listOf(SPS.toList(), PPS.toList()), demux(avcConfig(SPS, PPS)).map { it.toList() })
        val slice = byteArrayOf(0x41, 9, 8, 7)
        // Each NAL comes out without its 4-byte length.
        assertEquals(listOf(idr(300, 3).toList(), slice.toList()), demux(avcNalus(idr(300, 3), slice)).map { it.toList() })
        // 0x14 is codec id 4, VP6, not AVC's 7, so nothing comes out.
        val vp6 = avcNalus(slice).also { it[0] = 0x14 }
        assertEquals(0, demux(vp6).size)
        val full = avcNalus(idr(300, 3), slice)
        // One byte short, the whole message is dropped, the complete IDR as well.
        assertEquals(0, demux(full.copyOf(full.size - 1)).size)
        val config = avcConfig(SPS, PPS)
        assertEquals(0, demux(config.copyOf(config.size - 2)).size)
    }

    @Test
    fun rtmpSourceReassemblesChunksAfterSetChunkSize() {
        val port = freePort()
        val source = RtmpNalSource(port)
        try {
            RtmpPublisher(port).use { publisher ->
                publisher.video(avcNalus(idr(200, 5)))
                // The 309-byte body after this (5 header, 4 length and 300 NAL bytes) goes out in
                // five 64-byte chunks, so the source must follow the new size.
                publisher.setChunkSize(64)
                publisher.video(avcNalus(idr(300, 7)))
                assertArrayEquals(idr(200, 5), source.readNal())
                assertArrayEquals(idr(300, 7), source.readNal())
            }
        } finally {
            source.close()
        }
    }

    @Test
    fun queueNalSourceDropsOldestAndEndsWhenDrained() {
        val queue = QueueNalSource(2)
        val (a, b, c) = listOf(byteArrayOf(1), byteArrayOf(2), byteArrayOf(3))
        // With room for two, pushing c drops the oldest, a.
        listOf(a, b, c).forEach(queue::push)
        queue.end()
        // A push after end is never read.
        queue.push(byteArrayOf(4))
        assertArrayEquals(b, queue.readNal())
        assertArrayEquals(c, queue.readNal())
        // Once drained after end, readNal gives null.
        assertNull(queue.readNal())
    }

    @Test
    fun yuvFrameConverterPacksStridedOddSizedPlanes() {
        // 3x3 luma with stride 4; 2x2 chroma with stride 3. Padding bytes are 99.
        val y = byteArrayOf(1, 2, 3, 99, 4, 5, 6, 99, 7, 8, 9, 99)
        val u = byteArrayOf(10, 11, 99, 12, 13, 99)
        val v = byteArrayOf(20, 21, 99, 22, 23, 99)
        val luma = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9)
        // Chroma rounds odd sizes up to 2x2, so the size is 9 + 2 x 4 = 17 bytes.
        assertEquals(17, YuvFrameConverter.packedSize(3, 3))
        // NV12: luma, then U and V interleaved, with strides dropped.
        assertArrayEquals(luma + byteArrayOf(10, 20, 11, 21, 12, 22, 13, 23), YuvFrameConverter.i420ToNv12(y, 4, u, 3, v, 3, 3, 3))
        // Packed I420: luma, all of U, then all of V.
        assertArrayEquals(luma + byteArrayOf(10, 11, 12, 13, 20, 21, 22, 23), YuvFrameConverter.i420ToI420Packed(y, 4, u, 3, v, 3, 3, 3))
    }
}
