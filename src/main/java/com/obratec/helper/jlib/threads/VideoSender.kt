package com.obratec.helper.jlib.threads

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import com.obratec.helper.App
import com.obratec.helper.jlib.server.SocketServerThread
import com.obratec.helper.usbpushlib.media.USBEncoder

/**
 * Screen of the MediaProjection -> VirtualDisplay -> H.264 (USBEncoder, SPS/PPS in front of each
 * key frame) -> one video packet per frame to the server's viewer. exit() ends it.
 */
class VideoSender(
    private val server: SocketServerThread,
    projection: MediaProjection,
    private val width: Int,
    private val height: Int,
    bitRate: Int,
    frameRate: Int
) {
    private val encoder = USBEncoder(width, height, bitRate, frameRate, object : USBEncoder.EncoderListener {
        override fun onH264(buffer: ByteArray, type: Int, ts: Long) {
            // The encoder leaves 18 bytes in front and 1 behind the frame.
            server.send(SocketServerThread.packet(0xFF, width, height, buffer, 18, buffer.size - 19))
        }

        override fun onError(t: Throwable) {
            server.onError(t)
        }

        override fun onCloseH264() {
        }
    })
    private val virtualDisplay: VirtualDisplay?

    init {
        encoder.init()
        virtualDisplay = projection.createVirtualDisplay(
            "VideoSender", width, height, App.instance().resources.displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, encoder.getSurface(), null, null
        )
        encoder.start()
    }

    fun exit() {
        virtualDisplay?.release()
        encoder.exit()
    }
}
