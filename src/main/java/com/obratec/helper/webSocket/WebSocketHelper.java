/*
 * Keeps one MQTT connection over a WebSocket URL for the logged-in user and subscribes to a topic
 * built from the user's invite code. publishMessage stores a payload, then either sends it or
 * connects first; a successful connect subscribes and then sends the stored payload. Lost
 * connections and failed connects schedule retries on a main-thread handler, with delays doubling
 * from 1 to 32 seconds, after which a toast reports failure and retrying stops. Incoming payloads
 * go to a single listener as strings. destroy cancels retries, drops the listener and disconnects.
 */
package com.obratec.helper.webSocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.blankj.utilcode.util.ToastUtils;
import com.obratec.helper.App;
import com.obratec.helper.log.HelperLog;
import com.obratec.helper.manager.UserManager;
import com.obratec.helper.model.UserData;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * @Description: webscoket工具类
 */
public class WebSocketHelper {

    public String TAG = "WebSocketHelper";
    /**
     * Rebuilt on every connect from the invite code and read by subscribeTopic.
     */
    private String topic;
    /**
     * Latest payload from publishMessage. It is never cleared, so every successful connect sends
     * it again.
     */
    private String lastPushData;
    /**
     * Replaced on every connect; null before the first connect and after disconnect.
     */
    private MqttAndroidClient mqttAndroidClient;


    private WebSocketHelper() {

    }

    /**
     * Holder-class idiom: the instance is created on the first call, and class initialization
     * makes that creation thread-safe.
     */
    public static WebSocketHelper get() {
        return SingleTon.ins;
    }

    private static class SingleTon {
        private static final WebSocketHelper ins = new WebSocketHelper();
    }


    private OnMessageListener onMessageListener;
    /**
     * Token of the pending connect; its callback is detached on failure and in disconnect, so the
     * result of a discarded attempt is not acted on.
     */
    private IMqttToken mIMqttToken;
    /**
     * Every retry is posted here, so retried connects run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Current retry delay in seconds; 0 means the backoff has not started. reConnect advances it
     * and success resets it.
     */
    private int reConnectInterval = 0;
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    /**
     * Cancels any pending retry and restarts the backoff so a manual start is not held up by
     * earlier failures; if already connected it does nothing more.
     */
    public void startConnect() {
        handler.removeCallbacks(connectRunnable);
        reConnectInterval = 0;
        if (!isConnected()) {
            connect();
        }
    }


