// Stand-in for the SDK's com.alvivan.voiceengine.video.RendererCommon (SDK not served): the
// renderer's scaling types and event listener.
package com.alvivan.voiceengine.video;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
