/*
 * Push-options screen: on setup it subscribes to EventBus, gives the header a scrolling right-hand
 * title, and probes once whether the hardware AVC encoder accepts a screen-sized surface format,
 * caching the outcome under "IS_COMPATIBLE". The projection button keeps no flag of its own and
 * toggles on its label text: while it shows the start text a tap starts the push service through
 * MainActivity, otherwise a tap stops it. success() and resetScreenStatus() switch that label. The
 * camera button, the push-type radio group and logout events all end up in stopService() or
 * resetScreenStatus().
 */
package com.obratec.helper.ui.multi

import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.obratec.helper.App
import com.obratec.helper.R
import com.obratec.helper.base.BaseFragment
import com.obratec.helper.model.event.LoginOutEvent
import com.obratec.helper.ui.MainActivity
import me.jessyan.autosize.utils.AutoSizeUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *  Description 推流选项主界面
 */
class MultiSeatFragment3 : BaseFragment() {
    /**
     * Shared with lastClickTime by both the projection and camera buttons, so a tap on either
     * within 300 ms of the last accepted tap is ignored.
     */
    private var clickInterval: Int = 300 //点击间隔在300ms以内
    private var lastClickTime: Long = 0;

    override fun initView() {
        // The guard keeps a repeated initView on the same instance from registering twice, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        setTitleColor(ContextCompat.getColor(requireContext(), R.color.white))
        setHeaderColor(ContextCompat.getColor(requireContext(), R.color.app_color));
        //隐藏退出按钮
        requireView().findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
        setTitleRes(getString(R.string.title_select_camera_data))
        //title全部选中
        // 获取 TextView
        val titleTextView = getRightText()
       titleTextView.setTextColor(Color.parseColor("#ffffff"))

        // 设置其 "ellipsize" 属性
        titleTextView.ellipsize = TextUtils.TruncateAt.MARQUEE
        titleTextView.isSingleLine = true
        titleTextView.marqueeRepeatLimit = -1
        titleTextView.setLines(1)
        titleTextView.isFocusableInTouchMode = true
        titleTextView.visibility = View.VISIBLE
        titleTextView.requestFocus()

        // A fixed width makes a long title scroll instead of widening the view.
        val width = AutoSizeUtils.mm2px(context!!, 40f)
        getRightText().width = width
        init()
    }

