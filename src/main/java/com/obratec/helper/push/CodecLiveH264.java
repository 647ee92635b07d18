package com.obratec.helper.push;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.Log;
import android.view.Surface;

import com.obratec.helper.App;

import java.nio.ByteBuffer;

/**
 * Encodes the projection's screen to H.264 (the encoder's input surface is the VirtualDisplay's
 * target) and sends each encoded frame through the PushSocketLive, SPS/PPS in front of every key
 * frame. startLive() sets up and starts the thread; interrupt() ends it and frees the codec.
 */
public class CodecLiveH264 extends Thread {
    private static final String TAG = "CodecLiveH264";
    private final PushSocketLive pushSocketLive;
    private final MediaProjection mediaProjection;
    private MediaCodec mediaCodec;
    private VirtualDisplay virtualDisplay;
    private byte[] configBytes;

    public CodecLiveH264(PushSocketLive pushSocketLive, MediaProjection mediaProjection) {
        super(TAG);
        this.pushSocketLive = pushSocketLive;
        this.mediaProjection = mediaProjection;
    }

    public void startLive() {
        // Same size order as the header PushSocketLive sent: width x height in orientation 1.
        int width = Integer.parseInt(App.Companion.getWidth());
        int height = Integer.parseInt(App.Companion.getHeight());
        if (App.Companion.getOrientation() != 1) {
            int w = width;
            width = height;
            height = w;
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, Integer.parseInt(App.Companion.getVideoBitRate()));
            format.setInteger(MediaFormat.KEY_FRAME_RATE, Integer.parseInt(App.Companion.getVideoFrameRate()));
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface surface = mediaCodec.createInputSurface();
            int dpi = App.Companion.instance().getResources().getDisplayMetrics().densityDpi;
            virtualDisplay = mediaProjection.createVirtualDisplay(TAG, width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface, null, null);
            mediaCodec.start();
            start();
        } catch (Exception e) {
            Log.e(TAG, "startLive failed", e);
        }
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!isInterrupted()) {
                int index = mediaCodec.dequeueOutputBuffer(info, 10000);
                if (index < 0) {
                    continue;
                }
                ByteBuffer buffer = mediaCodec.getOutputBuffer(index);
                byte[] data = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(data);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    configBytes = data;
                } else if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && configBytes != null) {
                    byte[] frame = new byte[configBytes.length + data.length];
                    System.arraycopy(configBytes, 0, frame, 0, configBytes.length);
                    System.arraycopy(data, 0, frame, configBytes.length, data.length);
                    pushSocketLive.sendData(frame);
                } else {
                    pushSocketLive.sendData(data);
                }
                mediaCodec.releaseOutputBuffer(index, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "encode stopped", e);
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        try {
            mediaCodec.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaCodec.release();
    }
}
