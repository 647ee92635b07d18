/*
 * Runs an AVC encoder on its own thread: frames drawn on its input Surface are encoded and handed
 * to a listener. init() must run before getSurface() or start(), since it configures the codec and
 * creates that Surface. run() starts the codec and polls output until exit() sets the flag. Key
 * frames go out with the saved codec-config bytes before them, other frames alone, both at byte 18
 * of a larger array. After the loop, even after an exception, onClose() releases everything and
 * notifies the listener.
 */
package com.obratec.helper.usbpushlib.media

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import android.view.Surface

open class USBEncoder(
    private val videoW: Int,
    private val videoH: Int,
    private val videoBitrate: Int,
    private val videoFrameRate: Int,
    var encoderListener: EncoderListener?
) :
    Thread("Encoder") {

    private lateinit var codec: MediaCodec
    /**
     * Data is always written at a fixed offset of 18, so changing this changes only the tail room,
     * not where data starts.
     */
    var headLength = 19  // 前面需要空出的字节长度
    /**
     * Wait for each dequeueOutputBuffer call, in microseconds.
     */
    private val TIMEOUT_USEC = 30
    private lateinit var mSurface: Surface
    /**
     * Set from the codec-config buffer and placed before every key frame; a key frame arriving
     * before it throws, which ends the loop through the catch.
     */
    private lateinit var configbyte: ByteArray

    open fun init() {
        initMediaCodec()
    }

    fun getSurface(): Surface = mSurface

    private fun initMediaCodec() {
        val mediaFormat = MediaFormat.createVideoFormat(MIME, videoW, videoH)
        //颜色
        mediaFormat.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        //比特率
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate)
        //模式
        mediaFormat.setInteger(
            MediaFormat.KEY_BITRATE_MODE,
            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
        )
        // With an I-frame interval of one second, 30 fps asks for a key frame about every 30
        // frames.
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoFrameRate)
        //I帧间隔
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)

        //通过多媒体格式名创建一个可用的编码器
        codec = MediaCodec.createEncoderByType(MIME)
        //编码器配置，告诉MediaCodec 这是编码器
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        //获取加码器数据输入 surface，必须在configure 后 start 前
        mSurface = codec.createInputSurface()
    }


    /**
     * Written by exit() on another thread and read by run(), so it must be volatile.
     */
    @Volatile
    private var exit = false

    override fun run() {
        Log.e("TAG", "start h264 encode...")
        //开始编码
        codec.start()
        val bufferInfo = MediaCodec.BufferInfo()
        try {
            while (!exit) {
                //MediaCodec.INFO_TRY_AGAIN_LATER说明目前没有可用的输出
                var outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC.toLong())
                // Negative indices such as try-again-later or format-changed end this inner loop,
                // and the outer loop polls again.
                while (outputBufferIndex >= 0) {
                    val currentDate = System.currentTimeMillis()
                    // Flags are compared by equality, so a buffer with any other bit set beside
                    // these goes to the last branch.
                    if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        val outputBuffer = codec.getOutputBuffer(outputBufferIndex)
                        val outData = ByteArray(bufferInfo.size)
                        outputBuffer!!.get(outData)
                        configbyte = outData
                    } else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                        val outputBuffer = codec.getOutputBuffer(outputBufferIndex)
                        val outData = ByteArray(bufferInfo.size)
                        outputBuffer!!.get(outData)
                        // For 30 config bytes and a 1000-byte frame the array is 1049 bytes:
                        // config at 18..47, frame at 48..1047, bytes 0..17 and 1048 left zero.
                        val fdata = ByteArray(bufferInfo.size + configbyte.size + headLength)
                        System.arraycopy(configbyte, 0, fdata, 18, configbyte.size)
                        System.arraycopy(outData, 0, fdata, configbyte.size + 18, outData.size)
                        // A null listener throws here and ends the loop through the catch.
                        encoderListener!!.onH264(fdata, 1, bufferInfo.presentationTimeUs)
                    } else {
                        val outputBuffer = codec.getOutputBuffer(outputBufferIndex)
                        val bufferPacketH264 = ByteArray(bufferInfo.size + headLength)
                        // Copies the frame straight in at offset 18, with no config prefix.
                        outputBuffer!!.get(bufferPacketH264, 18, bufferInfo.size)
                        encoderListener!!.onH264(bufferPacketH264, 2, bufferInfo.presentationTimeUs)
                    }
                    // Each dequeued index must be handed back, or the codec runs out of output
                    // buffers.
                    codec.releaseOutputBuffer(outputBufferIndex, false)
                    // 获取下一个输出buffer index
                    outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC.toLong())
                }
            }
        } catch (e: Exception) {
            encoderListener?.onError(e)
            e.printStackTrace()
        }
        onClose()
    }

    /**
     * Open for subclasses; an exception at any step skips the later ones, so a failing stop()
     * leaves the Surface unreleased and the listener unnotified.
     */
    open fun onClose() {
        //释放编码器资源
        try {
            codec.stop()
            codec.release()
            encoderListener?.onCloseH264()
            encoderListener = null
            mSurface.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * run() returns only after draining the output already available, then calls onClose().
     */
    fun exit() {
        exit = true
    }

    /**
     * Frame data in each buffer starts at byte 18; ts is the codec presentation time in
     * microseconds.
     */
    interface EncoderListener {
        fun onError(t: Throwable)
        fun onCloseH264()
        //type 1 表示 i帧  2其他帧
        fun onH264(buffer: ByteArray, type: Int, ts: Long)
    }


    companion object {
        private const val MIME = "video/avc"
        private const val TAG = "Encoder"
    }


}
