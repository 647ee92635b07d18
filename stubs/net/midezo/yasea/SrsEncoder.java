// Stand-in for net.midezo.yasea.SrsEncoder of the yasea streaming library, whose pixel conversions
// run in native code (libyuv) that is not available here. Only the members the app calls, done in
// plain Java: RGBA (ImageReader plane) -> I420 (BT.601, limited range) and I420 -> NV12.
package net.midezo.yasea;

import java.nio.ByteBuffer;

public class SrsEncoder {

    /**
     * Converts an RGBA_8888 frame, rows rowStride bytes apart, to I420 (Y plane, then U, then V,
     * chroma from the average of each 2x2 block). i420 needs width * height * 3 / 2 bytes.
     */
    public static void rgbaByteBufferToYuv(ByteBuffer rgba, byte[] i420, int width, int height, int rowStride) {
        int base = rgba.position();
        int uOffset = width * height;
        int vOffset = uOffset + (width / 2) * (height / 2);
        for (int y = 0; y < height; y++) {
            int row = base + y * rowStride;
            for (int x = 0; x < width; x++) {
                int p = row + x * 4;
                int r = rgba.get(p) & 0xff, g = rgba.get(p + 1) & 0xff, b = rgba.get(p + 2) & 0xff;
                i420[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            }
        }
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) {
                int r = 0, g = 0, b = 0;
                for (int k = 0; k < 4; k++) {
                    int p = base + (2 * y + k / 2) * rowStride + (2 * x + k % 2) * 4;
                    r += rgba.get(p) & 0xff;
                    g += rgba.get(p + 1) & 0xff;
                    b += rgba.get(p + 2) & 0xff;
                }
                r /= 4;
                g /= 4;
                b /= 4;
                int c = y * (width / 2) + x;
                i420[uOffset + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                i420[vOffset + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
    }

    /** I420 (planar U then V) to NV12 (Y plane, then interleaved U,V). */
    public static void I420ToNv12(byte[] i420, byte[] nv12, int width, int height) {
        int ySize = width * height;
        int cSize = (width / 2) * (height / 2);
        System.arraycopy(i420, 0, nv12, 0, ySize);
        for (int i = 0; i < cSize; i++) {
            nv12[ySize + 2 * i] = i420[ySize + i];
            nv12[ySize + 2 * i + 1] = i420[ySize + cSize + i];
        }
    }
}
