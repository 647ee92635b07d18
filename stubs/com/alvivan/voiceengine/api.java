// Stand-in for the real-time audio/video SDK's entry class com.alvivan.voiceengine.api (SDK not
// served): keeps the engine's state (room, user, camera, server region), answers joins and leaves
// through the registered EventCallback, and while the camera runs hands a blank I420 frame to
// VideoMgr's frame callback every 66 ms. Nothing is sent over a network.
package com.alvivan.voiceengine;

public class api {
    public static final int EVENT_JOIN_OK = 0;
    public static final int EVENT_JOIN_FAILED = 1;
    public static final int EVENT_LEAVED = 2;
    public static final int EVENT_SHARE_START = 3;
    public static final int EVENT_SHARE_FAILED = 4;
    public static final int EVENT_KICKOUT = 5;

    public static final int CAMERA_WIDTH = 640;
    public static final int CAMERA_HEIGHT = 480;
    private static final int FRAME_INTERVAL_MS = 66;

    public interface EventCallback {
        void onEvent(int event, int errorCode, String roomId, Object param);
    }

    private static final Object sSharedEGLContext = new Object();
    private static EventCallback sCallback;
    private static String sUserId;
    private static String sRoomId;
    private static boolean sJoined;
    private static boolean sCapturing;
    private static boolean sFrontCamera = true;
    private static int sServerRegion;
    private static byte[] sBlankFrame;

    private static final Runnable sFramePump = new Runnable() {
        @Override
        public void run() {
            if (!sCapturing) return;
            VideoMgr.deliverFrame(sUserId, sBlankFrame, CAMERA_WIDTH, CAMERA_HEIGHT, System.currentTimeMillis());
            NativeEngine.handler().postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public static void setEventCallback(EventCallback callback) {
        sCallback = callback;
    }

    static EventCallback eventCallback() {
        return sCallback;
    }

    public static Object sharedEGLContext() {
        return sSharedEGLContext;
    }

    public static int setServerRegion(int region) {
        sServerRegion = region;
        return 0;
    }

    public static int getServerRegion() {
        return sServerRegion;
    }

    /**
     * Joins roomId as userId; the answer (EVENT_JOIN_OK or EVENT_JOIN_FAILED) comes later through
     * the EventCallback. Fails when the engine is not initialised or an id is empty.
     */
    public static int joinChannel(final String userId, final String roomId) {
        if (!NativeEngine.isInit() || userId == null || userId.isEmpty() || roomId == null || roomId.isEmpty()) {
            NativeEngine.postEvent(EVENT_JOIN_FAILED, -1, roomId, userId);
            return -1;
        }
        sUserId = userId;
        sRoomId = roomId;
        sJoined = true;
        NativeEngine.postEvent(EVENT_JOIN_OK, 0, roomId, userId);
        return 0;
    }

    public static int leaveChannel() {
        stopCapturer();
        ScreenRecorder.stopScreenRecorder();
        if (!sJoined) return -1;
        sJoined = false;
        NativeEngine.postEvent(EVENT_LEAVED, 0, sRoomId, sUserId);
        return 0;
    }

    public static boolean isJoined() {
        return sJoined;
    }

    public static String getRoomId() {
        return sRoomId;
    }

    public static String getUserId() {
        return sUserId;
    }

    public static int startCapturer() {
        if (!sJoined) return -1;
        if (sCapturing) return 0;
        if (sBlankFrame == null) {
            int ySize = CAMERA_WIDTH * CAMERA_HEIGHT;
            sBlankFrame = new byte[ySize * 3 / 2];
            java.util.Arrays.fill(sBlankFrame, 0, ySize, (byte) 16);
            java.util.Arrays.fill(sBlankFrame, ySize, sBlankFrame.length, (byte) 128);
        }
        sCapturing = true;
        NativeEngine.handler().postDelayed(sFramePump, FRAME_INTERVAL_MS);
        return 0;
    }

    public static int stopCapturer() {
        if (!sCapturing) return -1;
        sCapturing = false;
        NativeEngine.handler().removeCallbacks(sFramePump);
        return 0;
    }

    public static boolean isCapturing() {
        return sCapturing;
    }

    public static int switchCamera() {
        sFrontCamera = !sFrontCamera;
        return 0;
    }

    public static boolean isFrontCamera() {
        return sFrontCamera;
    }

    /**
     * Mixes an outside audio frame (e.g. the screen's sound) into the stream; only while joined.
     */
    public static int inputAudioFrameForMix(int streamId, byte[] data, int length, YMAudioFrameInfo info, long timestamp) {
        return sJoined && data != null && length <= data.length ? 0 : -1;
    }

    /**
     * The server's side of a kick: this user signed in elsewhere, so the engine leaves the room
     * and reports EVENT_KICKOUT.
     */
    public static void kickOut() {
        stopCapturer();
        ScreenRecorder.stopScreenRecorder();
        sJoined = false;
        NativeEngine.postEvent(EVENT_KICKOUT, 0, sRoomId, sUserId);
    }

    static void reset() {
        stopCapturer();
        sJoined = false;
        sUserId = null;
        sRoomId = null;
    }
}
