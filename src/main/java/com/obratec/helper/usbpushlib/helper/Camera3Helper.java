/*
 * Runs a camera2 preview on a background handler thread, sending frames both to a TextureView and
 * to a second Surface such as an encoder input. start creates the thread once and posts
 * openCamera. openCamera picks a camera by facing, chooses the output size nearest 1280x720 in
 * area and opens the device; once it is open, it builds a capture session with both targets and a
 * repeating record request. switchCamera and close post their work to the same thread, so opening,
 * closing and reopening happen in the order they were asked for.
 */
package com.obratec.helper.usbpushlib.helper;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera2 preview on a TextureView plus a second output: the Surface that
 * PreViewCallBack.getPreView(width, height) returns for the chosen size (an encoder's input).
 * Starts with the back camera; switchCamera reopens with the other one and asks for a new surface.
 * A subclass may pick the output sizes, the request template and the second output itself.
 */
public class Camera3Helper {
    private static final String TAG = "Camera3Helper";
    /**
     * Target size 1280x720, an area of 921600 pixels, that chooseSize compares each listed size
     * against.
     */
    private static final int WANT_WIDTH = 1280;
    private static final int WANT_HEIGHT = 720;

    public interface PreViewCallBack {
        /** Called with the camera's output size each time the camera opens; may return null. */
        Surface getPreView(int width, int height);
    }

    private final CameraManager cameraManager;
    private final PreViewCallBack preViewCallBack;
    private TextureView textureView;
    /**
     * False means the back camera. switchCamera flips it before the reopen is posted, so
     * openCamera reads the new value.
     */
    private boolean front;
    private HandlerThread thread;
    private Handler handler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;

    public Camera3Helper(Context context, PreViewCallBack preViewCallBack) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.preViewCallBack = preViewCallBack;
    }

    public boolean isFront() {
        return front;
    }

    public void start(TextureView textureView) {
        this.textureView = textureView;
        // A second start reuses the running thread and only posts another open.
        if (thread == null) {
            thread = new HandlerThread("Camera3Helper");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        handler.post(this::openCamera);
    }

    public void switchCamera() {
        if (handler == null) {
            return;
        }
        front = !front;
        handler.post(() -> {
            closeCamera();
            openCamera();
        });
    }

    public void close() {
        if (handler == null) {
            return;
        }
        // closeCamera is queued before quitSafely, which still runs messages already queued, so
        // the camera closes on its thread before the thread ends. The fields are cleared so the
        // next start makes a new thread.
        handler.post(this::closeCamera);
        thread.quitSafely();
        thread = null;
        handler = null;
    }

    private void openCamera() {
        try {
            String cameraId = null;
            int want = front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            for (String id : cameraManager.getCameraIdList()) {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // The first id is taken as a fallback and is replaced by each id with the wanted
                // facing, so the last matching camera wins. With ids 0 (back) and 1 (front) and
                // front wanted, 1 is chosen; with no front camera, 0 is chosen.
                if (cameraId == null || (facing != null && facing == want)) {
                    cameraId = id;
                }
            }
            if (cameraId == null) {
                Log.e(TAG, "no camera");
                return;
            }
            StreamConfigurationMap map = cameraManager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            final Size size = chooseSize(map == null ? null : outputSizes(map));
            // The callbacks keep this handler even if close later clears the field.
            final Handler cameraHandler = handler;
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    // The session is built only after the device has opened, on the camera thread.
                    createSession(size, cameraHandler);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "camera error " + error);
                    camera.close();
                    cameraDevice = null;
                }
            }, cameraHandler);
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    private void createSession(Size size, final Handler cameraHandler) {
        try {
            List<Surface> targets = new ArrayList<>();
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (texture != null) {
                // The preview buffers get the chosen size, so the TextureView and the second
                // output share one size.
                texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
                targets.add(new Surface(texture));
            }
            Surface output = output(size);
            if (output != null) {
                targets.add(output);
            }
            // Every target is added to one request, so each frame goes to both the preview and the
            // second output.
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(template());
            for (Surface target : targets) {
                builder.addTarget(target);
            }
            cameraDevice.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    // The camera may have been closed or lost while the session was being set up;
                    // in that case the session is not used.
                    if (cameraDevice == null) {
                        return;
                    }
                    session = captureSession;
                    try {
                        // Continuous video autofocus is set on every repeating request.
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        session.setRepeatingRequest(builder.build(), null, cameraHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    Log.e(TAG, "capture session failed");
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /** The sizes the camera may give; the one nearest WANT_WIDTH x WANT_HEIGHT is taken. */
    protected Size[] outputSizes(StreamConfigurationMap map) {
        return map.getOutputSizes(SurfaceTexture.class);
    }

    protected int template() {
        return CameraDevice.TEMPLATE_RECORD;
    }

    /** The second output, for the size the camera opened with; null for none. */
    protected Surface output(Size size) {
        return preViewCallBack.getPreView(size.getWidth(), size.getHeight());
    }

    /**
     * The session is closed before the device, and both fields end null, so calling this twice
     * does nothing more.
     */
    protected void closeCamera() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /** The size nearest in area to WANT_WIDTH x WANT_HEIGHT; that size itself when none is listed. */
    private static Size chooseSize(Size[] sizes) {
        Size best = new Size(WANT_WIDTH, WANT_HEIGHT);
        long bestDiff = Long.MAX_VALUE;
        if (sizes != null) {
            for (Size s : sizes) {
                // Areas are compared as long values. For 1920x1080 the difference is 2073600 -
                // 921600 = 1152000; for 1280x960 it is 307200, so 1280x960 is chosen.
                long diff = Math.abs((long) s.getWidth() * s.getHeight() - (long) WANT_WIDTH * WANT_HEIGHT);
                // Strict less-than keeps the earlier size when two sizes are equally near.
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = s;
                }
            }
        }
        return best;
    }
}
