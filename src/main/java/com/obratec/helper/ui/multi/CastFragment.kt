/*
 * Drives a screen-casting control screen by wiring taps on the layout's buttons to local toggle
 * state and to push-service calls on the hosting MainActivity. Every handler that starts, stops or
 * switches a push casts requireActivity() to MainActivity, so that activity must host this
 * fragment. initView first builds the click handlers, then probes once whether an AVC encoder can
 * be configured at full screen size, storing the result in preferences, then registers for
 * EventBus events. Sharing state lives in isSharing and the board_cast_label text, and
 * startProjectionPush, stopService, success and fail keep the two in step. A logout event or the
 * camera button forces sharing off.
 */
package com.obratec.helper.ui.multi

import android.content.Context
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat

import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.obratec.helper.App
import com.obratec.helper.R
import com.obratec.helper.base.BaseFragment
import com.obratec.helper.model.event.LoginOutEvent
import com.obratec.helper.ui.MainActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CastFragment : BaseFragment() {
    /**
     * Set to 0, 1 or 2 by the clarity_blue_view, clarity_super_view and clarity_high_view rows; it
     * starts at 0, the same value the first row sets.
     */
    var clarityType: Int = 0
    var isShow = false
    var isOpenMic = false
    var isSharing = false
    /**
     * Shared by the board-cast and camera-connect handlers, so a tap on either within
     * clickInterval (300 ms) of the last accepted tap on either is dropped.
     */
    private var lastClickTime: Long = 0L
    private var clickInterval = 300
    /**
     * Starts true, so the first tap on cast_style_btn switches to the "USB" label and push type 1.
     */
    var isNetCast = true
    override fun initView() {
        view?.setBackgroundColor(Color.parseColor("#091028"))
        setTitleColor(
            ActivityCompat.getColor(
                requireContext(), R.color.white
            )
        )
        setHeaderColor(
            ActivityCompat.getColor(
                requireContext(), R.color.app_color
            )
        )
        showBackBottom(true)
        requireView().findViewById<ImageView>(
            R.id.iv_back
        ).visibility = View.GONE
        // initData catches every Throwable from the probe, so setup always goes on to the EventBus
        // registration below.
        initSubViews()
        initData()

        // The isRegistered guard keeps a repeated initView call from registering the same
        // subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    private fun initData() {
        // Stored flag: 0 means not yet probed, 1 means configure succeeded, 2 means the probe
        // threw; any other stored value falls into the else branch and is treated like 2.
        val isCompatible = SPStaticUtils.getInt("IS_COMPATIBLE", 0)
        val logStr = "mediacodec兼容"
        when (isCompatible) {
            0 -> {
                try {
                    val videoFormat = MediaFormat.createVideoFormat(
                        MediaFormat.MIMETYPE_VIDEO_AVC,//type
                        ScreenUtils.getScreenWidth(),//width
                        ScreenUtils.getScreenHeight()//height
                    )
                    // 1.描述视频格式的颜色格式.
                    videoFormat.setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,//key
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface//color format
                    )
                    // 2.描述视频格式的码率 bitrateBps
                    videoFormat.setInteger(
                        MediaFormat.KEY_BIT_RATE, App.videoBitRate.toInt()
                    )
                    // 3描述视频格式的帧速率(以帧/秒为单位)
                    videoFormat.setInteger(
                        MediaFormat.KEY_FRAME_RATE, App.videoFrameRate.toInt()
                    )
                    //4. 描述视频格式的帧内间隔
                    videoFormat.setInteger(
                        MediaFormat.KEY_I_FRAME_INTERVAL, 2
                    )
                    // 根据type类型来创建编码器,配置成功即视为兼容
                    val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    // release runs in finally, so the codec is freed even when configure throws;
                    // that exception then reaches the outer catch, which stores 2.
                    try {
                        encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    } finally {
                        encoder.release()
                    }
                    // Reached only when configure returned normally. Example: a first launch reads
                    // 0, configure succeeds and 1 is stored, so the next launch only logs.
                    SPStaticUtils.put("IS_COMPATIBLE", 1)
                    Log.d(TAG, logStr)
                } catch (e: Throwable) {
                    // Storing 2 means the probe is not retried on later launches; the exception
                    // message is also shown as a toast.
                    SPStaticUtils.put("IS_COMPATIBLE", 2)
                    Log.d(TAG, "mediacodec不兼容,只能使用标准分辨率")
                    ToastUtils.showShort("Throwable initMediaCodec:" + e.message)
                }
            }
            1 -> {
                Log.d(TAG, logStr)
            }
            else -> {
                Log.d(TAG, "mediacodec不兼容,只能使用标准分辨率")
            }
        }

    }

    private fun initSubViews() {
        val constraintLayout = requireView().findViewById<ConstraintLayout>(R.id.cast_clarity_group)
        // 隐藏布局
        constraintLayout.visibility = View.INVISIBLE
        // Showing reveals only the control bar and navigation groups, while hiding also closes the
        // clarity panel, so the panel does not stay visible after the bars are hidden.
        requireView().findViewById<View>(R.id.cast_bottom_view).setOnClickListener {
            isShow = !isShow
            if (isShow) {
                val constraintControlBarLayout = requireView().findViewById<ConstraintLayout>(R.id.cast_control_bar_group)
                constraintControlBarLayout.visibility = View.VISIBLE
                val constraintNavigationLayout = requireView().findViewById<ConstraintLayout>(R.id.cast_navigation_group)
                constraintNavigationLayout.visibility = View.VISIBLE
            } else {
                val constraintControlBarLayout = requireView().findViewById<ConstraintLayout>(R.id.cast_control_bar_group)
                constraintControlBarLayout.visibility = View.INVISIBLE
                val constraintNavigationLayout = requireView().findViewById<ConstraintLayout>(R.id.cast_navigation_group)
                constraintNavigationLayout.visibility = View.INVISIBLE
                val constraintLayoutClarity = requireView().findViewById<ConstraintLayout>(R.id.cast_clarity_group)
                constraintLayoutClarity.visibility = View.INVISIBLE
            }
        }
        // An empty listener makes the control bar clickable, so taps on it are consumed there
        // rather than passed to views beneath it.
        requireView().findViewById<View>(R.id.cast_control_bottom_view).setOnClickListener { }
        requireView().findViewById<View>(R.id.clarity_btn_bottom_view).setOnClickListener {
            vibrate(it.context)
            val constraintLayout =
                requireView().findViewById<ConstraintLayout>(
                    R.id.cast_clarity_group
                )
            constraintLayout.visibility = View.VISIBLE
        }
        requireView().findViewById<View>(R.id.mic_btn_bottom_view).setOnClickListener {
            vibrate(it.context)
            isOpenMic = !isOpenMic
            if (isOpenMic) {
                val micImageView = requireView().findViewById<ImageView>(R.id.mic_imageView)
                micImageView.setImageResource(R.mipmap.casticon_open_mic)
            } else {
                val micImageView = requireView().findViewById<ImageView>(R.id.mic_imageView)
                micImageView.setImageResource(R.mipmap.casticon_close_mic)
            }
        }
        requireView().findViewById<View>(R.id.flip_btn_bottom_view).setOnClickListener {
            vibrate(it.context)
        }
        requireView().findViewById<View>(R.id.board_cast_btn_bottom_view).setOnClickListener {
            vibrate(it.context)
            // 防止快速点击连续触发
            if (System.currentTimeMillis() - lastClickTime < clickInterval) return@setOnClickListener
            lastClickTime = System.currentTimeMillis()
            // Orientation and screen parameters are written before the toggle, so they are also
            // set when this tap stops sharing.
            App.orientation = 1
            initScreenParams()
            // 是否正在投屏
            isSharing = !isSharing
            if (isSharing) {
                startProjectionPush()
            } else {
                stopService()
            }
        }
        requireView().findViewById<View>(R.id.camera_connect_btn_bottom_view).setOnClickListener {
            vibrate(it.context)
            // 防止快速点击连续触发
            if (System.currentTimeMillis() - lastClickTime < clickInterval) return@setOnClickListener
            lastClickTime = System.currentTimeMillis()
            // Sharing is forced off before handing over to the camera, whatever its previous
            // state.
            isSharing = false
            stopService()
            initScreenParams()
            // 自动打开Camera页面
            val mainActivity = requireActivity() as MainActivity
            mainActivity.openCamera()
        }
        requireView().findViewById<TextView>(R.id.cast_style_btn).setOnClickListener {
            vibrate(it.context)
            // Uses the same type numbers as the two buttons below: 2 goes with the "网络投屏" label
            // and 1 with "USB".
            isNetCast = !isNetCast
            if (isNetCast) {
                val castStyleBtn = requireView().findViewById<TextView>(R.id.cast_style_btn)
                castStyleBtn.text = "网络投屏"
                val mainActivity = requireActivity() as MainActivity
                mainActivity.changePushType(2)
            } else {
                val castStyleBtn = requireView().findViewById<TextView>(R.id.cast_style_btn)
                castStyleBtn.text = "USB"
                val mainActivity = requireActivity() as MainActivity
                mainActivity.changePushType(1)
            }
        }
        // Sends type 1 and swaps both backgrounds, so exactly one of the USB and net pair shows
        // the selected drawable.
        requireView().findViewById<View>(R.id.cast_usb_bottom).setOnClickListener {
            vibrate(it.context)
            val mainActivity = requireActivity() as MainActivity
            mainActivity.changePushType(1)
            requireView().findViewById<View>(R.id.cast_usb_bottom).background =
                ResourcesCompat.getDrawable(resources, R.drawable.rounded_corner_usb_selected, null)
            requireView().findViewById<View>(R.id.cast_net_bottom).background =
                ResourcesCompat.getDrawable(resources, R.drawable.rounded_corner_net_normal, null)
        }
        requireView().findViewById<View>(R.id.cast_net_bottom).setOnClickListener {
            vibrate(it.context)
            val mainActivity = requireActivity() as MainActivity
            mainActivity.changePushType(2)
            requireView().findViewById<View>(R.id.cast_usb_bottom).background =
                ResourcesCompat.getDrawable(resources, R.drawable.rounded_corner_usb_normal, null)
            requireView().findViewById<View>(R.id.cast_net_bottom).background =
                ResourcesCompat.getDrawable(resources, R.drawable.rounded_corner_net_selected, null)
        }
        // Each clarity row sets the clarity_btn text and clarityType, then gives itself
        // "#26FFFFFF" and the other two rows "#00000000", so only the tapped row stays
        // highlighted.
        requireView().findViewById<View>(R.id.clarity_blue_view).setOnClickListener {
            val clarityButton = requireView().findViewById<TextView>(R.id.clarity_btn)
            clarityButton.text = "蓝光"
            clarityType = 0
            requireView().findViewById<View>(R.id.clarity_blue_view).setBackgroundColor(Color.parseColor("#26FFFFFF"))
            requireView().findViewById<View>(R.id.clarity_super_view).setBackgroundColor(Color.parseColor("#00000000"))
            requireView().findViewById<View>(R.id.clarity_high_view).setBackgroundColor(Color.parseColor("#00000000"))
        }
        requireView().findViewById<View>(R.id.clarity_super_view).setOnClickListener {
            val clarityButton = requireView().findViewById<TextView>(R.id.clarity_btn)
            clarityButton.text = "超清"
            clarityType = 1
            requireView().findViewById<View>(R.id.clarity_blue_view).setBackgroundColor(Color.parseColor("#00000000"))
            requireView().findViewById<View>(R.id.clarity_super_view).setBackgroundColor(Color.parseColor("#26FFFFFF"))
            requireView().findViewById<View>(R.id.clarity_high_view).setBackgroundColor(Color.parseColor("#00000000"))
        }
        requireView().findViewById<View>(R.id.clarity_high_view).setOnClickListener {
            val clarityButton = requireView().findViewById<TextView>(R.id.clarity_btn)
            clarityButton.text = "高清"
            clarityType = 2
            requireView().findViewById<View>(R.id.clarity_blue_view).setBackgroundColor(Color.parseColor("#00000000"))
            requireView().findViewById<View>(R.id.clarity_super_view).setBackgroundColor(Color.parseColor("#00000000"))
            requireView().findViewById<View>(R.id.clarity_high_view).setBackgroundColor(Color.parseColor("#26FFFFFF"))
        }

    }

    private fun startProjectionPush() {
        // Calls stopService first so that any running push is stopped before startPushService; the
        // label passes through 屏幕共享 before being set here.
        stopService()
        val mainActivity = requireActivity() as MainActivity
        mainActivity.startPushService()
        val boardCastLabel = requireView().findViewById<TextView>(R.id.board_cast_label)
        boardCastLabel.text = "结束共享"
    }

    private fun stopService() {
        val mainActivity = requireActivity() as MainActivity
        mainActivity.stopPushService()
        val boardCastLabel = requireView().findViewById<TextView>(R.id.board_cast_label)
        boardCastLabel.text = "屏幕共享"
    }

    /**
     * Only the first call fills pW, pH and pDpi; once pW is nonzero, later calls leave the
     * captured values unchanged.
     */
    private fun initScreenParams() {
        if (App.pW == 0) {
            App.pW = ScreenUtils.getScreenWidth()
            App.pH = ScreenUtils.getScreenHeight()
            App.pDpi = ScreenUtils.getScreenDensityDpi()
        }
    }

    /**
     * Vibrates once for 200 ms, using VibrationEffect on API 26 and up and the plain duration
     * overload on older devices.
     */
    private fun vibrate(context: Context) {
        val vibrator = context.getSystemService(
            Context.VIBRATOR_SERVICE
        ) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                VibrationEffect.createOneShot(
                    200, VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            vibrator.vibrate(200)
        }
    }

    fun success() {
        // Only updates the label; isSharing is left as the board-cast handler set it.
        val boardCastLabel = requireView().findViewById<TextView>(R.id.board_cast_label)
        boardCastLabel.text = "结束共享"
    }

    /**
     * The share did not start (e.g. the capture permission was refused): back to 屏幕共享.
     */
    fun fail() {
        // Clearing the flag means the next board-cast tap starts sharing again instead of stopping
        // it.
        isSharing = false
        stopService()
    }

    /**
     * 事件处理
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginOutEvent) {
        // The MAIN thread mode lets this handler touch the label directly; it resets the same
        // state as fail.
        isSharing = false
        stopService()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the guarded register in initView, so the fragment receives no events after it
        // is destroyed.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    override fun getLayout(): Int {
        return R.layout.fragment_cast
    }

    companion object {
        private const val TAG = "CastFragment"
    }
}
