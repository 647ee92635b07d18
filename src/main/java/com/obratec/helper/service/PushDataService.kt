/*
 * Runs the streaming side as a started service whose onBind returns null. Creation shows the
 * floating window and starts a socket server thread on the port from App. When
 * MediaProjectionPushHelper holds a projection, it also builds a video sender and possibly a voice
 * sender, and both use that server thread. The three nullable thread fields are the shared state;
 * stopPushThread ends the senders before the server and clears each field, and PushStreamState
 * events on EventBus report start and stop.
 */
package com.obratec.helper.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.ToastUtils
import com.obratec.helper.App
import com.obratec.helper.event.PushStreamState
import com.obratec.helper.helper.FloatWindowHelper2
import com.obratec.helper.usbpushlib.helper.MediaProjectionPushHelper
import com.obratec.helper.usbpushlib.helper.NotificationHelper
import com.obratec.helper.jlib.server.SocketServerThread
import com.obratec.helper.jlib.threads.VideoSender
import com.obratec.helper.jlib.threads.VoiceSender
import com.obratec.helper.utils.UIThreadUtil

import org.greenrobot.eventbus.EventBus

/**
 * 传输数据的后台服务，负责启动推流的发送线程以及视频、音频传输线程
 */
class PushDataService : Service() {
    //发送线程
    private var socketServerThread: SendThread? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        FloatWindowHelper2.show()
        // onCreate runs once per service instance, so repeated start requests reach only
        // onStartCommand and do not start a second server.
        startPushThread()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command reuses id 1008612, so repeated calls keep one foreground
        // notification.
        startForeground(
            1008612,
            NotificationHelper.getInstance().getDefaultNotification("数据推流")
        )
        return super.onStartCommand(intent, flags, startId)
    }

    private fun startPushThread() {
        App.rePort()
        val port = App.port()
        Log.d("DJIWJI", "startPushThread port：${port}")
        socketServerThread = SendThread(port)
        socketServerThread?.start()

        // The started state is posted right after start() returns, without waiting for the server
        // or senders, and it is posted even when no projection exists.
        EventBus.getDefault().post(PushStreamState(true, true))
        App.printParam()

        //服务器启动后，激活视频传输线程
        val projection = MediaProjectionPushHelper.getInstance().mediaProjection
        if (projection != null) {
            try {
                // When isAdaptationScreen is 1 the size comes from pW/pH, otherwise from
                // width/height. A non-numeric setting makes toInt throw, and the catch below
                // handles it.
                videoSender = VideoSender(
                    socketServerThread!!,
                    projection,
                    if (App.isAdaptationScreen == 1) App.pW else App.width.toInt(),
                    if (App.isAdaptationScreen == 1) App.pH else App.height.toInt(),
                    App.videoBitRate.toInt(),
                    App.videoFrameRate.toInt()
                )
                // An audio sender is created only when isPushAudio is not 1.
                if (App.isPushAudio != 1){
                    voiceSender = VoiceSender(
                        socketServerThread!!,
                        App.channelMode,
                        App.bitWidth,
                        App.channelCount.toInt(),
                        App.biteRate.toInt(),
                        App.sampleRate.toInt()
                    )
                }
            } catch (ta: Throwable) {
                // If VoiceSender fails after VideoSender was built, videoSender stays set while
                // voiceSender stays null; the server thread keeps running in either case and
                // IS_COMPATIBLE is stored as 2.
                ta.printStackTrace()
                SPStaticUtils.put("IS_COMPATIBLE", 2)
            }
        }
    }

    //视频传输线程
    private var videoSender: VideoSender? = null

    //音频传输线程
    private var voiceSender: VoiceSender? = null

    override fun onDestroy() {
        super.onDestroy()
        stopPushThread()
    }

    /**
     * Each field is nulled after exit(), so a second call skips all three exits, though it may
     * post the stopped state again.
     */
    fun stopPushThread() {
        if (videoSender != null) {
            videoSender?.exit()
            videoSender = null
        }
        if (voiceSender != null) {
            voiceSender?.exit()
            voiceSender = null
        }

        if (socketServerThread != null) {
            socketServerThread?.exit()
            socketServerThread = null
        }

        // The stopped state is not posted while App.isReconnect is true.
        if (!App.isReconnect) EventBus.getDefault().post(PushStreamState(true, false))
    }

    /**
     * 发送线程，出错时在主线程提示错误并通知推流已停止
     */
    private class SendThread(port: Int) : SocketServerThread(port) {
        override fun onError(ta: Throwable) {
            // Both the toast and the stopped-state post go through UIThreadUtil.postUI; a
            // throwable without a message shows as 错误：null, and this post ignores App.isReconnect.
            UIThreadUtil.postUI {
                ToastUtils.showShort("错误：${ta.message}")
                EventBus.getDefault().post(PushStreamState(true, false))
            }
        }
    }
}
