// Stand-in for the SDK's com.alvivan.voiceengine.video.SurfaceViewRenderer (SDK not served): a
// SurfaceView usable in layouts that takes the frames handed to renderFrame, keeps the newest one
// and reports the first frame and size changes to its RendererEvents. It draws no video.
package com.alvivan.voiceengine.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EglBase.Context eglContext;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private int backgroundColor;
    private volatile VideoBaseRenderer.I420Frame lastFrame;
    private volatile int frameCount;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        eglContext = sharedContext;
        rendererEvents = events;
        frameCount = 0;
        lastFrame = null;
    }

    public void setScalingType(RendererCommon.ScalingType type) {
        scalingType = type;
        requestLayout();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /** Colour (0..255 per channel) shown around the video. */
    public void setRenderBackgroundColor(int r, int g, int b, int a) {
        backgroundColor = (a << 24) | (r << 16) | (g << 8) | b;
    }

    public void renderFrame(final VideoBaseRenderer.I420Frame frame) {
        lastFrame = frame;
        frameCount++;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean first = frameWidth == 0 && frameHeight == 0;
                if (frame.width != frameWidth || frame.height != frameHeight || frame.rotationDegree != frameRotation) {
                    frameWidth = frame.width;
                    frameHeight = frame.height;
                    frameRotation = frame.rotationDegree;
                    if (rendererEvents != null) {
                        if (first) rendererEvents.onFirstFrameRendered();
                        rendererEvents.onFrameResolutionChanged(frameWidth, frameHeight, frameRotation);
                    }
                }
                invalidate();
            }
        });
    }

    /** Lets go of the EGL context, the events and the last frame. */
    public void release() {
        eglContext = null;
        rendererEvents = null;
        lastFrame = null;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public VideoBaseRenderer.I420Frame getLastFrame() {
        return lastFrame;
    }
}