    public void connect() {
        MqttConnectOptions options = new MqttConnectOptions();

        // Without a logged-in user there is no invite code for the topic or client id, so it shows
        // a toast and resets the backoff without scheduling a retry.
        UserData userData = UserManager.getInstance().queryUserData();

        if (userData == null) {
            ToastUtils.showShort("请先登录");
            reConnectInterval = 0;
            return;
        }

        topic = "keyboard_" + userData.getUser().getInvite_code();
        // The user name and client id both include the current time, so each attempt uses a
        // distinct client id.
        options.setUserName(userData.getUser().getMobile() + "_" + System.currentTimeMillis());
        // The old client is torn down first and its callbacks detached, so its late events cannot
        // start another reconnect.
        disconnect();
        mqttAndroidClient = new MqttAndroidClient(App.Companion.instance(), "ws://203.0.113.10:6880/yx", "ybsj" + userData.getUser().getInvite_code() + "_" + System.currentTimeMillis());
        mqttAndroidClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                String s = "";
                if (cause != null) {
                    s += "," + cause.getMessage();
                }
                HelperLog.INSTANCE.i(TAG, "连接掉线>host：" + s);
                // A lost connection enters the same backoff as a failed connect.
                reConnect();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                HelperLog.INSTANCE.i(TAG, "topic: " + topic + ", msg: " + new String(message.getPayload()));
                // The payload is decoded with the platform default charset; with no listener the
                // message is only logged.
                if (onMessageListener != null) {
                    onMessageListener.onMessage(new String(message.getPayload()));
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                HelperLog.INSTANCE.i(TAG, "已发送");
            }
        });

        try {
            mIMqttToken = mqttAndroidClient.connect(options, null, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    HelperLog.INSTANCE.i(TAG, "连接成功：");
                    // Success resets the backoff, subscribes to the topic, then sends any stored
                    // payload.
                    reConnectInterval = 0;
                    subscribeTopic();
                    sendMessage();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (mIMqttToken != null) {
                        mIMqttToken.setActionCallback(null);
                    }
                    String s = "";
                    if (exception != null) {
                        s += "," + exception.getMessage();
                    }
                    HelperLog.INSTANCE.i(TAG, "连接失败1：" + s);
                    reConnect();
                }
            });
        } catch (Exception e) {
            // Exceptions thrown by connect itself take the same retry path as an asynchronous
            // failure.
            HelperLog.INSTANCE.i(TAG, "连接失败2：" + e.getMessage());
            reConnect();
        }
    }


    /**
     * Each call cancels the pending retry, moves to the next step and posts connect after that
     * many seconds. Successive failures wait 1, 2, 4, 8, 16 and 32 seconds. The next failure finds
     * 32, shows the toast and schedules nothing. The step stays at 32 until startConnect,
     * publishMessage, a successful connect or a connect with no user sets it back to 0.
     */
    private void reConnect() {
        //尝试连接

        // 0 -> 1 -> 2 -> 4 -> 8 -> 16 -> 32，间隔为32时提示失败并停止重连

        handler.removeCallbacks(connectRunnable);

        switch (reConnectInterval) {
            case 0:
                reConnectInterval = 1;
                break;
            case 1:
                reConnectInterval = 2;
                break;
            case 2:
                reConnectInterval = 4;
                break;
            case 4:
                reConnectInterval = 8;
                break;
            case 8:
                reConnectInterval = 16;
                break;
            case 16:
                reConnectInterval = 32;
                break;
            case 32:
                ToastUtils.showShort("键盘连接失败，请检查网络");
                return;
        }

        HelperLog.INSTANCE.i(TAG, "reConnect: 尝试重新连接，连接间隔" + reConnectInterval);

        // Multiplies by 1000 because postDelayed expects milliseconds; for example, step 4 gives
        // 4000.
        handler.postDelayed(connectRunnable, 1000 * reConnectInterval);
    }


    /**
     * 获取mqtt状态 是否连接
     */
    public boolean isConnected() {
        // False before the first connect and after disconnect, when the client is null.
        if (mqttAndroidClient == null) {
            return false;
        }
        return mqttAndroidClient.isConnected();
    }


    /**
     * 发布消息，未连接时先连接，连接成功后发送
     */
    public void publishMessage(String data) {
        // Stored first so the connect success handler can send it if a connection has to be made.
        lastPushData = data;

        // Each publish request cancels pending retries and restarts the backoff, connecting at
        // once if needed.
        handler.removeCallbacks(connectRunnable);
        reConnectInterval = 0;

        if (!isConnected()) {
            connect();
        } else {
            sendMessage();
        }


    }


    /**
     * Needs the client and topic set by connect, and is called from its success callback. It uses
     * QoS 0; failures are only logged and never retried.
     */
    public void subscribeTopic() {
        try {
            mqttAndroidClient.subscribe(topic, 0, null, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.i(TAG, "订阅成功>topic:" + topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    String s = "未知错误！";
                    if (exception != null) {
                        s = "," + exception.getMessage();
                        exception.printStackTrace();
                    }
                    Log.i(TAG, "订阅失败>topic:" + topic + "error: " + s);
                }
            });
        } catch (Exception e) {
            String s = "," + e.getMessage();
            e.printStackTrace();
            Log.i(TAG, "订阅失败>topic:" + topic + "error: " + s);
        }
    }

    /**
     * Does nothing until a payload has been stored. It reads the user again and publishes to the
     * same invite-code topic that connect subscribes to.
     */
    public void sendMessage() {
        if (lastPushData == null) {
            return;
        }
        try {

            // With no client this call throws, and the catch below reports the attempt as a failed
            // send.
            if (!mqttAndroidClient.isConnected()) {
                Log.e(TAG, "sendMessage:  notConnect ");
                return;
            }
            MqttMessage message = new MqttMessage();
            message.setPayload(lastPushData.getBytes());
            // QoS 0 delivers at most once, with no acknowledgement or redelivery.
            message.setQos(0);

            UserData userData = UserManager.getInstance().queryUserData();

            if (userData == null) {
                ToastUtils.showShort("请先登录");
                return;
            }

            mqttAndroidClient.publish("keyboard_" + userData.getUser().getInvite_code(), message, null, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    HelperLog.INSTANCE.i(TAG, "发布成功>topic:keyboard_,payload:" + lastPushData);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    ToastUtils.showShort("发送失败");
                    String s = "，未知错误！";
                    if (exception != null) {
                        s = "," + exception.getMessage();
                        exception.printStackTrace();

                    }
                    HelperLog.INSTANCE.i(TAG, "发布失败>topic:keyboard_,payload:" + lastPushData + "  error: " + s);

                }
            });
        } catch (Exception e) {
            String s = "," + e.getMessage();
            e.printStackTrace();
            HelperLog.INSTANCE.i(TAG, "发布失败>topic:keyboard_,payload:" + lastPushData + "  error: " + s);
            ToastUtils.showShort("发送指令失败");
        }


    }

    /**
     * Only one listener is kept; a new call replaces it, and null removes it.
     */
    public void setMessageListener(OnMessageListener listener) {
        this.onMessageListener = listener;

    }


    /**
     * Detaches the pending token callback and the client callback before disconnecting, so neither
     * a late connect result nor connectionLost from this client schedules a reconnect. Errors from
     * disconnect or close are printed, and the reference is cleared in every case.
     */
    public void disconnect() {

        if (mIMqttToken != null) {
            mIMqttToken.setActionCallback(null);
            mIMqttToken = null;
        }


        if (mqttAndroidClient != null) {
            try {
                mqttAndroidClient.setCallback(null);
                mqttAndroidClient.disconnect();
                mqttAndroidClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        mqttAndroidClient = null;

    }

    /**
     * Retries are cancelled before disconnecting so a queued connect cannot build a new client
     * afterwards. The singleton stays usable, and startConnect or publishMessage will connect
     * again.
     */
    public void destroy() {
        handler.removeCallbacks(connectRunnable);
        onMessageListener = null;
        disconnect();
    }

    public interface OnMessageListener {
        void onMessage(String payload);
    }
}
