/*
 * Holds string keys for stored settings and state: video resolution, bitrate and frame rate, audio
 * channels, sample rate and bit width, camera format, compatibility, audio push, connection and
 * screen-adaptation flags, plus one integer code for a connection-status change.
 */
package com.obratec.helper.utils

object Params {
    const val IS_COMPATIBLE = "IS_COMPATIBLE"//是否兼容模式
    const val IS_PUSH_AUDIO = "IS_PUSH_AUDIO"//是否推送音频
    const val IS_CONNECTED = "IS_CONNECTED"//是否连接成功
    const val SELECTED_DEFINITION_ID = "SELECTED_DEFINITION_ID"//分辨率id
    /**
     * A key apart from SELECTED_VIDEO_BIT_RATE_ID, so a value saved under one is not read under
     * the other.
     */
    const val SELECTED_BITE_RATE_ID = "SELECTED_BITE_RATE_ID"//码率id
    const val SELECTED_VIDEO_FRAME_RATE_ID = "SELECTED_VIDEO_FRAME_RATE_ID"//视频帧率id
    const val SELECTED_VIDEO_BIT_RATE_ID = "SELECTED_VIDEO_BIT_RATE_ID"//视频码率id
    const val CAMERA_OUT_FORMAT = "CAMERA_OUT_FORMAT"//摄像头输出格式
    const val SELECTED_CHANNEL_COUNT_ID = "SELECTED_CHANNEL_COUNT_ID"//通道数id
    const val SELECTED_SAMPLE_RATE_ID = "SELECTED_SAMPLE_RATE_ID"//采样率id
    const val SELECTED_BIT_WIDTH_ID = "SELECTED_BIT_WIDTH_ID"//位宽id
    const val APP_STATUS = "APP_STATUS"//应用状态id
    const val IS_ADAPTATION_SCREEN = "IS_ADAPTATION_SCREEN"//是否自适应屏幕

    const val CONNECT_STATUS = 66666 //连接状态改变

}
