/*
 * Holds one nullable function slot per event, so that modules can register handlers and other
 * modules can trigger them without referencing each other. KeyEventHelper.onRemoteKey, for
 * example, fires several of these slots with ?.invoke, which does nothing while a slot is empty.
 * Every slot starts as null and holds only one handler. Assigning a new function replaces the
 * previous one, and assigning null unregisters it. As an object, the registry is a single
 * process-wide instance, and each handler runs on the thread that invokes it.
 */
package com.obratec.helper.helper

import com.obratec.helper.model.YYBarrageModel
import com.obratec.helper.model.YYTemplateModel

/**
 * 集中存放各模块注册的回调方法
 */
object LayerHelper {

    private val TAG = "LayerHelper"

    /**
     * 同步模版列表
     */
    var syncTemplateList: (()-> Unit)? = null

    /**
     * 当前选择的图层消息
     */
    var selectLayerIndexHandle: ((message: String)-> Unit)? = null

    /**
     * 删除指定图层
     */
    var deleteLayerHandle: ((message: String)-> Unit)? = null

    /**
     * 同步弹幕特效
     */
    var syncEffectHandle: (()-> Unit)? = null

    /**
     * 选择场景模版启动场景
     */
    var selectSceneTemplateHandle: ((message: String)-> Unit)? = null

    /**
     * 图层上移
     */
    var moveLayerUp: ((message: String)-> Unit)? = null

    /**
     * 图层下移
     */
    var moveLayerDown: ((message: String)-> Unit)? = null


    /**
     * 控制切换摄像头
     */
    var switchCameraVisible: ((message: String)-> Unit)? = null

    /**
     * 点击添加文字
     */
    var addBarrageHandle: ((message: String,duration: Int)-> Unit)? = null

    /**
     * 取消文字操作
     */
    var cancelAddBarrageHandle: (()-> Unit)? = null


    /**
     * 这里接收消息，并且相关收到消息后要执行的操作
     */
    var acceptMessage: ((type: Int,data: String)-> Unit)? = null

    /**
     * 发送信息
     */
    var sendMessage: ((type: Int,data: String)-> Unit)? = null


    /**
     * 连接状态更新
     */
    var updateConnectStatus: ((status: Int)-> Unit)? = null

    /**
     * 选择弹幕显示时间
     */
    var selectBarrageTimeHandle: ((optionsPosition: Int)-> Unit)? = null

    /**
     * 刷新特效
     */
    var localRefreshEffectHandle: (()-> Unit)? = null
    /**
     * 刷新特效结束
     */
    var localFinishRefreshEffectHandle: (()-> Unit)? = null

    /**
     * 加载更多本地数据
     */
    var localLoadMoreEffectData: (()-> Unit)? = null
    /**
     * 刷新本地图层列表
     */
    var localRefreshLayerList: (()-> Unit)? = null


    /**
     * 刷新本地场景列表
     */
    var localRefreshSceneList: (()-> Unit)? = null

    /**
     * 点击场景事件
     */
    var clickSceneAction: ((template: YYTemplateModel)-> Unit)? = null

    /**
     * 跳转新窗口效果界面
     */
    var clickNaviRightHandle: ((barrage: YYBarrageModel)-> Unit)? = null

    /**
     * 默认应用场景
     */
    var localDefaultSelectScene:  ((template: YYTemplateModel)-> Unit)? = null
}
