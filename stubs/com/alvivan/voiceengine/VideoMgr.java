// Stand-in for the SDK's com.alvivan.voiceengine.VideoMgr (SDK not served): holds the one video
// frame callback and hands it the engine's I420 frames.
package com.alvivan.voiceengine;

public class VideoMgr {
    public interface VideoFrameCallback {
        void onVideoFrameCallback(String uid, byte[] videoBuffer, int type, int width, int height, int bufSize, long timestamp);

        void onVideoFrameMixed(byte[] videoBuffer, int type, int width, int height, int bufSize, long timestamp);

        void onVideoFrameCallbackGLES(String uid, int type, int textureId, float[] mtx, int width, int height, long timestamp);

        void onVideoFrameMixedGLES(int type, int textureId, float[] mtx, int width, int height, long timestamp);

        int onVideoRenderFilterCallback(int dataType, int width, int height, int dataSize, int user);
    }

    /** Frame type of a raw I420 buffer. */
    public static final int FRAME_TYPE_I420 = 0;

    private static VideoFrameCallback sCallback;

    public static void setVideoFrameCallback(VideoFrameCallback callback) {
        sCallback = callback;
    }

    static void deliverFrame(String uid, byte[] buffer, int width, int height, long timestamp) {
        VideoFrameCallback callback = sCallback;
        if (callback != null) {
            callback.onVideoFrameCallback(uid, buffer, FRAME_TYPE_I420, width, height, buffer.length, timestamp);
        }
    }
}
