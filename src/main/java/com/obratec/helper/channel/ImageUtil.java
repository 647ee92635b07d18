/*
 * Rearranges raw YUV 4:2:0 frames, a full-size luma plane followed by quarter-size chroma, through
 * independent static methods that share no state. They pack planes into NV21, rotate NV21-style
 * frames by 90 or 270 degrees, swap chroma byte order between NV21 and NV12, and split NV12 chroma
 * into planes. Array sizes are not checked, so short buffers throw ArrayIndexOutOfBoundsException.
 */
package com.obratec.helper.channel;

public class ImageUtil {
    public static void yuvToNv21(byte[] y, byte[] u, byte[] v, byte[] nv21, int stride, int height) {
        //内存copy
        int offset = 0;
        System.arraycopy(y, 0, nv21, offset, y.length);
        // Chroma starts right after a stride-wide Y plane, so bytes copied from y beyond
        // stride*height are overwritten.
        offset = stride * height;

        // Takes every second byte of v and u, V first; with stride 4, height 2, y.length 8 and u,
        // v of length 4, it writes v[0],u[0],v[2],u[2] to 8..11.
        for (int i = 0, j = 0; offset < y.length + u.length / 2 + v.length / 2; i += 2, j += 2, offset += 2) {
            nv21[offset] = v[i];
            nv21[offset+1] = u[j];
        }
    }

    public static byte[] nv21_rotate_to_90(byte[] nv21, byte[] result,int stride, int height){
        int y_size = stride * height;

        int buffer_size = y_size * 3 / 2;
        int i = 0;

        // Each output row is one source column read bottom to top; tmp+1 goes back to the last row
        // one column right.
        int offset = (height - 1) * stride;
        for(int k=0;k<stride;k++){
            int tmp = offset;
            for(int j=height-1;j>=0;j--,offset -=stride){
                result[i++] = nv21[offset];
            }
            offset = tmp+1;
        }

        // Chroma fills backwards from the buffer end, rightmost column pair first, keeping each
        // pair's byte order so rows follow the luma column order.
        i = buffer_size -1;
        for(int k=stride-1;k>0;k-=2){
            offset = y_size;
            for(int j = 0;j<height/2;j++,offset+=stride){
                result[i--] = nv21[offset + k];
                result[i--] = nv21[offset + k - 1];
            }
        }
        return result;
    }

    public static byte[] rotateYUVDegree270AndMirror(byte[] data, byte[] imageBuffer, int imageWidth, int imageHeight)
    {
        // Rotate the Y luma
        int i = 0;
        for(int x = imageWidth - 1; x >= 0; x--)
        {
            // The read index reduces to (imageHeight-1-y)*imageWidth+x, so each column is read
            // bottom to top, rightmost column first.
            int offset = (imageHeight - 1) * imageWidth + x * 2;
            for(int y = 0; y < imageHeight; y++)
            {
                imageBuffer[i] = data[offset - (y * imageWidth + x)];
                i++;
            }
        }
        // Rotate the U and V color components
        i = imageWidth * imageHeight;
        for(int x = imageWidth - 1; x > 0; x = x - 2)
        {
            // Both reads resolve to chroma row imageHeight/2-1-y at columns x-1 and x, copying
            // pairs bottom to top in order.
            int offset = (imageHeight / 2 - 1) * imageWidth + x * 2 + (imageWidth * imageHeight);
            for(int y = 0; y < imageHeight / 2; y++)
            {
                imageBuffer[i] = data[offset - 2 - (y * imageWidth + x - 1)];
                i++;
                imageBuffer[i] = data[offset - (y * imageWidth + x)];
                i++;
            }
        }
        return imageBuffer;
    }

    public static byte[] rotateYUVDegree270(byte[] data, byte[] imageBuffer, int imageWidth, int imageHeight)
    {
        // Rotate the Y luma
        int i = 0;
        // Each output row is one source column read top to bottom, rightmost first; a 2x2 luma
        // 0,1,2,3 becomes 1,3,0,2.
        for(int x = imageWidth - 1; x >= 0; x--)
        {
            int offset =  x;
            for(int y = 0; y < imageHeight; y++)
            {
                imageBuffer[i] = data[offset+y*imageWidth];
                i++;
            }
        }
        // Rotate the U and V color components
        i = imageWidth * imageHeight;
        // Chroma pairs go column pair by column pair from the right, rows top to bottom, byte
        // order kept.
        for(int x = imageWidth - 1; x > 0; x = x - 2)
        {
            int offset = imageWidth * imageHeight;
            for(int y = 0; y < imageHeight / 2; y++)
            {
                imageBuffer[i] = data[ offset + y * imageWidth + x - 1];
                i++;
                imageBuffer[i] = data[ offset + y * imageWidth + x];
                i++;
            }
        }
        return imageBuffer;
    }

    public static byte[] nv21toNV12(byte[] nv21, byte[] nv12) {
        int size = nv21.length;
        byte[] result = new byte[size];
        // Two thirds of a 4:2:0 length is the luma size; a 12-byte 4x2 frame copies 8 bytes, then
        // swaps 8/9 and 10/11.
        int len = size * 2 / 3;
        System.arraycopy(nv21, 0, result, 0, len);
        int i = len;
        while (i < size - 1) {
            result[i] = nv21[i + 1];
            result[i + 1] = nv21[i];
            i += 2;
        }
        return result;
    }

    public static   void NV21ToNV12(byte[] nv21,byte[] nv12,int width, int height){
        // Null arrays return without writing anything.
        if(nv21 == null || nv12 == null) return;
        int framesize = width*height;
        int i = 0,j = 0;
        System.arraycopy(nv21, 0, nv12, 0, framesize);
        for (i = 0; i < framesize; i++) {
            nv12[i] = nv21[i];
        }
        // These two loops swap each chroma byte pair, turning VU order into UV.
        for (j = 0; j < framesize/2; j+=2) {
            nv12[framesize + j + 1] = nv21[j+framesize];
        }
        for (j = 0; j < framesize/2; j+=2) {
            nv12[framesize + j] = nv21[j+framesize+1];
        }
    }

    public static byte[] NV12ToYuv420P(byte[] yuv, int w, int h){
        byte [] buf = new byte[yuv.length];
        int framesize = w * h;
        int i = 0, j = 0;

        for (i = 0; i < framesize; i++) {
            buf[i] = yuv[i];
        }

        // Even chroma bytes fill the plane at framesize, odd ones the plane at framesize*5/4; for
        // 4x2, bytes 8,10 go to 8,9 and 9,11 to 10,11.
        for (j = 0; j < framesize / 2; j += 2) {
            buf[framesize + j/2] = yuv[j + framesize];
        }
        for (j = 1; j < framesize / 2; j += 2) {
            buf[framesize * 5 / 4 + j/2] = yuv[j + framesize];
        }
        return buf;
    }
}
