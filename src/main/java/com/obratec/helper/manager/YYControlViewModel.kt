/*
 * Defines integer key codes for the control buttons and sound effects, and builds the lists that
 * pair each button or sound label with those codes. YYLayerManager and YYTemlateManager compare
 * incoming types against KEY_MOVE_UP and KEY_MOVE_DOWN. Both companion lists are built inside
 * getters, so every read constructs new model objects. The instance-level properties read those
 * getters once, at construction.
 */
package com.obratec.helper.manager

import com.obratec.helper.R
import com.obratec.helper.model.YYControlKeyModel
import com.obratec.helper.model.YYSoundModel

class YYControlViewModel {

    /**
     * Key codes for each control, used by controlKeyModels and soundList.
     */
    companion object{
        //上一个
        const val KEY_SELECT_UP = 10
        //下一个
        const val KEY_SELECT_DOWN = 11
        //上移
        const val KEY_MOVE_UP = 20
        //下移
        const val KEY_MOVE_DOWN = 21
        //缩放
        const val KEY_SCALE = 22
        //旋转
        const val KEY_ROTATE = 23
        //镜像
        const val KEY_MIRROR = 24
        //刷新
        const val KEY_REFRESH = 26
        //默认
        const val KEY_DEFAULT = 28

        //音效1
        const val KEY_SOUND1 = 1
        //音效2
        const val KEY_SOUND2 = 2
        //音效3
        const val KEY_SOUND3 = 3
        //音效4
        const val KEY_SOUND4 = 4
        //音效5
        const val KEY_SOUND5 = 5
        //音效6
        const val KEY_SOUND6 = 6
        //音效7
        const val KEY_SOUND7 = 7
        //音效8
        const val KEY_SOUND8 = 8
        //音效9
        const val KEY_SOUND9 = 9

        //推流
        const val KEY_PUSH = 51
        //录制
        const val KEY_RECORD = 50
        //绿幕抠图
        const val KEY_MATTING = 57
        //音效选择
        const val KEY_SOUND = 58
        //特效选择
        const val KEY_EFFECT = 609
        //自动提词
        const val KEY_AUTOCUE = 604

        /**
         * Returns a new YYControlViewModel on every read, so two reads never give the same object.
         */
        val instance: YYControlViewModel
            get() = YYControlViewModel()

        /**
         * Every read builds new YYControlKeyModel objects, so changes made to a model from one
         * read are not seen in the next. Only the first two entries pass a non-empty last
         * argument, "1" and "2". The KEY_DEFAULT entry passes 0 for both icon arguments where the
         * other entries pass mipmap resource ids.
         */
        val controlKeyModels : List<YYControlKeyModel>
            get(){
                return listOf(
                    YYControlKeyModel("上一个","上一个",R.mipmap.lcicon_up,R.mipmap.lcicon_up,KEY_SELECT_UP,"1"),
                    YYControlKeyModel("下一个","下一个",R.mipmap.lcicon_down,R.mipmap.lcicon_down,KEY_SELECT_DOWN,"2"),
                    YYControlKeyModel("上移","上移",R.mipmap.lcicon_layer_up,R.mipmap.lcicon_layer_up,KEY_MOVE_UP,""),
                    YYControlKeyModel("下移","下移",R.mipmap.lcicon_layer_down,R.mipmap.lcicon_layer_down,KEY_MOVE_DOWN,""),
                    YYControlKeyModel("绿幕抠图","绿幕抠图",R.mipmap.lcicon_live_action,R.mipmap.lcicon_matting,KEY_MATTING,""),
                    YYControlKeyModel("刷新","刷新", R.mipmap.lcicon_refresh, R.mipmap.lcicon_refresh,KEY_REFRESH,""),
                    YYControlKeyModel("推流","推流",R.mipmap.lcicon_plug,R.mipmap.lcicon_plug_start,KEY_PUSH,""),
                    YYControlKeyModel("录制","录制",R.mipmap.lcicon_record,R.mipmap.lcicon_record_sel,KEY_RECORD,""),
                    YYControlKeyModel("提词","提词",R.mipmap.lcicon_prompt, R.mipmap.lcicon_prompt,KEY_AUTOCUE,""),
                    YYControlKeyModel("特效","特效",R.mipmap.lcicon_effect, R.mipmap.lcicon_effect,KEY_EFFECT,""),
                    YYControlKeyModel("音效","音效",R.mipmap.lcicon_sound, R.mipmap.lcicon_sound,KEY_SOUND,""),
                    YYControlKeyModel("镜像","镜像", R.mipmap.lcicon_mirror, R.mipmap.lcicon_mirror,KEY_MIRROR,""),
                    YYControlKeyModel("旋转","旋转", R.mipmap.lcicon_rotate, R.mipmap.lcicon_rotate,KEY_ROTATE,""),
                    YYControlKeyModel("放大缩小","放大缩小", R.mipmap.lcicon_scale_change, R.mipmap.lcicon_scale_change,KEY_SCALE,""),
                    YYControlKeyModel("默认","默认",0,0,KEY_DEFAULT,""))
            }

        /**
         * Every read builds new YYSoundModel objects, pairing KEY_SOUND1 through KEY_SOUND9 (codes
         * 1 to 9) with their labels. Some labels contain a "\n" line break.
         */
        val soundList: List<YYSoundModel>
            get(){
                return listOf(
                    YYSoundModel("哎咿呀\n咿呀",KEY_SOUND1),
                    YYSoundModel("打脸",KEY_SOUND2),
                    YYSoundModel("观众\n大笑",KEY_SOUND3),
                    YYSoundModel("给大哥\n点点关注",KEY_SOUND4),
                    YYSoundModel("加勒比\n海盗",KEY_SOUND5),
                    YYSoundModel("么么哒",KEY_SOUND6),
                    YYSoundModel("你别笑",KEY_SOUND7),
                    YYSoundModel("小朋友",KEY_SOUND8),
                    YYSoundModel("掌声",KEY_SOUND9),
                )
            }
    }

    /**
     * Read once when the object is constructed, so this instance keeps the same list even though
     * the companion getter builds a new one on each access.
     */
    val controlKeyModels = YYControlViewModel.controlKeyModels

    /**
     * Captured once at construction, in the same way as controlKeyModels.
     */
    val soundList = YYControlViewModel.soundList
}
