package com.obratec.helper.jlib.server

import android.util.Log
import java.io.IOException
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket

/**
 * TCP server on the given port for one viewer: a newly accepted viewer replaces the previous one.
 * The senders (VideoSender, VoiceSender) hand it whole packets through send(); packets that arrive
 * while no viewer is connected are dropped. A failure of the server socket reaches onError, a
 * failed write only drops that viewer. exit() closes the port and the viewer.
 *
 * Packets use the USB accessory framing of the project (see CameraSender): FF FF 01 <w> 02 <h>
 * 03 <length> 04 <payload> 05, numbers 4 bytes big-endian; video packets carry H.264 (SPS/PPS in
 * front of each key frame) with byte 1 = FF, audio packets PCM with byte 1 = FE.
 */
open class SocketServerThread(private val port: Int) : Thread("SocketServerThread") {
    @Volatile
    private var exit = false
    private var serverSocket: ServerSocket? = null
    private var viewer: Socket? = null
    private var output: OutputStream? = null
    private val lock = Any()

    override fun run() {
        try {
            val server = ServerSocket(port)
            serverSocket = server
            // exit() may have run before the socket existed
            if (exit) server.close()
            while (!exit) {
                val socket = server.accept()
                socket.tcpNoDelay = true
                Log.d(TAG, "viewer ${socket.inetAddress} on $port")
                synchronized(lock) {
                    closeViewer()
                    viewer = socket
                    output = socket.getOutputStream()
                }
            }
        } catch (ta: Throwable) {
            if (!exit) onError(ta)
        } finally {
            synchronized(lock) { closeViewer() }
        }
    }

    fun send(packet: ByteArray) {
        synchronized(lock) {
            try {
                output?.write(packet)
            } catch (e: IOException) {
                Log.d(TAG, "viewer left: ${e.message}")
                closeViewer()
            }
        }
    }

    private fun closeViewer() {
        try {
            viewer?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        viewer = null
        output = null
    }

    fun exit() {
        exit = true
        try {
            serverSocket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        synchronized(lock) { closeViewer() }
    }

    open fun onError(ta: Throwable) {
    }

    companion object {
        private const val TAG = "SocketServerThread"

        /** A packet in the framing above; marker FF for video, FE for audio. */
        fun packet(marker: Int, tag1: Int, tag2: Int, payload: ByteArray, offset: Int, length: Int): ByteArray {
            val packet = ByteArray(length + 19)
            packet[0] = 0xFF.toByte()
            packet[1] = marker.toByte()
            putTag(packet, 2, 1, tag1)
            putTag(packet, 7, 2, tag2)
            putTag(packet, 12, 3, length)
            packet[17] = 4
            System.arraycopy(payload, offset, packet, 18, length)
            packet[packet.size - 1] = 5
            return packet
        }

        private fun putTag(packet: ByteArray, at: Int, tag: Int, value: Int) {
            packet[at] = tag.toByte()
            for (i in 0..3) packet[at + 1 + i] = (value shr (24 - 8 * i)).toByte()
        }
    }
}
