/*
 * Singleton that drives screen capture. startPushStreamService asks the system for capture consent
 * through startActivityForResult and binds MediaProjectionPushService. The activity must then
 * forward onActivityResult to createVirtualDisplay. stopService unbinds and resets the state. A
 * non-null mediaProjectionManager marks a session in progress, so another start is ignored until
 * stopService. The notification engine is passed to the service when it connects, so it must be
 * set before starting.
 */
package com.obratec.helper.usbpushlib.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;

public class MediaProjectionPushHelper {

    /**
     * The consent request is sent with this code, and createVirtualDisplay ignores results that
     * carry any other.
     */
    public static final int REQUEST_CODE = 10086;

    private ServiceConnection serviceConnection;
    private MediaProjectionPushService mediaProjectionPushService;
    private MediaProjectionNotificationEngine notificationEngine;
    private MediaProjectionManager mediaProjectionManager;

    /**
     * The instance is created on the first getInstance call, and class initialization guarantees
     * there is only one.
     */
    private static class InstanceHolder {
        private static final MediaProjectionPushHelper instance = new MediaProjectionPushHelper();
    }

    public static MediaProjectionPushHelper getInstance() {
        return InstanceHolder.instance;
    }

    private MediaProjectionPushHelper() {

    }

    public void setNotificationEngine(MediaProjectionNotificationEngine notificationEngine) {
        this.notificationEngine = notificationEngine;
    }

    /*** 开启服务，需要在 for result 中调用 createVirtualDisplay */
    public void startPushStreamService(Activity activity) {
        if (mediaProjectionManager != null) {
            // 已经开启过服务
            return;
        }
        // If the system service is unavailable, no consent screen is launched but the service is
        // still bound, and the manager stays null so a later call runs again.
        mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager != null) {
            activity.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
        }
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only this service's own binder type is accepted. The engine is copied at connect
                // time, so a later setNotificationEngine call does not reach a service that is
                // already connected.
                if (service instanceof MediaProjectionPushService.MediaProjectionBinder) {
                    mediaProjectionPushService = ((MediaProjectionPushService.MediaProjectionBinder) service).getService();
                    mediaProjectionPushService.setNotificationEngine(notificationEngine);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mediaProjectionPushService = null;
            }
        };
        MediaProjectionPushService.bindService(activity, serviceConnection);
    }

    /*** 关闭服务*/
    public void stopService(Context context) {
        // The service reference is cleared first so createVirtualDisplay and getMediaProjection
        // stop using it at once; nulling the manager lets the next start run again.
        mediaProjectionPushService = null;
        if (serviceConnection != null) {
            MediaProjectionPushService.unbindService(context, serviceConnection);
            serviceConnection = null;
        }
        mediaProjectionManager = null;
    }

    /*** runs only when it is in Activity onActivityResult()*/
    public void createVirtualDisplay(int requestCode, int resultCode, Intent data) {
        // The consent result is dropped if the service has not connected yet, if the request code
        // is not REQUEST_CODE, or if the user declined (result not RESULT_OK).
        if (mediaProjectionPushService == null) return;
        if (requestCode != REQUEST_CODE) return;
        if (resultCode != Activity.RESULT_OK) return;
        mediaProjectionPushService.createVirtualDisplay(resultCode, data);
    }

    public MediaProjection getMediaProjection() {
        // Returns null while no service is connected; otherwise the service's own projection is
        // returned.
        return mediaProjectionPushService == null ? null : mediaProjectionPushService.getMediaProjection();
    }
}
