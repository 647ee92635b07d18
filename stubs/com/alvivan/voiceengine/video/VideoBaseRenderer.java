// Stand-in for the SDK's com.alvivan.voiceengine.video.VideoBaseRenderer (SDK not served): the
// frame a renderer draws, either three I420 planes or an (OES) texture.
package com.alvivan.voiceengine.video;

import java.nio.ByteBuffer;

public class VideoBaseRenderer {
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public ByteBuffer[] yuvPlanes;
        public final boolean yuvFrame;
        public final float[] samplingMatrix;
        public int textureId;
        public final boolean isOES;
        public int rotationDegree;

        public I420Frame(int width, int height, int rotationDegree, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
            this.yuvFrame = true;
            this.samplingMatrix = null;
            this.isOES = false;
        }

        public I420Frame(int width, int height, int rotationDegree, int textureId, float[] samplingMatrix, boolean isOES) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvStrides = null;
            this.yuvPlanes = null;
            this.yuvFrame = false;
            this.textureId = textureId;
            this.samplingMatrix = samplingMatrix;
            this.isOES = isOES;
        }
    }
}
