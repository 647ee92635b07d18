/*
 * Sends encoded H.264 buffers over the shared USB accessory connection, framing each one in place.
 * The 18-byte header and the trailer byte 5 overwrite the buffer's first 18 bytes and its last
 * byte. The header is built once with the big-endian width and height, and only its length field
 * changes per frame.
 */
package com.obratec.helper.usbpushlib.media

import com.obratec.helper.usbpushlib.UsbAccessoryHelper

class CameraSender(protected var mWidth: Int, protected var mHeight: Int, protected var videoBitrate: Int, protected var videoFrameRate: Int)
    : USBEncoder(mWidth, mHeight, videoBitrate, videoFrameRate, null) {

    init {
        // The layout is FF FF, tag 1, width, tag 2, height, tag 3, payload length, then tag 4,
        // with each number taking four big-endian bytes.
        val heads = ByteArray( 18)
        heads[0] = 255.toByte()
        heads[1] = 255.toByte()
        heads[2] = 1
        heads[3] = (mWidth shr 24 and 0xFF).toByte()
        heads[4] = (mWidth shr 16 and 0xFF).toByte()
        heads[5] = (mWidth shr 8 and 0xFF).toByte()
        heads[6] = (mWidth shr 0 and 0xFF).toByte()

        heads[7] = 2
        heads[8] = (mHeight shr 24 and 0xFF).toByte()
        heads[9] = (mHeight shr 16 and 0xFF).toByte()
        heads[10] = (mHeight shr 8 and 0xFF).toByte()
        heads[11] = (mHeight shr 0 and 0xFF).toByte()

        heads[12] = 3

        heads[17] = 4

        encoderListener = object : EncoderListener{
            override fun onH264(buffer: ByteArray, type: Int, ts: Long) {

                // Excludes the 18 header bytes and the 1 trailer byte. For example, a 1019-byte
                // buffer gives length 1000, which is written as 00 00 03 E8.
                val length = buffer.size - 19
                heads[13] = (length shr 24 and 0xFF).toByte()
                heads[14] = (length shr 16 and 0xFF).toByte()
                heads[15] = (length shr 8 and 0xFF).toByte()
                heads[16] = (length shr 0 and 0xFF).toByte()
                System.arraycopy(heads, 0, buffer, 0, heads.size)
                buffer[buffer.size-1] = 5
                UsbAccessoryHelper.instance.send(buffer)
            }

            override fun onError(t: Throwable) {
            }

            override fun onCloseH264() {
            }
        }


    }
}
