/*
 * Receives video frames from the voice engine's VideoMgr callbacks and draws them on a single
 * SurfaceViewRenderer. setRender stores the target view with rotation 0, and deleteRender clears
 * it; frames arriving with no target are dropped. Byte-buffer callbacks split the raw buffer into
 * I420 Y, U and V planes, while GLES callbacks wrap a texture id and matrix. Both kinds of frame
 * carry the current rotation, which switchRotation steps by 90 degrees. pauseRender and
 * resumeRender toggle a flag that makes every frame callback return at once.
 */
package com.obratec.helper.youmi;

import android.util.Log;

import com.alvivan.voiceengine.VideoMgr;
import com.alvivan.voiceengine.video.SurfaceViewRenderer;
import com.alvivan.voiceengine.video.VideoBaseRenderer;

import java.nio.ByteBuffer;

public class MyVideoRenderer implements VideoMgr.VideoFrameCallback {
    private static final String TAG = "VideoRendererSample";
    private static final MyVideoRenderer instance = new MyVideoRenderer();
    private RenderInfo mRenderInfo;
    private boolean bPauseRender = false;


    private MyVideoRenderer() {
    }

    public static MyVideoRenderer getInstance() {
        return instance;
    }


    public void pauseRender() {
        bPauseRender = true;
    }

    public void resumeRender() {
        bPauseRender = false;
    }

    //为指定的对象设置一个渲染View
    public int setRender(SurfaceViewRenderer view) {
        // Each call replaces any earlier view and resets rotation to 0; the return value is always
        // 0.
        mRenderInfo = new RenderInfo(0, view);
        return 0;

    }

    //删除指定对象的渲染View
    public int deleteRender() {
        mRenderInfo = null;
        Log.d(TAG, "deleteRender");
        return 0;
    }

    @Override
    public void onVideoFrameCallback(String uid, byte[] videoBuffer, int type, int width, int height, int bufSize, long timestamp) {
        // Frames that arrive while paused are discarded, not queued for later.
        if (bPauseRender)
            return;
        if (mRenderInfo != null) {
            // Chroma rows are half as wide as luma rows, so a 640-pixel-wide frame gets strides
            // 640, 320 and 320.
            int[] strides = new int[3];
            strides[0] = width;
            strides[1] = width / 2;
            strides[2] = width / 2;
            ByteBuffer plane0 = null, plane1 = null, plane2 = null;
            // I420: Y plane followed by U and V planes of a quarter size each
            {
                // For 640x480 the Y plane is 307200 bytes and U and V are 76800 each. U starts at
                // offset 307200 and V at 384000, so videoBuffer must hold at least 460800 bytes or
                // arraycopy throws.
                int nYsize = width * height;
                int nUVsize = nYsize / 4;
                // arraycopy fills new arrays, so the planes do not share storage with videoBuffer.
                byte[] dataY = new byte[nYsize];
                byte[] dataU = new byte[nUVsize];
                byte[] dataV = new byte[nUVsize];
                System.arraycopy(videoBuffer, 0, dataY, 0, nYsize);
                System.arraycopy(videoBuffer, nYsize, dataU, 0, nUVsize);
                System.arraycopy(videoBuffer, nYsize + nUVsize, dataV, 0, nUVsize);

                plane0 = ByteBuffer.wrap(dataY);
                plane1 = ByteBuffer.wrap(dataU);
                plane2 = ByteBuffer.wrap(dataV);
            }

            ByteBuffer[] planes = new ByteBuffer[3];
            planes[0] = plane0;
            planes[1] = plane1;
            planes[2] = plane2;
            VideoBaseRenderer.I420Frame frame = new VideoBaseRenderer.I420Frame(width, height, mRenderInfo.rotation, strides, planes);
            mRenderInfo.view.renderFrame(frame);

        }
    }

    @Override
    public void onVideoFrameMixed(byte[] videoBuffer, int type, int width, int height, int bufSize, long timestamp) {
        if (bPauseRender)
            return;
        if (mRenderInfo != null) {
            int[] strides = new int[3];
            strides[0] = width;
            strides[1] = width / 2;
            strides[2] = width / 2;
            ByteBuffer plane0 = null, plane1 = null, plane2 = null;
            // I420: Y plane followed by U and V planes of a quarter size each
            {
                int nYsize = width * height;
                int nUVsize = nYsize / 4;
                byte[] dataY = new byte[nYsize];
                byte[] dataU = new byte[nUVsize];
                byte[] dataV = new byte[nUVsize];
                System.arraycopy(videoBuffer, 0, dataY, 0, nYsize);
                System.arraycopy(videoBuffer, nYsize, dataU, 0, nUVsize);
                System.arraycopy(videoBuffer, nYsize + nUVsize, dataV, 0, nUVsize);

                plane0 = ByteBuffer.wrap(dataY);
                plane1 = ByteBuffer.wrap(dataU);
                plane2 = ByteBuffer.wrap(dataV);
            }

            ByteBuffer[] planes = new ByteBuffer[3];
            planes[0] = plane0;
            planes[1] = plane1;
            planes[2] = plane2;
            VideoBaseRenderer.I420Frame frame = new VideoBaseRenderer.I420Frame(width, height, mRenderInfo.rotation, strides, planes);
            mRenderInfo.view.renderFrame(frame);
        }
    }

    @Override
    public void onVideoFrameCallbackGLES(String uid, int type, int textureId, float[] mtx, int width, int height, long timestamp) {
        if (bPauseRender)
            return;
        if (mRenderInfo != null) {
            // type 7 marks an OES texture
            VideoBaseRenderer.I420Frame frame = new VideoBaseRenderer.I420Frame(width, height, 0, textureId, mtx, type == 7);
            frame.rotationDegree = mRenderInfo.rotation;
            mRenderInfo.view.renderFrame(frame);
        }
    }

    @Override
    public void onVideoFrameMixedGLES(int type, int textureId, float[] mtx, int width, int height, long timestamp) {
        if (bPauseRender)
            return;
        if (mRenderInfo != null) {
            // type 7 marks an OES texture
            VideoBaseRenderer.I420Frame frame = new VideoBaseRenderer.I420Frame(width, height, 0, textureId, mtx, type == 7);
            frame.rotationDegree = mRenderInfo.rotation;
            mRenderInfo.view.renderFrame(frame);
        }
    }

    @Override
    public int onVideoRenderFilterCallback(int dataType, int width, int height, int dataSize, int user) {
        // Returns 0 for every call and ignores its arguments.
        return 0;
    }

    public void switchRotation(String uid) {
        // The uid is ignored, since only one render target is held.
        if (mRenderInfo != null) {

            mRenderInfo.rotation += 90;
            // Rotation cycles 0, 90, 180, 270 and back to 0; for example, 270 plus 90 gives 360,
            // which is reset to 0.
            mRenderInfo.rotation = mRenderInfo.rotation == 360 ? 0 : mRenderInfo.rotation;
        }
    }

    public void init() {
    }
    //RenderInfo包含的信息，旋转的角度和一个SurfaceViewRenderer
    public class RenderInfo {
        /**
         * The fields are public because switchRotation changes rotation in place and the frame
         * callbacks read both fields.
         */
        public RenderInfo(int rotation, SurfaceViewRenderer view) {
            this.rotation = rotation;
            this.view = view;
        }

        public int rotation;
        public SurfaceViewRenderer view;
    }


}
