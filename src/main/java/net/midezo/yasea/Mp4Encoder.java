package net.midezo.yasea;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Android 硬编码H264 yuv->mp4
 */
public final class Mp4Encoder {
    private static final String TAG = "Mp4Encoder";

    private String filePath;
    /**
     * Each instance keeps the frame rate it was constructed with.
     */
    private int mFrameRate = 25;

    private MediaMuxer muxer;
    private int trackIndex = -1;
    private MediaCodec encoder;

    private long pts = 0;
    long generateIndex = 0;

    private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();

    private int videoWidth;
    private int videoHeight;

    public Mp4Encoder(String filePath, int width, int height, int frameRate) {
        this.filePath = filePath;
        videoWidth = width;
        videoHeight = height;
        mFrameRate = frameRate;
        // Errors are only logged. If the muxer or the codec could not be made, what was made is
        // released, encoder stays null, and onFrame and stopVideoEncode do nothing.
        try {
            initEncodeParameter();
        } catch (Exception e) {
            Log.e(TAG, "-----------------初始化编码器失败了-----------------------------------------");
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            if (muxer != null) {
                muxer.release();
                muxer = null;
            }
        }
    }

    private long computePresentationTime(long frameIndex) {

        // Microseconds. At 25 fps, frame 50 gives 132 + 50 * 1000000 / 25 = 2000132.
        return 132 + frameIndex * 1000000 / mFrameRate;
    }

    public void onFrame(byte[] data) {
        if (encoder != null) {

            ByteBuffer[] inputBuffers = encoder.getInputBuffers();
            ByteBuffer[] outputBuffers = encoder.getOutputBuffers();

            // 获取输入buffer index
            int inputBufferIndex = encoder.dequeueInputBuffer(-1);
            //-------------------input-----------------------
            if (inputBufferIndex >= 0) {
                pts = computePresentationTime(generateIndex);
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                ((Buffer) inputBuffer).clear();

                // data must fit the input buffer. For YUV420 planar it is width * height * 3 / 2
                // bytes.
                inputBuffer.put(data);
                encoder.queueInputBuffer(inputBufferIndex, 0, data.length, pts, 0);
                generateIndex += 1;
            }

            //--------------------output---------------------
            int outputBufferIndex = encoder.dequeueOutputBuffer(videoInfo, 8000);

            if (outputBufferIndex >= 0) {
                // The muxer gets codec config through the format added at the format change, so
                // config buffers are skipped instead of written as samples.
                if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {

                    videoInfo.size = 0;
                }

                if (videoInfo.size != 0) {
                    /** 写入muxer */
                    writeMuxer(outputBuffers[outputBufferIndex], videoInfo);
                }
                encoder.releaseOutputBuffer(outputBufferIndex, false);

            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track must be added and the muxer started here, before any writeMuxer call,
                // because writeSampleData throws on a muxer that has not started.
                MediaFormat newFormat = encoder.getOutputFormat();
                //添加视频轨
                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
            }
        }
    }

    /**
     * Queues end-of-stream, then drains what the codec still holds until that flag comes out; a
     * dequeue that times out is retried, and any other negative index ends the loop.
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

                    videoInfo.size = 0;
                }

                if (videoInfo.size != 0) {
                    /** 写入muxer */
                    writeMuxer(outputBuffers[outputBufferIndex], videoInfo);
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
     * Limits the buffer to this sample's valid bytes so the muxer writes only them.
     */
    private void writeMuxer(ByteBuffer byteBuffer, MediaCodec.BufferInfo videoInfo) {
        ((Buffer) byteBuffer).position(videoInfo.offset);
        ((Buffer) byteBuffer).limit(videoInfo.offset + videoInfo.size);
        // The sample time comes from videoInfo.presentationTimeUs, which carries the pts queued in
        // onFrame.
        muxer.writeSampleData(trackIndex, byteBuffer, videoInfo);
    }

    public void startVideoEncode() {

    }

    //停止编码数据并保存
    public void stopVideoEncode() {
        // Does nothing without an encoder: setup failed, or it was already stopped.
        if (encoder == null) {
            return;
        }
        unInitEncodeParameter();
    }

    private void initEncodeParameter() throws IOException {
        muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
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
        Log.e(TAG, "output format: " + mediaFormat.toString());
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
    }

    private void unInitEncodeParameter() {
        //结束编码
        endEncode();
        encoder.stop();
        // The encoder is stopped before the muxer. muxer.stop finalizes the MP4 file; it is
        // skipped when the muxer never started, which happens when no format change was seen.
        if (trackIndex != -1) {
            muxer.stop();
        }
        muxer.release();
        encoder.release();
        // Later onFrame calls become no-ops.
        encoder = null;
    }

}
