package com.obratec.helper.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera2 preview on a TextureView. Each frame also goes to an ImageReader (YUV_420_888); its three
 * planes are copied out and handed to Camera2Listener.onPreview on the camera thread.
 */
public class Camera2Helper {
    private static final String TAG = "Camera2Helper";
    /** Preview size asked for; the supported size nearest in area is taken. */
    private static final int WANT_WIDTH = 1280;
    private static final int WANT_HEIGHT = 720;

    public interface Camera2Listener {
        /**
         * y, u, v are the planes as the ImageReader gives them (u and v with pixel stride 2);
         * rowStride is the Y plane's row stride.
         */
        void onPreview(byte[] y, byte[] u, byte[] v, Size size, int rowStride);
    }

    private final CameraManager cameraManager;
    private final Camera2Listener listener;
    private TextureView textureView;
    private boolean front;
    private Size previewSize;
    private Handler handler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    private ImageReader imageReader;
    private byte[] y, u, v;

    public <T extends Context & Camera2Listener> Camera2Helper(T owner) {
        cameraManager = (CameraManager) owner.getSystemService(Context.CAMERA_SERVICE);
        listener = owner;
    }

    public boolean isFront() {
        return front;
    }

    public void start(TextureView textureView) {
        this.textureView = textureView;
        HandlerThread thread = new HandlerThread("Camera2Helper");
        thread.start();
        handler = new Handler(thread.getLooper());
        openCamera();
    }

    public void switchCamera() {
        front = !front;
        handler.post(() -> {
            closeCamera();
            openCamera();
        });
    }

    private void openCamera() {
        try {
            String cameraId = null;
            for (String id : cameraManager.getCameraIdList()) {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                int want = front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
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
            previewSize = chooseSize(map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888));
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(),
                    ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(this::onImage, handler);
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    createSession();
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
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    private void createSession() {
        try {
            List<Surface> targets = new ArrayList<>();
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (texture != null) {
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                targets.add(new Surface(texture));
            }
            targets.add(imageReader.getSurface());
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            for (Surface target : targets) {
                builder.addTarget(target);
            }
            cameraDevice.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    if (cameraDevice == null) {
                        return;
                    }
                    session = captureSession;
                    try {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        session.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    Log.e(TAG, "capture session failed");
                }
            }, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void onImage(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        Image.Plane[] planes = image.getPlanes();
        y = copy(planes[0].getBuffer(), y);
        u = copy(planes[1].getBuffer(), u);
        v = copy(planes[2].getBuffer(), v);
        int rowStride = planes[0].getRowStride();
        image.close();
        listener.onPreview(y, u, v, previewSize, rowStride);
    }

    private static byte[] copy(ByteBuffer buffer, byte[] into) {
        if (into == null || into.length != buffer.remaining()) {
            into = new byte[buffer.remaining()];
        }
        buffer.get(into);
        return into;
    }

    private void closeCamera() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /** The size nearest in area to WANT_WIDTH x WANT_HEIGHT; that size itself when none is listed. */
    private static Size chooseSize(Size[] sizes) {
        Size best = new Size(WANT_WIDTH, WANT_HEIGHT);
        long bestDiff = Long.MAX_VALUE;
        if (sizes != null) {
            for (Size s : sizes) {
                long diff = Math.abs((long) s.getWidth() * s.getHeight() - (long) WANT_WIDTH * WANT_HEIGHT);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = s;
                }
            }
        }
        return best;
    }
}
