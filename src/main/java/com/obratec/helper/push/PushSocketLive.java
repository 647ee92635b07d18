package com.obratec.helper.push;

import android.media.projection.MediaProjection;
import android.text.TextUtils;
import android.util.Log;

import com.obratec.helper.App;
import com.obratec.helper.event.CloseWebSocket;
import com.obratec.helper.event.LANCameraConnect;
import com.obratec.helper.utils.UIThreadUtil;

import java.net.URI;
import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 动态 websocket 推流
 *
 */

public class PushSocketLive {
    private static final String TAG = "PushSocketLive";
    private MediaProjection mediaProjection;
    MyWebSocketClient myWebSocketClient;
    private String ip;
    private int port;

    // 1:局域网投屏 2: 手机推流
    private int pushType = 1;

    private CodecLiveH264 codecLiveH264;

    public PushSocketLive(String ip, int port,int pushType, MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
        this.pushType = pushType;
        this.ip = ip;
        this.port = port;
    }

    public void start() {
        try {
            // An ip or port that forms a bad URI lands in the catch below, which only prints the
            // stack trace and leaves myWebSocketClient null.
            URI serverUri = new URI("ws://" + ip + ":" + port);
            myWebSocketClient = new MyWebSocketClient(serverUri);
            myWebSocketClient.setTcpNoDelay(false);
            // connect returns at once; onOpen and the other callbacks run later on the client's
            // own thread.
            myWebSocketClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Data sent before the socket opens or after it closes is dropped without any error.
     */
    public void sendData(byte[] data) {
        if (myWebSocketClient != null && myWebSocketClient.isOpen()) {
            myWebSocketClient.send(data);
        }
    }

    public void sendData(String data) {
        if (myWebSocketClient != null && myWebSocketClient.isOpen()) {
            myWebSocketClient.send(data);
        }
    }

    public void close() {
        if (myWebSocketClient != null && !myWebSocketClient.isClosed()) {
            myWebSocketClient.close();
        }
        if (codecLiveH264 != null) {
            codecLiveH264.interrupt();
        }
    }

    private class MyWebSocketClient extends WebSocketClient {

        public MyWebSocketClient(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.i(TAG, "打开 socket  onOpen: ");
            // Orientation 1 sends width then height, and any other value swaps them. For example,
            // with pushType 2, width 720 and height 1280, orientation 1 gives
            // "2,720,1280,bitrate,fps", and any other orientation gives "2,1280,720,bitrate,fps".
            if (App.Companion.getOrientation() == 1) {
                sendData(pushType + "," + App.Companion.getWidth() + "," + App.Companion.getHeight() + "," + App.Companion.getVideoBitRate() + "," + App.Companion.getVideoFrameRate());
            } else {
                sendData(pushType + "," + App.Companion.getHeight() + "," + App.Companion.getWidth() + "," + App.Companion.getVideoBitRate() + "," + App.Companion.getVideoFrameRate());
            }
        }

        @Override
        public void onMessage(String message) {
            Log.i(TAG, "onMessage  : " + message);
            Log.i(TAG, "pushType: "+pushType );
            if (!TextUtils.isEmpty(message)) {
                // Only the exact text "successfully" triggers anything; every other message is
                // just logged.
                if (message.equals("successfully")) {
                    if(pushType==2){
                        // Created here on the socket thread; close relies on this field to
                        // interrupt it.
                        codecLiveH264 = new CodecLiveH264(PushSocketLive.this, mediaProjection);
                        codecLiveH264.startLive();
                    }else {
                        // Posted from the UI thread rather than the socket thread.
                        UIThreadUtil.postUI(()->{
                            EventBus.getDefault().post(new LANCameraConnect());
                        });
                    }
                }
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {

        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.i(TAG, "onClose: " + reason);
            // This runs for both local and remote closes, so subscribers also receive
            // CloseWebSocket after close() is called here.
            UIThreadUtil.postUI(()->{
                EventBus.getDefault().post(new CloseWebSocket());
            });
        }

        @Override
        public void onError(Exception ex) {
            Log.i(TAG, "onError: " + ex.getMessage());
        }
    }
}
