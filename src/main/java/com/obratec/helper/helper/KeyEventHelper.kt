/*
 * Receives numbered commands from a control box, each with a text payload, and forwards them to
 * callbacks registered in LayerHelper. Callers reach a lazily built shared instance and call
 * onRemoteKey. onRemoteKey switches on the command number, invokes the matching callback and
 * passes the payload on for commands that carry one. The command numbers are the companion
 * constants, and only some of them are matched in onRemoteKey. Callbacks run on whichever thread
 * calls onRemoteKey, because dispatch does not go through the handler created in init.
 */
package com.obratec.helper.helper

import android.os.Handler
import android.os.HandlerThread

/**
 * 用于操作控制盒子的功能
 * 1.控制盒子通过类似键盘按键的形式触发事件，给外接连接的设备进行处理
 */
class KeyEventHelper {

    private val TAG = "KeyEventHelper"

    companion object {

        /**
         * Built on first access. SYNCHRONIZED mode makes concurrent first reads of this property
         * all get the same single object.
         */
        val instance : KeyEventHelper by lazy (LazyThreadSafetyMode.SYNCHRONIZED){
            KeyEventHelper()
        }

        var isOpen = false

        /**
         * 以下是控制盒子的消息key值，可能存在没有使用的
         */
        private const val KEY_HDMI_SHOW           = 1                   //hdmi画面显示与隐藏;
        private const val KEY_USB_SHOW            = 2                   //u盘;
        private const val KEY_MATERIAL_SHOW       = 3                   //图片素材显示与隐藏
        private const val KEY_PANDENT_SHOW        = 4
        private const val KEY_PDF_SHOW            = 5
        private const val KEY_PDF_AUTO            = 15                   //pdf联动
        /**
         * The public command numbers are the values onRemoteKey compares its type against, so a
         * type of 16 takes the scene branch and a type of 65 takes the layer-selection branch.
         */
        const val KEY_SELECT_SCENE                = 16                  //选择场景
        private const val KEY_PDF_FLIP            = 18                  //pdf翻页按键
        const val KEY_MATERIAL_MOVE               = 17                  //图片素材与图层控制
        const val KEY_SWITCH_AUTO                 = 19                  //场景切换
        const val KEY_SELECT_LAYER                = 65                  //图层选择
        const val KEY_MOVE_UP                     = 20                  //图层上移
        const val KEY_MOVE_DOWN                   = 21                  //图层下移
        const val KEY_SYNC_TEMPLATE               = 81                  //同步素材
        const val KEY_DELETE_LAYER                = 82                  //删除图层
        private const val KEY_DEFAULT             = 28                  //直播相关
        private const val KEY_LIVE                = 49                  //直播
        private const val KEY_RECORD              = 50                  //录制
        private const val KEY_PUSH                = 51                  //推流
        private const val KEY_STOP                = 52                  //停止推流
        private const val KEY_OUTER_ROTATE        = 53                  //外接键盘对外输出图层旋转角度调整;
        private const val KEY_OUTER_SCALE         = 54                  //外接键盘对外输出图层缩放比例调整;
        private const val KEY_CHANGE_COVER        = 55
        private const val KEY_SCENE_AUTO          = 56
        private const val KEY_MATTING             = 57
        private const val KEY_BARRAGE_TIME        = 70                  // 修改弹幕显示时间
        const val KEY_PLAY_EFFECT                 = 68
        const val KEY_SYNC_EFFECT                 = 69
        private const val KEY_VOLUME              = 27
        private const val KEY_MIRROR              = 24
        private const val KEY_REFRESH             = 26
        private const val KEY_SCALE               = 22
        private const val KEY_ROTATE              = 23
        const val KEY_AUTOCUE_START               = 37
        const val KEY_AUTOCUE_STOP                = 38
        const val KEY_AUTOCUE_SWITCH              = 35
        const val KEY_AUTOCUE_PLAY                = 36
        const val KEY_POSITION_SHOW               = 39
        private const val KEY_SOUND               = 58
        const val KEY_MESSAGE                     = 59
        private const val KEY_SELECT_DOWN         = 11
        private const val KEY_SELECT_UP           = 10

        // 按键功能标志
        private const val OPERATION_FLAG_SEAT = 1
        private const val OPERATION_FLAG_SOUND = 2 // 自拍杆收音
        private const val OPERATION_FLAG_BG = 0 // 用于背景


        private const val OPERATION_VOICE_FLAG_VOICE = 0 // 用于收音
        private const val OPERATION_VOICE_FLAG_TELEPROMPTER = 1 // 用于提词器


        /**以下的名称与Android KeyEvent按键码一致**/
        private const val KEYCODE_0 = 7
        private const val KEYCODE_1 = 8
        private const val KEYCODE_2 = 9
        private const val KEYCODE_3 = 10
        private const val KEYCODE_4 = 11
        private const val KEYCODE_5 = 12
        private const val KEYCODE_6 = 13
        private const val KEYCODE_7 = 14
        private const val KEYCODE_8 = 15
        private const val KEYCODE_9 = 16
        private const val KEYCODE_DPAD_UP = 19
        private const val KEYCODE_DPAD_DOWN = 20
        private const val KEYCODE_DPAD_LEFT = 21
        private const val KEYCODE_DPAD_RIGHT = 22
        private const val KEYCODE_DPAD_CENTER = 23
        private const val KEYCODE_VOLUME_UP = 24
        private const val KEYCODE_VOLUME_DOWN = 25
        private const val KEYCODE_POWER = 26
        private const val KEYCODE_HOME = 3

        private const val KEYCODE_PAGE_UP = 92
        private const val KEYCODE_PAGE_DOWN = 93

        /**
         * 用于比较少用的特殊按键
         */
        private const val KEYCODE_MEDIA_PLAY_PAUSE = 85
        private const val KEYCODE_MEDIA_NEXT = 87
        private const val KEYCODE_MEDIA_PREVIOUS = 88
        private const val KEYCODE_VOLUME_MUTE = 164
        private const val KEYCODE_VOICE_ASSIST = 231
        private const val KEYCODE_BACK = 4
        private const val KEYCODE_MENU = 82
        private const val KEYCODE_DEL = 67
    }

