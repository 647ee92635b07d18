/*
 * Drives the voice engine's room for network casting: callers set the user id, room id, region and
 * share size, then call init with camera or screen share. If the room is not joined yet, init
 * remembers the type and joins, and the join event later starts that type. Engine events are
 * posted to the main thread. There they update the joined flag and tell MainActivity to hide its
 * loading dialog, report share success or failure, or show the logged-out screen. unInit leaves
 * the room and forgets any pending start.
 */
package com.obratec.helper.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvivan.voiceengine.ScreenRecorder;
import com.alvivan.voiceengine.VideoMgr;
import com.alvivan.voiceengine.api;
import com.obratec.helper.ui.MainActivity;
import com.obratec.helper.youmi.MyVideoRenderer;

/**
 * @Description 网络投屏管理类：加入用户的直播间后，打开摄像头或共享屏幕
 */
public class YoumiManager implements api.EventCallback {
    private static final String TAG = "YoumiManager";
    public static final int TYPE_CAMERA = 1;
    public static final int TYPE_SHARE = 2;

    private Activity mActivity;
    private Handler mHandler;
    private String local_user_id = "";
    private String currentRoomID = "";
    /**
     * The default share size is portrait, 1080 wide by 1920 high, and is used unless the setters
     * change it before a share starts.
     */
    private int mVideoShareWidth = 1080;
    private int mVideoShareHeight = 1920;
    private int serverRegion = 0;
    /**
     * What to start once the room is joined: 1 camera, 2 screen share.
     */
    private int mPendingType = 0;
    /**
     * Set only by the join event; cleared on leave, kick-out, unInit and initHandler. init joins
     * again whenever it is false.
     */
    private boolean isJoined = false;

    private YoumiManager() {

    }

    /**
     * The Holder class is loaded only on the first getInstance call, and the JVM initialises it
     * once, so all callers share one instance.
     */
    private static class Holder {
        private static final YoumiManager YOUMI_MANAGER = new YoumiManager();
    }

    public static YoumiManager getInstance() {
        return Holder.YOUMI_MANAGER;
    }

    /**
     * The SDK's events are handed to the UI thread; its camera frames go to MyVideoRenderer.
     */
    public void initHandler(Activity activity) {
        mActivity = activity;
        mHandler = new Handler(Looper.getMainLooper());
        // A new MainActivity has just (re)started the engine, so no room is joined yet.
        isJoined = false;
        api.setEventCallback(this);
        VideoMgr.setVideoFrameCallback(MyVideoRenderer.getInstance());
    }

    public void setLocal_user_id(String local_user_id) {
        this.local_user_id = local_user_id;
    }

    public void setCurrentRoomID(String currentRoomID) {
        this.currentRoomID = currentRoomID;
    }

    public void setMVideoShareWidth(int width) {
        this.mVideoShareWidth = width;
    }

    public void setMVideoShareHeight(int height) {
        this.mVideoShareHeight = height;
    }

    public void setServerRegion(int serverRegion) {
        this.serverRegion = serverRegion;
    }

    /**
     * 1 opens the camera, 2 shares the screen; the room is joined first when needed.
     */
    public void init(int type) {
        mPendingType = type;
        if (isJoined) {
            start(type);
            return;
        }
        // The region is handed to the engine before the join, and the join result comes back
        // through onEvent.
        api.setServerRegion(serverRegion);
        api.joinChannel(local_user_id, currentRoomID);
    }

    private void start(int type) {
        // Cleared first so a later join event does not start the same type again; type 0 starts
        // nothing.
        mPendingType = 0;
        if (type == TYPE_CAMERA) {
            api.startCapturer();
            // The camera needs no further answer, so the loading dialog closes at once. For a
            // share, the dialog stays until EVENT_SHARE_START or a failure event, unless
            // startScreenRecorder returns false.
            hideDialogLoading();
        } else if (type == TYPE_SHARE) {
            // The share starts once the capture permission is granted (onActivityResult).
            if (!ScreenRecorder.startScreenRecorder(mActivity, mVideoShareWidth, mVideoShareHeight)) {
                hideDialogLoading();
            }
        }
    }

    public void stopCamera() {
        api.stopCapturer();
    }

    public void switchCamera() {
        api.switchCamera();
    }

    /**
     * Ends a running screen share; returns whether one was running.
     */
    public boolean isOpenShare() {
        boolean open = ScreenRecorder.isScreenRecording();
        if (open) {
            stopScreenRecorder();
        }
        return open;
    }

    public void stopScreenRecorder() {
        ScreenRecorder.stopScreenRecorder();
    }

    public void unInit() {
        mPendingType = 0;
        isJoined = false;
        api.leaveChannel();
    }

    @Override
    public void onEvent(final int event, final int errorCode, final String roomId, Object param) {
        Log.d(TAG, "onEvent: " + event + " error:" + errorCode + " room:" + roomId);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case api.EVENT_JOIN_OK:
                        isJoined = true;
                        // Starts what init asked for; for example, init(2) before joining leads
                        // here to the screen share.
                        start(mPendingType);
                        break;
                    case api.EVENT_JOIN_FAILED:
                    case api.EVENT_SHARE_FAILED:
                        // Dropping the pending type keeps a later join event from starting the
                        // failed request.
                        mPendingType = 0;
                        hideDialogLoading();
                        // The share did not start (e.g. capture permission refused): the label goes back.
                        MainActivity failed = MainActivity.Companion.getInstance();
                        if (failed != null) {
                            failed.onShareScreenFailed();
                        }
                        break;
                    case api.EVENT_SHARE_START:
                        MainActivity activity = MainActivity.Companion.getInstance();
                        if (activity != null) {
                            activity.onShareScreenSuccess();
                        }
                        hideDialogLoading();
                        break;
                    case api.EVENT_LEAVED:
                        isJoined = false;
                        break;
                    // Cleared so the next init joins the room again.
                    case api.EVENT_KICKOUT:
                        isJoined = false;
                        MainActivity main = MainActivity.Companion.getInstance();
                        if (main != null) {
                            main.showLoginOut();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // Before initHandler has run there is no handler, and the event is handled on the thread
        // that delivered it.
        if (mHandler != null) {
            mHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    private void hideDialogLoading() {
        MainActivity activity = MainActivity.Companion.getInstance();
        if (activity != null) {
            activity.hideDialogLoading();
        }
    }
}
