/*
 * Encodes raw YUV420 semi-planar frames to H.264 with an Android MediaCodec and passes the output
 * to an H264Cb callback. The constructor configures and starts the codec. Callers push frames
 * through onFrame, which stamps each one from a running frame index, and pull encoded output
 * through dequeueOutputBuffer. getH264Data keeps the codec-config buffer in configbyte, puts it
 * before each key frame (type 1), and sends other frames as type 2, with the payload written after
 * a zeroed prefix. stopH264Encode turns off the callback and releases the codec.
 */
package com.obratec.helper.usbpushlib.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class H264Encoder {
    private static final String TAG = "H264Encoder";
    private MediaCodec encoder;
    private int videoWidth;
    private int videoHeight;
    /**
     * Each instance keeps the frame rate it was constructed with. A rate of zero makes
     * computePresentationTime divide by zero.
     */
    private int mFrameRate = 20;
    private int trackIndex = -1;
    private long pts = 0;
    /**
     * Counts frames the codec has accepted; it is the basis for each timestamp.
     */
    long generateIndex = 0;
    //SPS和PPS 两个拼在一起
    public byte[] configbyte;
    /**
     * Encoded data is written at offset headLength - 1 = 18, so the first 18 bytes of each
     * callback array stay zero.
     */
    private int headLength = 19;
    /**
     * Set once by stopH264Encode and checked before each callback.
     */
    private boolean isRelease = false;
    private H264Cb mH264Cb;

    /**
     * One BufferInfo is reused by every dequeue, so its contents are valid only until the next
     * dequeue.
     */
    private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();

    /**
     * If setup throws, the codec is released and encoder stays null. onFrame then silently ignores
     * frames, and stopH264Encode does nothing.
     */
    public H264Encoder(int width, int height, int frameRate) {
        videoWidth = width;
        videoHeight = height;
        mFrameRate = frameRate;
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

    public interface H264Cb {
        public void cb(byte[] bytes, int type);
    }

    public void setH264Cb(H264Cb cb) {
        mH264Cb = cb;
    }

    public static String getSdCardAbsolutePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 根据帧序号计算显示时间戳（微秒）
     */
    private long computePresentationTime(long index) {
        // Timestamps are spaced one frame period apart in microseconds, e.g. at 20 fps index 3
        // gives 132 + 3 * 1000000 / 20 = 150132.
        return 132 + index * 1000000 / mFrameRate;
    }

    /**
     * 获取编码器的输入缓冲区 inputBuffers 数组 ，然后将视频帧数据填充到 inputBuffers 数组中的输入缓冲区，
     * 并将其压入编码器的队列中进行编码。
     * @param input YUV420 半平面格式的帧数据
     */
    public void onFrame(byte[] input) {
        if (null == encoder) {
            return;
        }
        try {
            ByteBuffer[] inputBuffers = encoder.getInputBuffers();
            // A timeout of 0 means no waiting: if no input buffer is free, the frame is dropped.
            int inputBufferIndex = encoder.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
                pts = computePresentationTime(generateIndex);
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                // The frame must fit the buffer's capacity; if it does not, the exception is
                // caught below and the frame is lost.
                inputBuffer.put(input);
                encoder.queueInputBuffer(inputBufferIndex, 0, input.length, pts, 0);
                // The index advances only for queued frames, so dropped frames leave no gap in the
                // timestamps.
                generateIndex += 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startVideoEncode(){
    }

    /**
     * Waits up to time microseconds and handles at most one output buffer per call, ignoring
     * negative status results; unlike onFrame it has no null check, so it needs a live encoder.
     */
    public void dequeueOutputBuffer(long time) {

        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
        int outIndex = encoder.dequeueOutputBuffer(videoInfo, time);
        if (outIndex >= 0) {
            getH264Data(outputBuffers[outIndex], videoInfo);
            // false returns the buffer to the codec without rendering it.
            encoder.releaseOutputBuffer(outIndex, false);
        }
    }

    /**
     * Drains every output buffer that is ready without waiting, and stops at end of stream or at
     * the first negative status.
     */
    private void endEncode() {
        try {
            ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
            while (true) {
                int index = encoder.dequeueOutputBuffer(videoInfo, 0);
                if (index >= 0) {
                    if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Config buffers get size zero here, so they are not forwarded.
                        videoInfo.size = 0;
                    }

                    if (videoInfo.size != 0) {
                        getH264Data(outputBuffers[index], videoInfo);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                } else {
                    return;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void getH264Data(ByteBuffer data, MediaCodec.BufferInfo info) {

        try {
            // Flags are compared with ==, so a buffer whose flags combine key-frame with other
            // bits falls to the type 2 branch.
            if (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                configbyte = new byte[info.size];
                data.get(configbyte);
            } else if (info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                byte[] keyframe = new byte[info.size];
                data.get(keyframe);
                // With a 30-byte config and a 5000-byte key frame, the array holds 5049 bytes:
                // config at 18..47 and the key frame from 48. If no config buffer has arrived yet,
                // configbyte is null, the exception is caught, and the frame is dropped.
                byte[] newbuf = new byte[info.size + configbyte.length + headLength];
                System.arraycopy(configbyte, 0, newbuf, headLength - 1, configbyte.length);
                System.arraycopy(keyframe, 0, newbuf, configbyte.length + headLength - 1, keyframe.length);
                if (!isRelease && mH264Cb != null) {
                    mH264Cb.cb(newbuf, 1);
                }
            } else {
                if (!isRelease && mH264Cb != null) {
                    byte[] newbuf = new byte[info.size + headLength];
                    data.get(newbuf, headLength - 1, info.size);
                    mH264Cb.cb(newbuf, 2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void stopH264Encode() {
        // The flag is set first so output already being handled no longer reaches the callback.
        isRelease = true;
        unInitEncodeParameter();
    }

    /**
     * 创建并启动 AVC 编码器
     *
     * @throws IOException
     */
    private void initEncodeParameter() throws IOException {
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Four bits per pixel, e.g. 1280x720 gives 3686400 bits per second.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, (videoWidth * videoHeight * 4));

        // bit rate mode
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

        // The constructor's frameRate, which also drives the timestamps.
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        // sec
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        Log.e(TAG, "output format: " + mediaFormat.toString());

    }

    /**
     * 停止并释放编码器
     */
    private void unInitEncodeParameter() {
        // Makes a repeated stop, or a stop after a failed setup, do nothing.
        if (encoder == null) {
            return;
        }
        encoder.stop();
        encoder.release();
        encoder = null;
    }
}