    /**
     * Handler bound to the looper of a background thread that belongs to this instance; init
     * assigns it once.
     */
    private val mHandler: Handler

    init {
        // The thread must be started before its looper is read, because a HandlerThread only
        // prepares its Looper once it is running. Every instance built starts its own thread.
        val handlerThread = HandlerThread("keyeventhelper")
        handlerThread.start()
        mHandler = Handler(handlerThread.looper)
    }



    /**
     * 外接设备接收到消息，在此进行处理
     * @param type 指令类型
     * @param keyStr 消息内容
     */
    fun onRemoteKey(type: Int, keyStr: String) {
        // Every incoming command is printed to standard output before dispatch, including types
        // that no branch handles.
        println("当前接收到的指令=${type}&消息内容${keyStr}")
        // With no else branch, an unmatched type is ignored. Each branch uses ?.invoke, so a
        // command whose callback has not been registered is dropped without error. For example,
        // type 82 with keyStr "2" calls deleteLayerHandle("2"), while type 81 calls
        // syncTemplateList and ignores keyStr.
        when(type){
            KEY_SYNC_TEMPLATE -> //同步素材
            {
                LayerHelper.syncTemplateList?.invoke()
            }

            KEY_DELETE_LAYER ->//删除图层
            {
                LayerHelper.deleteLayerHandle?.invoke(keyStr)
            }

            // Like the template sync, the effect sync takes no argument, so keyStr is not
            // forwarded.
            KEY_SYNC_EFFECT ->
            {
                LayerHelper.syncEffectHandle?.invoke()
            }
            KEY_SELECT_LAYER -> //选中图层
            {
                // keyStr is passed on unparsed, so the registered handler decides how to interpret
                // it, for example as an index or a name.
                LayerHelper.selectLayerIndexHandle?.invoke(keyStr)
            }
            KEY_SELECT_SCENE ->  //选中场景
            {
                LayerHelper.selectSceneTemplateHandle?.invoke(keyStr)
            }
            KEY_MOVE_DOWN ->  //图层下降
            {
                LayerHelper.moveLayerDown?.invoke(keyStr)
            }
            KEY_MOVE_UP -> //图层上升
            {
                LayerHelper.moveLayerUp?.invoke(keyStr)
            }
            KEY_POSITION_SHOW -> //切换摄像头显示
            {
                LayerHelper.switchCameraVisible?.invoke(keyStr)
            }
        }
    }

}
