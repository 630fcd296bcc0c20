package com.bribevik.app.gopro

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer

/** A GoPro-like RTMP publisher: handshake, connect, createStream, publish, then video messages. */
class RtmpPublisher(port: Int) : Closeable {
    private val socket = connect(port)
    private val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
    private var chunkSize = 128

    init {
        out.write(3)
        out.write(ByteArray(1536))
        out.flush()
        DataInputStream(socket.getInputStream()).readFully(ByteArray(1 + 2 * 1536))
        out.write(ByteArray(1536))
        listOf("connect", "createStream", "publish").forEachIndexed { i, name ->
            val command = Amf.Writer()
            command.writeString(name)
            command.writeNumber(i + 1.0)
            command.writeNull()
            send(3, 20, command.toBytes())
        }
    }

    fun setChunkSize(size: Int) {
        send(2, 1, ByteBuffer.allocate(4).putInt(size).array())
        chunkSize = size
    }

    fun video(body: ByteArray) = send(4, 9, body)

    /** One message: a type 0 chunk header, then type 3 continuation headers every chunkSize bytes. */
    private fun send(csid: Int, typeId: Int, payload: ByteArray) {
        out.write(csid)
        out.write(ByteArray(3))
        out.write(ByteBuffer.allocate(4).putInt(payload.size).array(), 1, 3)
        out.write(typeId)
        out.writeInt(Integer.reverseBytes(1))
        var pos = 0
        while (true) {
            val n = minOf(chunkSize, payload.size - pos)
            out.write(payload, pos, n)
            pos += n
            if (pos >= payload.size) break
            out.write(0xC0 or csid)
        }
        out.flush()
    }

    /** Reads what the server sends until it closes the connection; false if it is still open after 5 s. */
    fun closedByServer(): Boolean {
        socket.soTimeout = 5000
        return try {
            while (socket.getInputStream().read() >= 0) {}
            true
        } catch (e: SocketTimeoutException) {
            false
        }
    }

    override fun close() = socket.close()

    companion object {
        val SPS = byteArrayOf(0x67, 0x4d, 0x40, 0x1f, 0x9a.toByte(), 0x66, 0x02, 0x80.toByte())
        val PPS = byteArrayOf(0x68, 0xee.toByte(), 0x3c, 0x80.toByte())

        fun idr(size: Int, seed: Int) = ByteArray(size) { if (it == 0) 0x65 else (it * seed).toByte() }

        /** The server binds on its own thread, so the first tries may be refused. */
        private fun connect(port: Int): Socket {
            repeat(100) {
                try {
                    return Socket("127.0.0.1", port)
                } catch (e: java.net.ConnectException) {
                    Thread.sleep(50)
                }
            }
            return Socket("127.0.0.1", port)
        }

        /** An AVC sequence header: the AVCDecoderConfigurationRecord with one SPS and one PPS. */
        fun avcConfig(sps: ByteArray, pps: ByteArray): ByteArray =
            byteArrayOf(0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], 0xff.toByte(), 0xe1.toByte(),
                0, sps.size.toByte()) + sps + byteArrayOf(1, 0, pps.size.toByte()) + pps

        /** An AVC NALU message: each NAL behind its 4-byte length. */
        fun avcNalus(vararg nals: ByteArray): ByteArray =
            nals.fold(byteArrayOf(0x17, 1, 0, 0, 0)) { body, nal -> body + ByteBuffer.allocate(4).putInt(nal.size).array() + nal }
    }
}
