/*
 * Encodes raw YUV420 planar frames to H.264 with an Android MediaCodec encoder and passes each
 * encoded frame to an H264Cb callback. The constructor creates, configures and starts the codec.
 * Each onFrame call queues one frame and takes at most one encoded buffer back. getH264Data keeps
 * the codec-config bytes and puts them in front of each key frame. stopH264Encode queues
 * end-of-stream, drains what is left, then stops and releases the codec, so later calls do
 * nothing.
 */
package net.midezo.yasea;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Android 硬编码H264 yuv->h264
 */
public final class H264Encoder {
    private static final String TAG = "H264Encoder";

    /**
     * The callback can be set or replaced at any time; while it is null, encoded frames are read
     * and then dropped.
     */
    public void setH264Cb(H264Cb h264Cb) {
        mH264Cb = h264Cb;
    }

    private H264Cb mH264Cb;

    /**
     * Each instance keeps the frame rate it was constructed with. A value of zero makes
     * computePresentationTime throw ArithmeticException.
     */
    private int mFrameRate = 25;

    private int trackIndex = -1;
    private MediaCodec encoder;

    /**
     * Holds the timestamp of the last frame queued; endEncode reuses it for the end-of-stream
     * buffer.
     */
    private long pts = 0;
    /**
     * Counts only frames actually queued, so timestamps stay evenly spaced even if a frame was
     * skipped.
     */
    long generateIndex = 0;

    /**
     * One BufferInfo is reused by every dequeue in onFrame and endEncode, so it is only valid
     * until the next dequeue.
     */
    private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();

    private int videoWidth;
    private int videoHeight;

    public H264Encoder(int width, int height, int frameRate) {
        videoWidth = width;
        videoHeight = height;
        mFrameRate = frameRate;
        // Errors are only logged. If the codec could not be created or configured, it is released,
        // encoder stays null, and onFrame and stopH264Encode do nothing.
        try {
            initEncodeParameter();
        } catch (Exception e) {
            Log.e(TAG, "-----------------初始化编码器失败了-----------------------------------------");
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
        }
    }

    // sdcard的路径
    public static String getSdCardAbsolutePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private long computePresentationTime(long frameIndex) {

        // The result is in microseconds. At 25 fps, frame 3 gives 132 + 3 * 1000000 / 25 = 120132.
        return 132 + frameIndex * 1000000 / mFrameRate;
    }

    public void onFrame(byte[] data) {
        if (encoder != null) {

            // The buffer arrays are read before dequeuing because the returned indexes point into
            // these arrays.
            ByteBuffer[] inputBuffers = encoder.getInputBuffers();
            ByteBuffer[] outputBuffers = encoder.getOutputBuffers();

            // 获取输入buffer index
            int inputBufferIndex = encoder.dequeueInputBuffer(-1);
            //-------------------input-----------------------
            if (inputBufferIndex >= 0) {
                pts = computePresentationTime(generateIndex);
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                ((Buffer) inputBuffer).clear();

                // clear() reset the position to 0, so the frame is written from the start; data
                // larger than the buffer throws BufferOverflowException.
                inputBuffer.put(data);
                encoder.queueInputBuffer(inputBufferIndex, 0, data.length, pts, 0);
                generateIndex += 1;
            }

            //--------------------output---------------------
            int outputBufferIndex = encoder.dequeueOutputBuffer(videoInfo, 8000);

            // The output wait lasts at most 8 ms and takes one buffer per call, so encoded output
            // can lag several frames behind input.
            if (outputBufferIndex >= 0) {

                getH264Data(outputBuffers[outputBufferIndex], videoInfo);
                encoder.releaseOutputBuffer(outputBufferIndex, false);

            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                encoder.getOutputFormat();
            }
        }
    }

    /**
     * Queues end-of-stream, then drains until that flag comes out; a dequeue that times out is
     * retried, and any other negative code ends the loop.
     */
    private void endEncode() {
        int inputBufferIndex = encoder.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            encoder.queueInputBuffer(inputBufferIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();

        while (true) {
            int outputBufferIndex = encoder.dequeueOutputBuffer(videoInfo, 8000);

            if (outputBufferIndex >= 0) {

                if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {

                    // The size is set to zero here so a late config buffer is not passed on while
                    // flushing; onFrame has already kept the config bytes.
                    videoInfo.size = 0;
                }

                if (videoInfo.size != 0) {
                    getH264Data(outputBuffers[outputBufferIndex], videoInfo);
                }
                encoder.releaseOutputBuffer(outputBufferIndex, false);

                if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            } else if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
        }
    }

    /**
     * Holds the latest codec-config output. It is replaced each time such a buffer arrives and is
     * prepended to key frames.
     */
    public byte[] configbyte;

    private void getH264Data(ByteBuffer byteBuffer, MediaCodec.BufferInfo videoInfo) {
        byte[] h264 = new byte[videoInfo.size];
        //从编码器取出h264
        byteBuffer.get(h264);
        try {
            // Flags are compared for exact equality, so a buffer carrying several flags takes the
            // plain-frame branch.
            if (videoInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                configbyte = h264;
            }
            else
            if (videoInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                // Example: with 30 config bytes and a 5000-byte key frame, the callback gets 5030
                // bytes, config first.
                byte[] keyframe = new byte[videoInfo.size + configbyte.length];
                System.arraycopy(configbyte, 0, keyframe, 0, configbyte.length);
                System.arraycopy(h264, 0, keyframe, configbyte.length, h264.length);
                if (null != mH264Cb) {
                    mH264Cb.cb(keyframe);
                }
            }
            else {
                if (null != mH264Cb) {
                    mH264Cb.cb(h264);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startVideoEncode() {

    }

    //停止编码数据
    public void stopH264Encode() {
        // Does nothing without an encoder: setup failed, or it was already stopped.
        if (encoder == null) {
            return;
        }
        unInitEncodeParameter();
    }

    /**
     * The codec has to be configured before start(); setup runs in the constructor only. The data
     * given to onFrame must use the planar YUV420 layout set here.
     */
    private void initEncodeParameter() throws IOException {
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                videoWidth, videoHeight);
        //颜色空间 从 MediaCodecInfo.CodecCapabilities 中选择
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        //比特率 声音中的比特率是指将模拟声音信号转换成数字声音信号后，单位时间内的二进制数据量，是间接衡量音频质量的一个指标
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 8000000);
        //帧率 单位为 fps
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        //关键帧间隔时间 单位是秒
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // Flag CONFIGURE_FLAG_ENCODE makes this codec an encoder; the null surface means input
        // comes through the byte buffers.
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        Log.e(TAG, "output format: " + mediaFormat.toString());
    }

    /**
     * The codec is drained before stop() because stopping discards output still pending. Setting
     * it to null makes stopH264Encode and onFrame do nothing afterwards.
     */
    private void unInitEncodeParameter() {
        //结束编码
        endEncode();
        encoder.stop();
        encoder.release();
        encoder = null;
    }

    /**
     * Each call gets a newly allocated array holding one encoded frame; key frames come with the
     * config bytes in front.
     */
    public interface H264Cb {
        void cb(byte[] byteBuffer);
    }
}
