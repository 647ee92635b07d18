/*
 * Mirrors the screen through a MediaProjection into an ImageReader, converts each RGBA frame to
 * NV12 and encodes it with an H264Encoder. Each encoded buffer is then sent over USB inside an
 * 18-byte header and a 0x05 trailer. The constructor fills the fixed header fields and starts the
 * handler thread. init() wires the encoder callback and the image listener, then creates the
 * virtual display, and start() runs two loops: one feeds the latest NV12 frame to the encoder and
 * one drains encoder output. The listener and the feeder share nv12 under a lock on that array,
 * and onClose() sets release so that both loops end.
 */
package com.obratec.helper.usbpushlib.media

import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.obratec.helper.usbpushlib.UsbAccessoryHelper
import kotlin.concurrent.thread
import net.midezo.yasea.SrsEncoder

class ScreenProjectSender(var dpi:Int, protected var mWidth: Int, protected var mHeight: Int, protected var videoBitrate:Int,protected var videoFrameRate:Int,private val mMediaProjection: MediaProjection) {
    companion object {
        private const val TAG = "MediaReader"
    }
    private var mImageReader: ImageReader? = null


    private var mVirtualDisplay: VirtualDisplay? = null


    private var mBackgroundThread: HandlerThread? = null

    private var mBackgroundHandler: Handler? = null



    var mH264Encoder: H264Encoder? = null

    /**
     * Set only after the first frame has been converted, so the loops in start() never encode an
     * unfilled buffer; onClose() clears it again.
     */
    @Volatile
    private var hasFirstData: Boolean = false
    /**
     * Allocated on the first frame at width*height*3/2 bytes, the 4:2:0 size; 1280x720 gives
     * 1,382,400 bytes each.
     */
    var i420: ByteArray? = null
    var nv12: ByteArray? = null
    // Packet header: 0xff 0xff, tag 1 + width, tag 2 + height, tag 3 + payload length, tag 4
    val heads = ByteArray(0x12)

    @Volatile
    var release: Boolean = false

    init {
        // Width and height are written big-endian, so a width of 1280 puts 00 00 05 00 at indices
        // 3 to 6. Indices 13 to 16 stay open for the payload length, which the encoder callback
        // writes for each buffer.
        heads[0] = 0xff.toByte()
        heads[1] = 0xff.toByte()
        heads[2] = 0x01
        heads[3] = (mWidth shr 24 and 0xff).toByte()
        heads[4] = (mWidth shr 16 and 0xff).toByte()
        heads[5] = (mWidth shr 8 and 0xff).toByte()
        heads[6] = (mWidth and 0xff).toByte()
        heads[7] = 0x02
        heads[8] = (mHeight shr 24 and 0xff).toByte()
        heads[9] = (mHeight shr 16 and 0xff).toByte()
        heads[10] = (mHeight shr 8 and 0xff).toByte()
        heads[11] = (mHeight and 0xff).toByte()
        heads[12] = 0x03


        heads[17] = 0x04

        // Only one image is allowed at a time, so each image has to be closed before the reader
        // can deliver the next.
        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 1)
        mBackgroundThread = HandlerThread("HdmiScreenFilterBackground")
        mBackgroundThread?.start()
        mBackgroundHandler = Handler(mBackgroundThread!!.looper)
    }

    fun init(){
        mH264Encoder = H264Encoder(mWidth, mHeight, 24)
        mH264Encoder?.also {
            it.setH264Cb(object : H264Encoder.H264Cb {
                override fun cb(buffer: ByteArray?,type:Int) {

                    // The buffer holds 18 header bytes in front and one trailer byte at the end,
                    // which is why 19 is subtracted; a 1019-byte buffer gives 1000, written as 00
                    // 00 03 E8.
                    val size =  (buffer!!.size - 19)
                    heads[13] = (size shr 24 and 0xff).toByte()
                    heads[14] = (size shr 16 and 0xff).toByte()
                    heads[15] = (size shr 8 and 0xff).toByte()
                    heads[16] = (size and 0xff).toByte()
                    // This overwrites the first 18 bytes of the encoder's buffer in place, so that
                    // space has to be reserved ahead of the H.264 data.
                    System.arraycopy(heads, 0, buffer, 0, heads.size)
                    buffer[buffer.size - 1] = 0x05
                    UsbAccessoryHelper.instance.send(buffer)

                }

            })
        }

        mImageReader!!.setOnImageAvailableListener(object : ImageReader.OnImageAvailableListener {
            // The lock is on the listener object, so two calls can never convert into i420 at the
            // same time.
            @Synchronized
            override fun onImageAvailable(reader: ImageReader?) {
                if (release){
                    return
                }
                val image: Image? = reader?.acquireLatestImage()
                image?.also {
                    try {
                        val plane: Image.Plane = image.planes[0]
                        if (i420 == null) {
                            i420 = ByteArray(mWidth * mHeight * 3 / 2)
                            nv12 = ByteArray(mWidth * mHeight * 3 / 2)
                        }
                        val buffer = plane.buffer
                        // rowStride is passed because rows in the plane can be padded beyond
                        // width*4 bytes.
                        SrsEncoder.rgbaByteBufferToYuv(buffer, i420, mWidth, mHeight, plane.rowStride)
                        // Locked on the array, so the encoder thread never copies a half-written frame.
                        synchronized(nv12!!) { SrsEncoder.I420ToNv12(i420, nv12, mWidth, mHeight) }
                        hasFirstData = true
                        // The image is closed on both the success and the failure path; with one
                        // image allowed, a leaked image would stop further frames.
                        image.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        image.close()
                    }

                }

            }

        }, mBackgroundHandler)

        initVirtualDisplay()
    }

    fun start() {
        // The feeder hands the current NV12 frame to the encoder at most once every 50 ms, about
        // 20 per second, and re-sends the same frame if no new image arrived.
        thread {
            while (!release) {
                if (hasFirstData) {
                    val s = System.currentTimeMillis()
                    nv12?.also {
                        synchronized(it) { mH264Encoder?.onFrame(it) }
                    }
                    // If encoding took 30 ms, the thread sleeps 20 ms; a zero or negative delay
                    // skips the sleep.
                    val delay = 50 - (System.currentTimeMillis() - s)
                    if (delay > 0) Thread.sleep(delay)
                }
            }
        }
        // The drain loop keeps asking the encoder for output until release is set; exceptions are
        // printed so that one failure does not end the loop.
        thread {
            while (!release) {
                if (hasFirstData) {
                    try {
                        mH264Encoder?.dequeueOutputBuffer(-1)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

    }

    /**
     * This is called last in init() so that the listener is already registered when the display
     * starts producing frames into the reader's surface.
     */
    private fun initVirtualDisplay() {
        mVirtualDisplay = mMediaProjection.createVirtualDisplay(TAG + "-display",
            mWidth, mHeight, dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            mImageReader?.getSurface(), null, null)
        Log.e(TAG, "created virtual display: $mVirtualDisplay")
        Log.e(TAG, "created virtual mWidth: $mWidth")
        Log.e(TAG, "created virtual mHeight: $mHeight")
        Log.e(TAG, "created virtual dpi: $dpi")
    }

    fun onClose() {
        hasFirstData = false
        // Setting release first makes the loops and the listener stop taking new work before the
        // encoder and the buffers are torn down.
        release = true
        mH264Encoder?.stopH264Encode()
        mH264Encoder = null
        mImageReader?.close()
        mImageReader = null
        nv12 = null
        i420 = null
        mBackgroundThread?.quitSafely()
        mBackgroundThread = null
        mBackgroundHandler = null
        mVirtualDisplay?.release()
    }

}
