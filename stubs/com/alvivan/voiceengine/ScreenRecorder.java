// Stand-in for the SDK's com.alvivan.voiceengine.ScreenRecorder (SDK not served): asks the screen
// capture permission with SCREEN_RECODER_REQUEST_CODE through
// MediaProjectionManager.createScreenCaptureIntent; the answer, handed on through onActivityResult,
// starts the share (EVENT_SHARE_START) or refuses it (EVENT_SHARE_FAILED). No frames are encoded.
package com.alvivan.voiceengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

public class ScreenRecorder {
    public static final int SCREEN_RECODER_REQUEST_CODE = 1009;

    private static boolean sRecording;
    private static boolean sRequesting;
    private static int sWidth;
    private static int sHeight;
    private static String sNotificationTitle;
    private static String sNotificationContent;

    public static boolean startScreenRecorder(Activity activity, int width, int height) {
        if (activity == null || sRecording) return false;
        sWidth = width;
        sHeight = height;
        MediaProjectionManager manager =
                (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        sRequesting = true;
        activity.startActivityForResult(manager.createScreenCaptureIntent(), SCREEN_RECODER_REQUEST_CODE);
        return true;
    }

    /** Text of the foreground notification shown while the screen is captured (API 29+). */
    public static void setScreenRecordNotification(String title, String content) {
        sNotificationTitle = title;
        sNotificationContent = content;
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SCREEN_RECODER_REQUEST_CODE || !sRequesting) return false;
        sRequesting = false;
        if (resultCode == Activity.RESULT_OK && data != null && api.isJoined()) {
            sRecording = true;
            NativeEngine.postEvent(api.EVENT_SHARE_START, 0, api.getRoomId(), sWidth + "x" + sHeight);
        } else {
            NativeEngine.postEvent(api.EVENT_SHARE_FAILED, resultCode == Activity.RESULT_OK ? -1 : resultCode,
                    api.getRoomId(), null);
        }
        return true;
    }

    public static boolean stopScreenRecorder() {
        sRequesting = false;
        if (!sRecording) return false;
        sRecording = false;
        return true;
    }

    public static boolean isScreenRecording() {
        return sRecording;
    }

    public static int getShareWidth() {
        return sWidth;
    }

    public static int getShareHeight() {
        return sHeight;
    }
}
