/*
 * Sets up the app process and holds global streaming settings that other code reads and writes.
 * When the app starts, it stores itself as the shared instance, opens the database and sets up the
 * HTTP client. It then configures screen adaptation and loads the saved audio and video choices
 * from shared preferences into the companion fields. Until `initParamSp` runs at the end of
 * `onCreate`, those fields keep their initial values. A random port is picked when the companion
 * first loads and can be redrawn later with `rePort`.
 */
package com.obratec.helper

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.multidex.MultiDex
import com.blankj.utilcode.util.SPStaticUtils
import com.obratec.helper.common.interceptor.TokenExceptionInterceptor
import com.obratec.helper.common.interceptor.TokenHeaderInterceptor
import com.obratec.helper.manager.DbHelper
import com.elderix.libbase.config.PP
import kotlin.properties.Delegates
import me.jessyan.autosize.AutoSizeConfig
import me.jessyan.autosize.onAdaptListener
import me.jessyan.autosize.unit.Subunits
import me.jessyan.autosize.utils.ScreenUtils

class App : Application() {
    companion object {
        /**
         * Assigned in onCreate; reading it earlier throws IllegalStateException from
         * Delegates.notNull.
         */
        private var instance: Application by Delegates.notNull()
        fun instance() = instance
        /**
         * Picked once when the companion is first initialised, a random value from 10000 to 49999;
         * rePort replaces it.
         */
        private var port = getPort()
        fun port() = port
        var isReconnect = false
        var pW = 0
        var pH = 0
        var pDpi = 0
        fun rePort() {
            port = getPort()
        }

        var width = "720"
        var height = "1280"
        var videoBitRate = "921600"
        var videoFrameRate = "15"
        var channelCount = "1"
        var biteRate = "256000"
        var sampleRate = "44100"
        var bitWidth = 2
        var channelMode = 16
        var cameraOutFormat = 1
        var isPushAudio = 1
        var isAdaptationScreen = 1

        fun initParamSp() {
            // ID 1 gives 480 and 2 gives 720; any other ID gives 1080, and a missing key counts as
            // 2.
            width = when (SPStaticUtils.getInt("SELECTED_DEFINITION_ID", 2)) {
                1 -> "480"
                2 -> "720"
                else -> {
                    "1080"
                }
            }

            // Height follows from width alone, giving the pairs 480x640, 720x1280 and 1080x1920.
            when (width) {
                "480" -> {
                    height = "640"
                }
                "720" -> {
                    height = "1280"
                }
                else -> {
                    height = "1920"
                }
            }

            // Must come after width and height are set, because the bit rate is computed from
            // them.
            countVideoBitRate()

            // IDs 1 to 6 pick the listed rates and any other ID gives 30; a missing key gives 15.
            videoFrameRate = when (SPStaticUtils.getInt("SELECTED_VIDEO_FRAME_RATE_ID", 1)) {
                1 -> "15"
                2 -> "18"
                3 -> "20"
                4 -> "22"
                5 -> "24"
                6 -> "28"
                else -> "30"
            }

            // Only ID 1 gives mono; any other stored value gives two channels.
            channelCount = if (SPStaticUtils.getInt("SELECTED_CHANNEL_COUNT_ID", 1) == 1) "1"
            else "2"

            // A missing key defaults to ID 3, which falls to the else branch and yields 384000,
            // not the field's initial 256000.
            biteRate = when(SPStaticUtils.getInt("SELECTED_BITE_RATE_ID", 3)) {
                1 -> "128000"
                2 -> "256000"
                else -> {
                    "384000"
                }
            }

            sampleRate = when(SPStaticUtils.getInt("SELECTED_SAMPLE_RATE_ID", 3)) {
                1 -> "8000"
                2 -> "16000"
                else -> {
                    "44100"
                }
            }

            // ID 1 stores 3 and anything else stores 2; printParam shows 2 as 16Bit and any other
            // value as 8Bit.
            bitWidth = if (SPStaticUtils.getInt("SELECTED_BIT_WIDTH_ID", 2) == 1) 3
            else 2

            // These three keys are copied as raw ints with no mapping, and each defaults to 1.
            cameraOutFormat = SPStaticUtils.getInt("CAMERA_OUT_FORMAT", 1)
            isPushAudio = SPStaticUtils.getInt("IS_PUSH_AUDIO", 1)
            isAdaptationScreen = SPStaticUtils.getInt("IS_ADAPTATION_SCREEN", 1)

            printParam()
        }

        // Video bit rate is the pixel count times the selected multiplier.
        fun countVideoBitRate() {
            // For example, 720x1280 with ID 3 gives 921600 * 3 = 2764800; the largest case,
            // 1080*1920*5 = 10368000, still fits in Int.
            videoBitRate = when(SPStaticUtils.getInt("SELECTED_VIDEO_BIT_RATE_ID", 1)) {
                1 -> "${width.toInt() * height.toInt()}"
                2 -> "${width.toInt() * height.toInt() * 2}"
                3 -> "${width.toInt() * height.toInt() * 3}"
                4 -> "${width.toInt() * height.toInt() * 4}"
                else -> {
                    "${width.toInt() * height.toInt() * 5}"
                }
            }
        }

        /**
         * Builds a multi-line summary of the current settings, logs it under the tag "params" and
         * returns the string.
         */
        fun printParam() = """
                宽：$width
                高：$height
                码率：$videoBitRate
                帧率：$videoFrameRate
                声道数：$channelCount
                比特率：$biteRate
                采样率：$sampleRate
                位宽：${if (bitWidth == 2) "16Bit" else "8Bit"}
                相机数据输出格式：${if(cameraOutFormat == 1) "YUV420SP" else "YUV420P"}
                是否投送音频：${if(isPushAudio == 1) "不投送" else "投送"}
                适配目标手机屏幕：${if(isAdaptationScreen == 1) "适配" else "不适配"}
            """.trimIndent().apply {
                    Log.d("params", this)
                }

        var address = ""
        var orientation = 1
    }



