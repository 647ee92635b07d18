package com.obratec.helper.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import com.obratec.helper.usbpushlib.helper.Camera3Helper;

import java.nio.ByteBuffer;

/**
 * Camera2 preview on a TextureView (Camera3Helper's). The second output is an ImageReader
 * (YUV_420_888): each frame's three planes are copied out and handed to Camera2Listener.onPreview
 * on the camera thread.
 */
public class Camera2Helper extends Camera3Helper {

    public interface Camera2Listener {
        /**
         * y, u, v are the planes as the ImageReader gives them (u and v with pixel stride 2);
         * rowStride is the Y plane's row stride.
         */
        void onPreview(byte[] y, byte[] u, byte[] v, Size size, int rowStride);
    }

    private final Camera2Listener listener;
    private Size previewSize;
    private ImageReader imageReader;
    private byte[] y, u, v;

    public <T extends Context & Camera2Listener> Camera2Helper(T owner) {
        super(owner, null);
        listener = owner;
    }

    @Override
    protected Size[] outputSizes(StreamConfigurationMap map) {
        return map.getOutputSizes(ImageFormat.YUV_420_888);
    }

    @Override
    protected int template() {
        return CameraDevice.TEMPLATE_PREVIEW;
    }

    @Override
    protected Surface output(Size size) {
        previewSize = size;
        imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
        imageReader.setOnImageAvailableListener(this::onImage, null);
        return imageReader.getSurface();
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

    @Override
    protected void closeCamera() {
        super.closeCamera();
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }
}
