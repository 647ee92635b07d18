package com.obratec.helper.push;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.util.Log;

import com.obratec.helper.App;
import com.obratec.helper.usbpushlib.media.USBEncoder;

import java.util.Arrays;

/**
 * Encodes the projection's screen to H.264 with USBEncoder (the VirtualDisplay draws on its input
 * surface; SPS/PPS go in front of every key frame) and sends each encoded frame through the
 * PushSocketLive. startLive() sets up and starts the thread; interrupt() ends it and frees the codec.
 */
public class CodecLiveH264 extends USBEncoder implements USBEncoder.EncoderListener {
    private static final String TAG = "CodecLiveH264";
    private final PushSocketLive pushSocketLive;
    private final MediaProjection mediaProjection;
    private final int[] size;
    private VirtualDisplay virtualDisplay;

    public CodecLiveH264(PushSocketLive pushSocketLive, MediaProjection mediaProjection) {
        this(pushSocketLive, mediaProjection, screenSize());
    }

    private CodecLiveH264(PushSocketLive pushSocketLive, MediaProjection mediaProjection, int[] size) {
        super(size[0], size[1], Integer.parseInt(App.Companion.getVideoBitRate()),
                Integer.parseInt(App.Companion.getVideoFrameRate()), null);
        setEncoderListener(this);
        this.pushSocketLive = pushSocketLive;
        this.mediaProjection = mediaProjection;
        this.size = size;
    }

    /** Same size order as the header PushSocketLive sent: width x height in orientation 1. */
    private static int[] screenSize() {
        int width = Integer.parseInt(App.Companion.getWidth());
        int height = Integer.parseInt(App.Companion.getHeight());
        return App.Companion.getOrientation() == 1 ? new int[]{width, height} : new int[]{height, width};
    }

    public void startLive() {
        try {
            init();
            int dpi = App.Companion.instance().getResources().getDisplayMetrics().densityDpi;
            virtualDisplay = mediaProjection.createVirtualDisplay(TAG, size[0], size[1], dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, getSurface(), null, null);
            start();
        } catch (Exception e) {
            Log.e(TAG, "startLive failed", e);
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        exit();
    }

    @Override
    public void onH264(byte[] buffer, int type, long ts) {
        // USBEncoder leaves 18 bytes in front of the frame and 1 behind it.
        pushSocketLive.sendData(Arrays.copyOfRange(buffer, 18, buffer.length - 1));
    }

    @Override
    public void onError(Throwable t) {
        Log.e(TAG, "encode stopped", t);
    }

    @Override
    public void onCloseH264() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
    }
}
