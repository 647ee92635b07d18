package com.obratec.helper.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obratec.helper.App;
import com.obratec.helper.R;
import com.obratec.helper.camera.Camera2Helper;
import com.obratec.helper.channel.ImageUtil;
import com.obratec.helper.event.LANCameraConnect;
import com.obratec.helper.model.event.CloseCameraEvent;
import com.obratec.helper.push.PushSocketLive;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 摄像头预览界面
 */
public class Camera2Activity2 extends AppCompatActivity implements TextureView.SurfaceTextureListener, Camera2Helper.Camera2Listener {

    private static final String TAG = "Camera2Activity";
    Camera2Helper camera2Helper;
    private TextureView textureView;
    int frameIndex;
    private MediaCodec mediaCodec;
    private PushSocketLive pushSocketLive;
    private byte[] nv21;
    private byte[] sps_pps_buf;
    public static final int NAL_SPS = 7;
    public static final int NAL_I = 5;
    private boolean isCanStart;
    byte[] nv21_rotated ;
    byte[] nv12 ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camerax);
        EventBus.getDefault().register(this);
        textureView = findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(this);
        checkPermissions();

    }


    private boolean checkPermissions() {
        boolean cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!cameraGranted || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,

                                Manifest.permission.CAMERA},
                        1);
            }
        }

        // Reports only the camera permission held at the moment of the call, not the outcome of
        // the request above.
        return cameraGranted;
    }


    /**
     * 镜头切换
     *
     * @param view
     */
    public void toggleCamera(View view) {
        if (camera2Helper != null) {
            camera2Helper.switchCamera();
        }
    }


    /**
     * 退出
     *
     * @param view
     */
    public void exit(View view) {
        finish();

    }




    /**
     * 释放资源
     */
    private synchronized void exitThread(){
        isCanStart=false;
        if(pushSocketLive != null){
            pushSocketLive.close();
        }
        if (camera2Helper != null) {
            camera2Helper.close();
        }
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
        }
    }




    /**
     * 关闭当前页面
     *
     * @param event
     */
    @Subscribe
    public void onEventComing(CloseCameraEvent event) {
        if (event != null) {
            finish();
        }
    }

    /**
     * 触发推帧
     *
     * @param event
     */
    @Subscribe
    public void onEventComing(LANCameraConnect event) {
        if (event != null) {
            isCanStart=true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        exitThread();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        initCamera();
    }
    void initCamera(){
        camera2Helper = new Camera2Helper(this);
        camera2Helper.start(textureView);
        App.Companion.initParamSp();
        if(!TextUtils.isEmpty(App.Companion.getAddress())) {
            // The stored address is split as "host:port"; when it is empty no push socket is made
            // and frames are only encoded.
            String []address=App.Companion.getAddress().split(":");
            pushSocketLive = new PushSocketLive(address[0], Integer.parseInt(address[1]), 1, null);
            pushSocketLive.start();
        }
    }
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false leaves releasing the SurfaceTexture to this activity.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * 相机
     * @param y
     * @param u
     * @param v
     * @param size
     * @param rowStride
     */
    @Override
    public synchronized void onPreview(byte[] y, byte[] u, byte[] v, Size size, int rowStride) {
        if (camera2Helper == null || !isCanStart) {
            return;
        }
        if (nv21 == null) {
            // Buffers are sized once, from the first frame, as YUV420 at 1.5 bytes per pixel; a
            // row stride of 1280 and height 720 gives 1,382,400 bytes.
            nv21 = new byte[rowStride * size.getHeight() * 3 / 2];
            nv21_rotated = new byte[rowStride * size.getHeight() * 3 / 2];
        }
        if (mediaCodec == null) {
            initCodec(size);
        }
        ImageUtil.yuvToNv21(y, u, v, nv21, rowStride, size.getHeight());
        // The front camera is rotated 90 degrees, the back camera 270 degrees and mirrored.
        if(camera2Helper.isFront()) {
            ImageUtil.nv21_rotate_to_90(nv21, nv21_rotated, rowStride, size.getHeight());
        }else{
            ImageUtil.rotateYUVDegree270AndMirror(nv21,nv21_rotated,rowStride,size.getHeight());
        }
        byte[] nv12Frame = ImageUtil.nv21toNV12( nv21_rotated,nv12);
        // Waits at most 100 ms for an input buffer; if none is free this frame is dropped, but
        // ready output is still drained below.
        int index = mediaCodec.dequeueInputBuffer(100000);
        if (index >= 0) {
            ByteBuffer buffer = mediaCodec.getInputBuffer(index);
            buffer.clear();
            buffer.put(nv12Frame);
            long presentationTimeUs = computePresentationTime(frameIndex);
            mediaCodec.queueInputBuffer(index, 0,nv12Frame.length, presentationTimeUs, 0);
            frameIndex++;
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 100000);
        while (outIndex >= 0) {
            ByteBuffer buffer = mediaCodec.getOutputBuffer(outIndex);
            dealFrame(buffer, bufferInfo);
            // The buffer is handed back only after dealFrame has copied its bytes out.
            mediaCodec.releaseOutputBuffer(outIndex, false);
            // After the first 100 ms wait, a zero timeout collects every packet that is already
            // encoded without blocking the preview callback.
            outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }
    private long computePresentationTime(long frameIndex) {
        // Timestamps step by 1,000,000 / 15 microseconds per frame whatever frame rate the encoder
        // was given, from a 132 µs base; frame 15 gets 132 + 1,000,000 = 1,000,132 µs.
        return 132 + frameIndex * 1000000 / 15;
    }
    /**
     * 处理编码后的帧
     *
     * @param buffer 编码数据
     */
    private void dealFrame(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        // 起始码为 00 00 00 01 或 00 00 01，其后一个字节是 NALU 类型
        int offset = 4;

        // A third byte of 0x01 means a three-byte start code, so the NAL header sits at index 3
        // instead of 4.
        if (buffer.get(2) == 0x01) {
            offset = 3;
        }
        // h264 NALU 类型
        int type = buffer.get(offset) & 0x1F;
        if (type == NAL_SPS) {
            // sps pps，缓存起来
            sps_pps_buf = new byte[bufferInfo.size];
            buffer.get(sps_pps_buf);
        } else if (NAL_I == type) {
            // I 帧，前面拼接 sps pps
            final byte[] bytes = new byte[bufferInfo.size];
            buffer.get(bytes);
            int newBuffer_size = bytes.length + sps_pps_buf.length;

            byte[] newBuffer = new byte[newBuffer_size];
            System.arraycopy(sps_pps_buf, 0, newBuffer, 0, sps_pps_buf.length);
            System.arraycopy(bytes, 0, newBuffer, sps_pps_buf.length, bytes.length);
            if(pushSocketLive != null) {
                pushSocketLive.sendData(newBuffer);
            }
        } else {
            // 其他帧
            final byte[] bytes = new byte[bufferInfo.size];
            buffer.get(bytes);
            if(pushSocketLive != null) {
                pushSocketLive.sendData(bytes);
            }
            Log.v("david","\u89c6\u9891\u6570\u636e  "+Arrays.toString(bytes));
        }
    }
    private void initCodec(Size size) {
        try {
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    size.getHeight(), size.getWidth());
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // Frame rate and bit rate are stored as strings and must parse as integers.
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, Integer.parseInt(App.Companion.getVideoFrameRate()));
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, Integer.parseInt(App.Companion.getVideoBitRate()));
            // Key frames are requested every two seconds.
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);

            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