    //初始化硬编
    private fun initMediaCodec() {
        // 0 means not yet probed, 1 compatible, any other value incompatible; since the result is
        // persisted, the probe runs once per install.
        when (SPStaticUtils.getInt("IS_COMPATIBLE", 0)) {
            0 -> {
                try {
                    // Full screen width and height are used, so the probe tests whether the
                    // encoder accepts the native resolution.
                    val mediaFormat = MediaFormat.createVideoFormat(
                        MediaFormat.MIMETYPE_VIDEO_AVC,
                        ScreenUtils.getScreenWidth(),
                        ScreenUtils.getScreenHeight()
                    )
                    mediaFormat.setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                    )
                    // parseInt throws on a non-numeric value, which the catch below records as
                    // incompatible.
                    mediaFormat.setInteger(
                        MediaFormat.KEY_BIT_RATE,
                        Integer.parseInt(App.videoBitRate)
                    )
                    mediaFormat.setInteger(
                        MediaFormat.KEY_FRAME_RATE,
                        Integer.parseInt(App.videoFrameRate)
                    )
                    mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)

                    val mediaCodec =
                        MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    // configure is only a test; finally releases the codec whether it succeeds or
                    // throws, so the encoder is never kept.
                    try {
                        mediaCodec.configure(
                            mediaFormat,
                            null,
                            null,
                            MediaCodec.CONFIGURE_FLAG_ENCODE
                        )
                    } finally {
                        mediaCodec.release()
                    }
                    SPStaticUtils.put("IS_COMPATIBLE", 1)
                    Log.d("MultiSeatFragment", "mediacodec兼容")
                } catch (throwable: Throwable) {
                    // Any failure, whether creating the encoder, parsing or configuring, stores 2,
                    // so the probe is not retried.
                    SPStaticUtils.put("IS_COMPATIBLE", 2)
                    Log.d("MultiSeatFragment", "mediacodec不兼容,只能使用标准分辨率")
                    ToastUtils.showShort("Throwable initMediaCodec:${throwable.message}")
                }
            }
            1 -> {
                Log.d("MultiSeatFragment", "mediacodec兼容")
            }
            else -> {
                Log.d("MultiSeatFragment", "mediacodec不兼容,只能使用标准分辨率")
            }
        }

    }

    /**
     *  开始投屏
     */
    private fun startProjectionPush() {
        // Stopping first tears down a running push and resets the label before a new start.
        stopService()
        (requireActivity() as MainActivity).startPushService()
    }

    private fun initScreenParams() {
        // 0 is taken as unset; the values are captured once and kept on later clicks.
        if (App.pW == 0) {
            App.pW = ScreenUtils.getScreenWidth()
            App.pH = ScreenUtils.getScreenHeight()
            App.pDpi = ScreenUtils.getScreenDensityDpi()
        }
    }

    private fun init() {
        initMediaCodec()
        requireView().findViewById<TextView>(R.id.tv_phone_screen).text =
            getString(R.string.bt_screen_projection)
        requireView().findViewById<TextView>(R.id.tv_phone_screen).setOnClickListener {
            // Example: accepted tap at 1000 ms, tap at 1200 ms gives 200 < 300 and is dropped; an
            // ignored tap does not move lastClickTime, so a tap at 1350 ms is accepted.
            if (System.currentTimeMillis() - lastClickTime < clickInterval) {
                return@setOnClickListener
            }
            lastClickTime = System.currentTimeMillis()
            App.orientation = 1
            initScreenParams()
            val phone: TextView = requireView().findViewById(R.id.tv_phone_screen);
            // The label is the state: the start text means no push is running.
            if (TextUtils.equals(
                    phone.text.toString(),
                    getString(R.string.bt_screen_projection)
                )
            ) {
                startProjectionPush()
            } else {
                stopService()
            }
        }
        requireView().findViewById<TextView>(R.id.tv_self_camera).setOnClickListener {
            if (System.currentTimeMillis() - lastClickTime < clickInterval) {
                return@setOnClickListener
            }
            lastClickTime = System.currentTimeMillis()
            stopService()
            initScreenParams()
            (requireActivity() as MainActivity).openCamera()
        }
        requireView().findViewById<TextView>(R.id.tv_screen_tips)
            .setOnClickListener {
                startFragment(CastFragment(),"castFragment")
            }
        requireView().findViewById<RadioGroup>(R.id.rg_pushType)
            .setOnCheckedChangeListener { group, checkedId ->
                when (checkedId) {
                    R.id.rb_pushTypeInet -> {
                        (requireActivity() as MainActivity).changePushType(2)
                        resetScreenStatus()
                    }
                    R.id.rb_pushTypeUsb -> {
                        (requireActivity() as MainActivity).changePushType(1)
                        resetScreenStatus()
                    }
                }
            }
    }

    private fun stopService() {
        (requireActivity() as MainActivity).stopPushService()
        resetScreenStatus()
    }

    /**
     * Restoring the start text makes the next projection tap start a push.
     */
    fun resetScreenStatus() {
        requireView().findViewById<TextView>(R.id.tv_phone_screen).text =
            getString(R.string.bt_screen_projection)
    }

    /**
     * With the stop text shown, the next projection tap stops the service.
     */
    fun success() {
        requireView().findViewById<TextView>(R.id.tv_phone_screen).text =
            getString(R.string.bt_stop_screen_projection)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginOutEvent) {
        stopService()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 反注册 EventBus
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    override fun getLayout()=R.layout.fragment_multi_seat
}
