/*
 * Captures the screen through a MediaProjection into an ImageReader, converts each RGBA frame to
 * NV12 and passes it straight to an H264Encoder. Each encoded buffer is then sent over USB framed
 * by an 18-byte header and a 0x05 trailer. The constructor fills the fixed header and starts the
 * handler thread, and init() sets the encoder callback and the image listener before it creates
 * the virtual display. Conversion and encoding both run inside the listener on the handler thread,
 * with no separate feeder loop. onClose() tears everything down, the projection included.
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
import net.midezo.yasea.SrsEncoder

class ScreenProjectSender2(var dpi:Int, protected var mWidth: Int, protected var mHeight: Int, protected var videoBitrate:Int,protected var videoFrameRate:Int,private val mMediaProjection: MediaProjection) {
    companion object {
        private const val TAG = "MediaReader"
    }
    private var mImageReader: ImageReader? = null


    private var mVirtualDisplay: VirtualDisplay? = null


    private var mBackgroundThread: HandlerThread? = null

    private var mBackgroundHandler: Handler? = null




    var mH264Encoder: H264Encoder? = null


    /**
     * Allocated on the first frame at width*height*3/2 bytes (4:2:0), for example 1,382,400 bytes
     * for 1280x720.
     */
    var i420: ByteArray? = null
    var nv12: ByteArray? = null
    // Packet header: 0xff 0xff, tag 1 + width, tag 2 + height, tag 3 + payload length, tag 4
    val heads = ByteArray(0x12)

    var release: Boolean = false

    init {
        // Width and height are stored big-endian; a height of 720 puts 00 00 02 D0 at indices 8 to
        // 11, and indices 13 to 16 are filled for each encoded buffer.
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

        // With a single image allowed, every acquired image has to be closed before the next one
        // is delivered.
        mImageReader = ImageReader.newInstance(mWidth, mHeight,  PixelFormat.RGBA_8888, 1)
        mBackgroundThread = HandlerThread("HdmiScreenFilterBackground")
        mBackgroundThread?.start()
        mBackgroundHandler = Handler(mBackgroundThread!!.looper)
    }

    fun init(){
        mH264Encoder = H264Encoder(mWidth, mHeight, 20)
        mH264Encoder?.also {
            it.setH264Cb(object : H264Encoder.H264Cb {
                override fun cb(buffer: ByteArray?,type:Int) {

                    // Subtracting 19 removes the 18 header bytes and the trailer byte; a 519-byte
                    // buffer gives 500, stored as 00 00 01 F4.
                    val size =  (buffer!!.size - 19)
                    heads[13] = (size shr 24 and 0xff).toByte()
                    heads[14] = (size shr 16 and 0xff).toByte()
                    heads[15] = (size shr 8 and 0xff).toByte()
                    heads[16] = (size and 0xff).toByte()
                    // The header replaces the first 18 bytes of the encoder's buffer, so that
                    // space has to be reserved in front of the encoded data.
                    System.arraycopy(heads, 0, buffer, 0, heads.size)
                    buffer[buffer.size - 1] = 0x05
                    UsbAccessoryHelper.instance.send(buffer)

                }

            })
        }

        mImageReader!!.setOnImageAvailableListener(object : ImageReader.OnImageAvailableListener {
            // The lock on the listener object keeps conversions from overlapping on the shared
            // i420 and nv12 arrays.
            @Synchronized
            override fun onImageAvailable(reader: ImageReader?) {
                if (release){
                    return
                }
                // This start time is used to throttle the listener to one frame every 50 ms.
                val s = System.currentTimeMillis()
                val image: Image? = reader?.acquireLatestImage()
                image?.also {
                    try {
                        val plane: Image.Plane = image.planes[0]
                        if (i420 == null) {
                            i420 = ByteArray(mWidth * mHeight * 3 / 2)
                            nv12 = ByteArray(mWidth * mHeight * 3 / 2)
                        }
                        val buffer = plane.buffer
                        SrsEncoder.rgbaByteBufferToYuv(buffer, i420, mWidth, mHeight, plane.rowStride)
                        SrsEncoder.I420ToNv12(i420, nv12, mWidth, mHeight)
                        // Encoding runs synchronously here on the handler thread, right after
                        // conversion.
                        mH264Encoder?.onFrame(nv12)
                        image.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        image.close()
                    }
                    // The sleep blocks the handler thread, so frames are handled at most every 50
                    // ms; a conversion and encode taking 35 ms leaves a 15 ms sleep.
                    val delay = 50 - (System.currentTimeMillis() - s)
                    if (delay > 0) Thread.sleep(delay)
                }
            }

        }, mBackgroundHandler)

        initVirtualDisplay()
    }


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
        // Once release is set, later listener calls return at once; the reader is closed before
        // the encoder is stopped, so no further images are delivered.
        release = true
        mImageReader?.close()
        mImageReader = null
        mH264Encoder?.stopH264Encode()
        nv12 = null
        i420 = null
        mBackgroundThread?.quitSafely()
        mBackgroundThread = null
        mBackgroundHandler = null
        // This ends the projection that was passed in, so the same MediaProjection cannot create
        // another display afterwards.
        mMediaProjection.stop()
        mVirtualDisplay?.release()
    }

}