    override fun onCreate() {
        super.onCreate()
        instance = this
        // The database is set up before the network layer and screen adaptation.
        DbHelper.initDb(this)
        // The base URL comes from the system property helper.api.url, with a fixed fallback; both
        // token interceptors are passed to the HTTP setup.
        PP.init(this).withEduHttp(this,
            System.getProperty("helper.api.url", "https://api.example"),
            true,
            TokenExceptionInterceptor(),
            TokenHeaderInterceptor()).config()

        // Scales by height against a design height of 812, with dp and sp scaling off and MM
        // subunits in use.
        AutoSizeConfig.getInstance()
            .setUseDeviceSize(true)
            .setOnAdaptListener(object : onAdaptListener {
                override fun onAdaptAfter(target: Any, activity: Activity) {

                }

                // Before each adaptation, overrides the stored screen size with the activity's raw
                // size, where index 0 is the width and index 1 is the height.
                override fun onAdaptBefore(target: Any, activity: Activity) {
                    Log.e("onAdaptBefore: ", ScreenUtils.getRawScreenSize(activity)[0].toString() + ","
                            + ScreenUtils.getRawScreenSize(activity)[1])
                    AutoSizeConfig.getInstance()
                        .setScreenWidth(ScreenUtils.getRawScreenSize(activity)[0])
                    AutoSizeConfig.getInstance()
                        .setScreenHeight(ScreenUtils.getRawScreenSize(activity)[1])
                }

            })
            .setBaseOnWidth(false)
            .unitsManager.setSupportDP(false).setSupportSP(false).setDesignHeight(812F)
            .setSupportSubunits(Subunits.MM)

        // Runs last, so the saved preferences are loaded once the rest of the setup is done.
        initParamSp()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed here, before onCreate, so that classes in secondary dex files can be loaded.
        MultiDex.install(base)
    }
}
