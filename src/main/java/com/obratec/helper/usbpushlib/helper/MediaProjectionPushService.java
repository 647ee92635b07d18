/*
 * Holds a screen-capture MediaProjection built from a permission result and reports display
 * rotation to a static listener. Clients bind through bindService, get the instance from
 * MediaProjectionBinder.getService, may call setNotificationEngine, then call createVirtualDisplay
 * with the permission result and read getMediaProjection. onCreate registers a
 * configuration-change receiver that turns the display rotation into degrees for
 * mRotationChangeCallBack. onDestroy unregisters that receiver, releases the virtual display,
 * stops the projection and leaves the foreground.
 */
package com.obratec.helper.usbpushlib.helper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

public class MediaProjectionPushService extends Service {
    private static final int ID_MEDIA_PROJECTION = 10086;

    public interface RotationChangeCallBack{
        void onRotate(int orientation);
    }
    /**
     * Static, so it outlives any one instance until myDestroy clears it; it receives degrees
     * computed by OrientationReciver.
     */
    public static RotationChangeCallBack mRotationChangeCallBack= null;
    private VirtualDisplay virtualDisplayMediaRecorder;
    private MediaProjection mediaProjection;
    private MediaProjectionManager mediaProjectionManager;
    private MediaProjectionNotificationEngine notificationEngine;

    private MediaProjectionCallback mMediaProjectionCallback;
    private OrientationReciver mOrientationReciver;
    @Override
    public void onCreate() {
        super.onCreate();
        addOrientationListener();
        // One instance is kept so that createVirtualDisplay registers and myDestroy unregisters
        // the same callback object.
        mMediaProjectionCallback = new MediaProjectionCallback();
    }

    public static void bindService(Context context, ServiceConnection connection){
        Intent intent = new Intent(context, MediaProjectionPushService.class);
        // BIND_AUTO_CREATE creates the service if needed; the service runs only while some client
        // stays bound.
        context.bindService(intent,connection,BIND_AUTO_CREATE);
    }

    public static void unbindService(Context context, ServiceConnection connection){
        context.unbindService(connection);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind, and each one returns this same service.
        return new MediaProjectionBinder();
    }

    public class MediaProjectionBinder extends Binder {
        public MediaProjectionPushService getService(){
            return MediaProjectionPushService.this;
        }
    }


    @Override
    public void onDestroy() {
        myDestroy();
        super.onDestroy();
    }

    private void myDestroy(){
        // The receiver is removed first so no rotation callback fires during teardown, and the
        // display is released before the projection is stopped.
        removeOrientationListener();
        stopMediaRecorder();
        mRotationChangeCallBack = null;
        if(mediaProjection !=null) {
            mediaProjection.stop();
            mediaProjection.unregisterCallback(mMediaProjectionCallback );
            // Clearing the field makes a repeated teardown skip this block.
            mediaProjection = null;
        }
        if(mediaProjectionManager !=null) {
            mediaProjectionManager = null;
        }
        // Passing true also removes the notification shown by showNotification.
        stopForeground(true);
    }

    private void stopMediaRecorder() {
        if(virtualDisplayMediaRecorder != null){
            virtualDisplayMediaRecorder.release();
            virtualDisplayMediaRecorder = null;
        }
    }

    private void showNotification() {
        // Without an engine, startForeground is skipped and the service stays a plain bound
        // service.
        if(notificationEngine== null) {
            return;
        }
        startForeground(ID_MEDIA_PROJECTION,notificationEngine.getNotification());
    }

    public void setNotificationEngine(MediaProjectionNotificationEngine notificationEngine){
        this.notificationEngine = notificationEngine;
    }

    public void createVirtualDisplay( int resultCode, Intent data){

        // With no result Intent there is nothing to build a projection from, so the service stops
        // itself; for a bound service this takes effect only after every client unbinds.
        if(data == null) {
            stopSelf();
            return;
        }
        // Foreground starts before getMediaProjection is called.
        showNotification();
        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if(mediaProjectionManager ==null){
            stopSelf();
            return;
        }
        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        if(mediaProjection ==null){
            stopSelf();
        } else {
            // Android 14 refuses createVirtualDisplay on a projection without a registered callback.
            mediaProjection.registerCallback(mMediaProjectionCallback, null);
        }
    }

    public MediaProjection getMediaProjection(){
        // Null until createVirtualDisplay succeeds, and null again after teardown.
        return mediaProjection;
    }


    //获取屏幕方向
    private class OrientationReciver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            WindowManager windowManager = getSystemService(WindowManager.class);
            int rotation = windowManager.getDefaultDisplay().getRotation();
            // Rotation constants 0 to 3 map to quarter turns, e.g. ROTATION_270 is 3, giving 3 *
            // 90 = 270 degrees.
            int orientation=rotation * 90;
            Log.i("ProjectionPushSer","onReceive Orientation: "+orientation);
            if(mRotationChangeCallBack != null){
                mRotationChangeCallBack.onRotate(orientation);
            }
        }
    }
    private void addOrientationListener(){
        removeOrientationListener();
        mOrientationReciver = new OrientationReciver();
        IntentFilter filter = new IntentFilter();
        // This action fires on any configuration change, so the callback may get the same
        // orientation more than once.
        filter.addAction("android.intent.action.CONFIGURATION_CHANGED");
        registerReceiver(mOrientationReciver,filter);
    }

    private void removeOrientationListener(){
        if(mOrientationReciver != null) {
            unregisterReceiver(mOrientationReciver);
        }
    }

    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.d("ProjectionPushSer","MediaProjectionCallback onStop()");
            super.onStop();
            // Releases the display when the projection stops, whoever stopped it.
            if (virtualDisplayMediaRecorder != null) {
                virtualDisplayMediaRecorder.release();
            }
        }
    }
}
