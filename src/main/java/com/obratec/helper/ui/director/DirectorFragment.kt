/*
 * Runs a director screen: a paged grid of scenes, the chosen scene's layers in a list, and a grid
 * of control keys built from the view model. initView must run first, because it creates both
 * adapters that every later step reads, then loads scenes and effects through NetUtil in pages of
 * 30. The LayerHelper hooks share sceneList, the two adapters and effectDialog. Hooks in
 * initRemoteControl take a string naming a template and redraw either the layer list or the scene
 * list. Hooks in initLocalBlocks turn key and item clicks into socket messages or dialogs. Login
 * and logout events reload or empty the screen, and onDestroy clears every hook it set.
 */
package com.obratec.helper.ui.director

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obratec.helper.R
import com.obratec.helper.base.BaseFragment
import com.obratec.helper.common.httputil.EduHttpCallBack
import com.obratec.helper.helper.AutocueControlDialog
import com.obratec.helper.helper.DirectorSceneAdapt
import com.obratec.helper.helper.EffectListDialog
import com.obratec.helper.helper.KeyEventHelper
import com.obratec.helper.helper.LayerHelper
import com.obratec.helper.helper.SceneLayerAdapt
import com.obratec.helper.helper.SoundListDialog
import com.obratec.helper.manager.UserManager
import com.obratec.helper.manager.YYControlViewModel
import com.obratec.helper.manager.YYLayerManager
import com.obratec.helper.manager.YYTemlateManager
import com.obratec.helper.model.TemplateInfo
import com.obratec.helper.model.YYControlKeyModel
import com.obratec.helper.model.YYEffectModel
import com.obratec.helper.model.YYTemplateModel
import com.obratec.helper.model.event.LoginOutEvent
import com.obratec.helper.model.event.LoginSuccEvent
import com.obratec.helper.utils.NetUtil
import com.obratec.helper.webSocket.SocketConnectHelper

import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_direction.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DirectorFragment : BaseFragment() {
    /**
     * Assigned only in initSubView. Every hook and getSceneList reads its page and
     * selectTemplateModel, so none may run before initView.
     */
    private lateinit var directorSceneAdapter: DirectorSceneAdapt
    /**
     * Often swapped for a new instance rather than updated. The hooks read this field when they
     * run, so they always reach the newest adapter.
     */
    private lateinit var sceneLayerAdapt: SceneLayerAdapt
    /**
     * The effect paging counter lives on this dialog. The KEY_EFFECT key replaces the instance,
     * and getEffectList then reads page and effectList from whichever dialog is current.
     */
    var effectDialog: EffectListDialog = EffectListDialog()
    /**
     * Holds the scene pages loaded so far. It is cleared on page 1, refresh and logout, grows with
     * later pages, and is refilled in place by the hooks.
     */
    var sceneList: MutableList<YYTemplateModel> = mutableListOf()

    /**
     * A snapshot taken once in initSubView. Keys added to the view model later are not drawn.
     */
    var keyModels: List<YYControlKeyModel> = listOf()
    /**
     * Holds only the most recent page fetched. After page 3 arrives, a new effect dialog opened by
     * its key gets just those up to 30 items.
     */
    var effectList: List<YYEffectModel> = listOf()
    /**
     * Set true when a scene request starts and false in each of its callbacks.
     */
    var isLoading = false


    override fun getLayout(): Int {
        return R.layout.fragment_direction
    }

    /**
     * getData reads the page from directorSceneAdapter, so initSubView must come first. The socket
     * is started only for a logged-in user. The EventBus registration comes last, so login events
     * posted before it are not received.
     */
    override fun initView() {
        setIsShowHeader(false)
        initSubView()
        initRemoteControl()
        initLocalBlocks()
        getData()
        if (UserManager.getInstance().isLogin()) {
            SocketConnectHelper.get.init(true)
        }
        EventBus.getDefault().register(this@DirectorFragment)
    }

    private fun initSubView() {
        directorSceneAdapter = DirectorSceneAdapt()
        direction_recyclerView.adapter = directorSceneAdapter
        direction_recyclerView.layoutManager = LinearLayoutManager(context)
        // A pull resets to page 1. When the new data arrives, the success branch replaces the list
        // instead of appending to it.
        direction_swipeRefreshLayout.setOnRefreshListener {
            directorSceneAdapter.page = 1
            getSceneList()
        }
        direction_recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // With no items both sides are -1 (NO_POSITION equals 0 - 1), so an empty list
                // also matches. While a page is loading, further scroll events ask for nothing.
                if (!isLoading && layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1) {
                    // 当滑动到最后一项时加载下一页
                    directorSceneAdapter.page = directorSceneAdapter.page + 1
                    getSceneList()
                }
            }
        })
        // This replaces the LinearLayoutManager set above with five columns. GridLayoutManager
        // extends LinearLayoutManager, so the cast in the scroll listener still holds, and "last
        // visible" now means the last cell of the last row.
        val layoutManager = GridLayoutManager(context, 5)
        direction_recyclerView.layoutManager = layoutManager
        // This shadows the fragment's context property and throws if the fragment is not attached.
        val context = requireContext()
        // Starts empty until a scene is chosen by a hook or a click.
        sceneLayerAdapt = SceneLayerAdapt(context, emptyList())
        layer_listView.adapter = sceneLayerAdapt
        // A tap only marks the layer in the adapter. Nothing is sent from here.
        layer_listView.setOnItemClickListener { _, _, position, _ ->
            sceneLayerAdapt.selectLayer(position)
        }

        keyModels = YYControlViewModel.instance.controlKeyModels
        val inflater = LayoutInflater.from(context)


        // The keys are laid out as rows of 8 inside one vertical container.
        val containerLayout = LinearLayout(context)
        containerLayout.orientation = LinearLayout.VERTICAL
        val itemsPerRow = 8
        // Rounds up. For 17 keys, (17 + 7) / 8 = 3 rows of 8, 8 and 1. With no keys there are 0
        // rows, and an empty container is still added.
        val rowCount = (keyModels.size + itemsPerRow - 1) / itemsPerRow
        for (i in 0 until rowCount) {
            val rowLayout = LinearLayout(context)
            rowLayout.orientation = LinearLayout.HORIZONTAL
            for (j in 0 until itemsPerRow) {
                val index = i * itemsPerRow + j
                // The bound check lets the last row stay short and leaves no placeholders.
                if (index < keyModels.size) {
                    val model = keyModels[index]
                    // The parent is passed only so the layout can be inflated. The item goes into
                    // rowLayout, so its params are replaced with LinearLayout.LayoutParams below.
                    val itemView = inflater.inflate(R.layout.item_controlkey_view, direction_controlView, false)
                    model.bindToView(itemView)
                    val layoutParams = LinearLayout.LayoutParams(
                        resources.getDimensionPixelSize(R.dimen.control_key_width),
                        resources.getDimensionPixelSize(R.dimen.control_key_height)
                    )
                    val marginTop: Int = resources.getDimensionPixelSize(R.dimen.control_key_top_margin)
                    val marginLeft: Int = resources.getDimensionPixelSize(R.dimen.control_key_left_margin)
                    layoutParams.topMargin = marginTop
                    // The left margin applies to every key, the first in a row included.
                    layoutParams.leftMargin = marginLeft
                    itemView.layoutParams = layoutParams
                    rowLayout.addView(itemView)
                }
            }
            containerLayout.addView(rowLayout)
        }
        // Each call appends a new grid, so running initSubView twice would show two grids.
        direction_controlView.addView(containerLayout)
    }

    /**
     * Each hook gets a string and asks YYTemlateManager which template it touches. The layer list
     * is redrawn only when that template is the selected one. Otherwise the changed template is
     * merged into the scene list.
     */
    private fun initRemoteControl() {
        val context = requireContext()
        LayerHelper.moveLayerUp = {
            val templateModel = YYTemlateManager.instance.getTemplateModel(directorSceneAdapter.data, it, KeyEventHelper.KEY_MOVE_UP)
            if (templateModel?.id == directorSceneAdapter.selectTemplateModel?.id) {
                //先更新到UI层
                sceneLayerAdapt = SceneLayerAdapt(
                    context, templateModel?.info ?: emptyList()
                )
                sceneLayerAdapt.templateModel = templateModel
                layer_listView.adapter = sceneLayerAdapt
            } else {
                // sceneList is refilled in place, so later pages keep appending to the same list
                // object.
                val updatedList = YYTemlateManager.instance.updateSceneList(directorSceneAdapter.data, templateModel)
                sceneList.clear()
                sceneList.addAll(updatedList)
                directorSceneAdapter.notifyDataSetChanged()
            }
        }

        LayerHelper.moveLayerDown = {
            val templateModel = YYTemlateManager.instance.getTemplateModel(directorSceneAdapter.data, it, KeyEventHelper.KEY_MOVE_DOWN)
            if (templateModel?.id == directorSceneAdapter.selectTemplateModel?.id) {
                //更新到UI层
                sceneLayerAdapt = SceneLayerAdapt(
                    context, templateModel?.info ?: emptyList()
                )
                sceneLayerAdapt.templateModel = templateModel
                layer_listView.adapter = sceneLayerAdapt
            } else {
                val updatedList = YYTemlateManager.instance.updateSceneList(directorSceneAdapter.data, templateModel)
                sceneList.clear()
                sceneList.addAll(updatedList)
                directorSceneAdapter.notifyDataSetChanged()
            }
        }

        // it.toInt() throws NumberFormatException on text that is not a number. First the scene
        // list is refreshed with the selection, then the matching scene's layers are shown.
        LayerHelper.selectSceneTemplateHandle = {
            val updatedList =
                YYTemlateManager.instance.updateSelectScene(directorSceneAdapter.data, it.toInt())
            sceneList.clear()
            sceneList.addAll(updatedList)
            directorSceneAdapter.notifyDataSetChanged()

            for (item in directorSceneAdapter.data) {
                // Each match rebuilds the layer adapter, so the last match wins. With no match,
                // the layer list stays as it was.
                if (item.id == it.toInt()) {
                    sceneLayerAdapt = SceneLayerAdapt(context, item.info ?: emptyList())
                    sceneLayerAdapt.templateModel = item
                    layer_listView.adapter = sceneLayerAdapt
                }
            }
        }

        LayerHelper.switchCameraVisible = {
            val templateModel = YYTemlateManager.instance.getTemplateModel(directorSceneAdapter.data, it, KeyEventHelper.KEY_POSITION_SHOW)
            if (templateModel?.id == directorSceneAdapter.selectTemplateModel?.id) {
                //更新UI层
                val layerList = YYLayerManager.instance.getLayerList(it, sceneLayerAdapt.templateList)
                sceneLayerAdapt.templateModel = templateModel
                sceneLayerAdapt.updateData(layerList)
                sceneLayerAdapt.notifyDataSetChanged()
            } else {
                val updatedList = YYTemlateManager.instance.updateSceneList(directorSceneAdapter.data, templateModel)
                sceneList.clear()
                sceneList.addAll(updatedList)
                directorSceneAdapter.notifyDataSetChanged()
            }
        }

        LayerHelper.selectLayerIndexHandle = {
            val templateModel = YYTemlateManager.instance.getTemplateModel(directorSceneAdapter.data, it, KeyEventHelper.KEY_SELECT_LAYER)
            if (templateModel?.id == directorSceneAdapter.selectTemplateModel?.id) {
                val layerList = YYLayerManager.instance.getLayerList(it, sceneLayerAdapt.templateList)
                sceneLayerAdapt.templateModel = templateModel
                sceneLayerAdapt.updateData(layerList)
                sceneLayerAdapt.notifyDataSetChanged()
            } else {
                val updatedList = YYTemlateManager.instance.updateSceneList(directorSceneAdapter.data, templateModel)
                sceneList.clear()
                sceneList.addAll(updatedList)
                directorSceneAdapter.notifyDataSetChanged()
            }
        }

        // A deletion rebuilds the adapter from the template's info and does not change the old
        // list.
        LayerHelper.deleteLayerHandle = {
            val templateModel = YYTemlateManager.instance.getTemplateModel(directorSceneAdapter.data, it, KeyEventHelper.KEY_DELETE_LAYER)
            if (templateModel?.id == directorSceneAdapter.selectTemplateModel?.id) {
                //更新到UI层

                sceneLayerAdapt = SceneLayerAdapt(
                    context, templateModel?.info ?: emptyList()
                )
                sceneLayerAdapt.templateModel = templateModel
                layer_listView.adapter = sceneLayerAdapt
            } else {
                val updatedList = YYTemlateManager.instance.updateSceneList(directorSceneAdapter.data, templateModel)
                sceneList.clear()
                sceneList.addAll(updatedList)
                directorSceneAdapter.notifyDataSetChanged()
            }
        }

        // Reloads from page 1, so the list is replaced instead of extended.
        LayerHelper.syncTemplateList = {
            Toast.makeText(context, "完成场景列表同步", Toast.LENGTH_SHORT).show()
            directorSceneAdapter.page = 1
            getSceneList()
        }

        // The effect page is not reset here, so the page the dialog is on is fetched again.
        LayerHelper.syncEffectHandle = {
            getEffectList()
        }
    }

    private fun initLocalBlocks() {
        val context = requireContext()
        // 0 means offline, and any other value means online.
        LayerHelper.updateConnectStatus = { it ->
            if (it == 0) {
                connect_statusView.background =
                    ResourcesCompat.getDrawable(resources, R.drawable.rounded_corner_background, null)
                connect_labelTextView.text = "设备离线"
                // Half-transparent white dims the offline label.
                connect_labelTextView.setTextColor(Color.parseColor("#80ffffff"))
            } else {
                connect_labelTextView.text = "设备在线"
                connect_labelTextView.setTextColor(Color.parseColor("#ffffff"))
                connect_statusView.background =
                    ResourcesCompat.getDrawable(resources, R.drawable.rounded_corner_status, null)
            }
        }

        // The swap is posted to the main looper, so this hook may be called from another thread.
        // The list is read before posting, and the swap happens on a later main-loop pass.
        LayerHelper.localDefaultSelectScene = {
            val list = it.info ?: emptyList()
            Handler(Looper.getMainLooper()).post {
                sceneLayerAdapt = SceneLayerAdapt(context, list)
                sceneLayerAdapt.templateModel = it
                layer_listView.adapter = sceneLayerAdapt
            }
        }

        LayerHelper.localRefreshSceneList = {
            directorSceneAdapter.notifyDataSetChanged()
        }
        LayerHelper.localRefreshLayerList = {
            sceneLayerAdapt.notifyDataSetChanged()
        }

        // The layer swap is posted, but the selection message is sent at once. The socket hears
        // about the scene before the layer list changes on screen.
        LayerHelper.clickSceneAction = {
            val list = it.info ?: emptyList()
            Handler(Looper.getMainLooper()).post {
                sceneLayerAdapt = SceneLayerAdapt(context, list)
                sceneLayerAdapt.templateModel = it
                layer_listView.adapter = sceneLayerAdapt
            }
            SocketConnectHelper.get.sendMessage("${it.id}", KeyEventHelper.KEY_SELECT_SCENE)
        }

        // getEffectList reads effectDialog.page. Refresh and load-more differ only by the page
        // number the dialog holds when they are called.
        LayerHelper.localRefreshEffectHandle = {
            getEffectList()
        }

        LayerHelper.localLoadMoreEffectData = {
            getEffectList()
        }

        // Routes a control-key code. Some keys open dialogs, the move keys also reorder layers on
        // screen, and any other code is sent as given.
        LayerHelper.sendMessage = { code, message ->
            when (code) {
                // Codes 205 and 27 are dropped here, and nothing is sent.
                205, 27 -> {
                }
                YYControlViewModel.KEY_SOUND -> {
                    // The key sends "", a sound item of the dialog its number.
                    if (message.isNotEmpty()) SocketConnectHelper.get.sendMessage(message, code)
                    else SoundListDialog().show(childFragmentManager, "SoundListDialogTag")
                }
                YYControlViewModel.KEY_EFFECT -> {
                    // A fresh dialog is built from effectList, which holds only the last fetched
                    // page.
                    effectDialog = EffectListDialog.newInstance(effectList)
                    effectDialog.show(childFragmentManager, "EffectListDialogTag")
                }
                YYControlViewModel.KEY_AUTOCUE -> {
                    AutocueControlDialog().show(childFragmentManager, "AutocueControlDialogTag")
                }
                YYControlViewModel.KEY_REFRESH -> {
                    SocketConnectHelper.get.sendMessage("", KeyEventHelper.KEY_SYNC_TEMPLATE)
                }
                YYControlViewModel.KEY_MOVE_UP -> {
                    // The payload is "<selected id>,<layer json>". With id 12 it starts "12,".
                    // With no selection, the id is written as "null". The message goes out before
                    // the layer list moves on screen.
                    val jsonArray = YYLayerManager.instance.getLayerInfo(sceneLayerAdapt.templateList.toMutableList(), code)
                    val jsonString = "${directorSceneAdapter.selectTemplateModel?.id},$jsonArray"
                    SocketConnectHelper.get.sendMessage(jsonString, code)
                    // Both calls get their own copy from toMutableList, so the state sent and the
                    // reorder shown start from the same list. The new adapter keeps the old
                    // template.
                    val layerList = YYLayerManager.instance.moveSelectedLayer(sceneLayerAdapt.templateList.toMutableList(), true)
                    val templateModel = sceneLayerAdapt.templateModel
                    sceneLayerAdapt = SceneLayerAdapt(context, layerList)
                    sceneLayerAdapt.templateModel = templateModel
                    layer_listView.adapter = sceneLayerAdapt
                }
                YYControlViewModel.KEY_MOVE_DOWN -> {
                    val jsonArray = YYLayerManager.instance.getLayerInfo(sceneLayerAdapt.templateList.toMutableList(), code)
                    val jsonString = "${directorSceneAdapter.selectTemplateModel?.id},$jsonArray"
                    SocketConnectHelper.get.sendMessage(jsonString, code)
                    val layerList = YYLayerManager.instance.moveSelectedLayer(sceneLayerAdapt.templateList.toMutableList(), false)
                    val templateModel = sceneLayerAdapt.templateModel
                    sceneLayerAdapt = SceneLayerAdapt(context, layerList)
                    sceneLayerAdapt.templateModel = templateModel
                    layer_listView.adapter = sceneLayerAdapt
                }
                YYControlViewModel.KEY_SELECT_UP -> {
                    // The move-selection keys put the selected scene id in front of the payload,
                    // as "id,message".
                    val jsonString = "${directorSceneAdapter.selectTemplateModel?.id},$message"
                    SocketConnectHelper.get.sendMessage(jsonString, code)
                }
                YYControlViewModel.KEY_SELECT_DOWN -> {
                    val jsonString = "${directorSceneAdapter.selectTemplateModel?.id},$message"
                    SocketConnectHelper.get.sendMessage(jsonString, code)
                }
                else -> {
                    // Any other key, including the ones with dialogs above it in the when, sends
                    // its message unchanged under its own code.
                    SocketConnectHelper.get.sendMessage(message, code)
                }
            }
        }
    }

    /**
     * Picks the taller height for more than 5 scenes, that is, more than one row of the
     * five-column grid. With 6 scenes it is updated_recycler_view_height, and with 5 it is
     * resume_recycler_view_height.
     */
    private fun setRecyclerViewHeight(recyclerView: RecyclerView, data: List<YYTemplateModel>) {

        val newHeight = if (data.size > 5) {
            resources.getDimensionPixelSize(R.dimen.updated_recycler_view_height)
        } else {
            resources.getDimensionPixelSize(R.dimen.resume_recycler_view_height)
        }

        val layoutParams = recyclerView.layoutParams
        layoutParams.height = newHeight
        recyclerView.layoutParams = layoutParams
    }


    override fun onDestroy() {
        super.onDestroy()
        // The check makes a second unregister harmless.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // The callbacks set in initView hold this fragment and its views: station frames and
        // dialogs that come after it must not reach them.
        LayerHelper.moveLayerUp = null
        LayerHelper.moveLayerDown = null
        LayerHelper.selectSceneTemplateHandle = null
        LayerHelper.switchCameraVisible = null
        LayerHelper.selectLayerIndexHandle = null
        LayerHelper.deleteLayerHandle = null
        LayerHelper.syncTemplateList = null
        LayerHelper.syncEffectHandle = null
        LayerHelper.updateConnectStatus = null
        LayerHelper.localDefaultSelectScene = null
        LayerHelper.localRefreshSceneList = null
        LayerHelper.localRefreshLayerList = null
        LayerHelper.clickSceneAction = null
        LayerHelper.localRefreshEffectHandle = null
        LayerHelper.localLoadMoreEffectData = null
        LayerHelper.sendMessage = null
    }

    /**
     * ThreadMode.MAIN delivers this on the UI thread, so the views can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginSuccEvent) {
        // A new login lists from the first page, whatever was paged before the logout.
        directorSceneAdapter.page = 1
        // This resets the page on the dialog that is current now, so the next getEffectList
        // fetches page 1.
        effectDialog.page = 1
        getData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginOutEvent) {
        // On logout the scenes, layers and effects are emptied, but the page counters are kept
        // until the next login.
        clearData()
    }

    /**
     * These are two independent requests, and either may finish first.
     */
    private fun getData() {
        getSceneList()
        getEffectList()
    }

    private fun clearData() {
        sceneList.clear()
        // The list is emptied first, so setList hands the adapter an empty list.
        directorSceneAdapter.setList(sceneList)
        val layoutParams = direction_swipeRefreshLayout.layoutParams
        layoutParams.height = resources.getDimensionPixelSize(R.dimen.resume_recycler_view_height)
        direction_swipeRefreshLayout.layoutParams = layoutParams
        val layerListParams = layer_listView.layoutParams as ConstraintLayout.LayoutParams
        // The margin is in pixels, because layout params take px. This matches the 50 used after a
        // scene load.
        layerListParams.topMargin = 50
        layer_listView.layoutParams = layerListParams
        val context = requireContext()
        val list = emptyList<TemplateInfo>()
        // The layer adapter swap is posted like the other swaps. It has no template, so later
        // layer hooks see a null templateModel.
        Handler(Looper.getMainLooper()).post {
            sceneLayerAdapt = SceneLayerAdapt(context, list)
            layer_listView.adapter = sceneLayerAdapt
        }
        // The dialog's list is cleared, but its page number stays as it was.
        effectDialog.updateEffectList(emptyList())
    }

    private fun getSceneList() {
        // Pages of 30, with the page number taken from the adapter at call time. Every callback
        // below resets isLoading; none comes after this fragment is destroyed, as they use its
        // views.
        isLoading = true
        NetUtil.getSceneList(directorSceneAdapter.page, 30, bindUntilDestroy(),
            object : EduHttpCallBack<String>() {
                override fun onHttpSuccess(data: String?) {
                    isLoading = false
                    direction_swipeRefreshLayout.isRefreshing = false
                    if (data != null) {
                        // Gson maps the JSON array text to YYTemplateModel objects. Malformed text
                        // throws inside this callback.
                        val templateModels = Gson().fromJson(
                            data, Array<YYTemplateModel>::class.java
                        ).toList()
                        // An empty page changes nothing on screen, and the page number stays where
                        // the scroll left it.
                        if (templateModels.size > 0) {
                            Handler(Looper.getMainLooper()).post {
                                // The page is read when the posted block runs, not when the
                                // request was made. If the page changed in between, the other
                                // branch is taken.
                                if (directorSceneAdapter.page == 1) {
                                    sceneList.clear()
                                    sceneList.addAll(templateModels)
                                    directorSceneAdapter.setList(sceneList)
                                } else {
                                    sceneList.addAll(templateModels)
                                    // setList copies into the adapter's own list, so a later page is handed over the same way.
                                    directorSceneAdapter.setList(sceneList)
                                }

                                // More than 5 scenes fills more than one grid row. Both branches
                                // set the same 50 px margin, and only the height differs.
                                if (this@DirectorFragment.directorSceneAdapter.data.size > 5) {
                                    // 更新布局高度
                                    val newHeight = resources.getDimensionPixelSize(R.dimen.updated_recycler_view_height)
                                    val layoutParams = this@DirectorFragment.direction_swipeRefreshLayout.layoutParams
                                    layoutParams.height = newHeight
                                    this@DirectorFragment.direction_swipeRefreshLayout.layoutParams = layoutParams
                                    val layerListParams = this@DirectorFragment.layer_listView.layoutParams as ConstraintLayout.LayoutParams
                                    layerListParams.topMargin = 50
                                    this@DirectorFragment.layer_listView.layoutParams = layerListParams
                                } else {
                                    val newHeight = resources.getDimensionPixelSize(R.dimen.resume_recycler_view_height)
                                    val layoutParams = this@DirectorFragment.direction_swipeRefreshLayout.layoutParams
                                    layoutParams.height = newHeight
                                    this@DirectorFragment.direction_swipeRefreshLayout.layoutParams = layoutParams
                                    val layerListParams = this@DirectorFragment.layer_listView.layoutParams as ConstraintLayout.LayoutParams
                                    layerListParams.topMargin = 50
                                    this@DirectorFragment.layer_listView.layoutParams = layerListParams
                                }
                            }

                        }
                    } else {
                        // Only logs. isLoading and the spinner were already reset above.
                        println("sceneList is null")
                    }
                }

                override fun onHttpSuccessEmpty() {
                    isLoading = false
                    direction_swipeRefreshLayout.isRefreshing = false
                }

                override fun onHttpError(code: String?, msg: String?) {
                    isLoading = false
                    direction_swipeRefreshLayout.isRefreshing = false
                }
            })
    }

    private fun getEffectList() {
        // Pages of 30, with the page number read from the dialog that is current at call time.
        NetUtil.getEffectList(effectDialog.page, 30, null,
            object : EduHttpCallBack<List<YYEffectModel>>() {
                override fun onHttpSuccess(data: List<YYEffectModel>?) {
                    // The finish-refresh hook runs first in every outcome, if anyone has set it.
                    LayerHelper.localFinishRefreshEffectHandle?.let { it() }
                    effectList = data!!.toList()
                    Handler(Looper.getMainLooper()).post {
                        // An empty page leaves the dialog's list untouched.
                        if (effectList.size > 0) {
                            // Page 1 replaces the list. Later pages append to the dialog's current
                            // items, so 30 plus 30 gives 60.
                            if (effectDialog.page == 1) {
                                println("当前特效个数=" + effectList.size)
                                effectDialog.updateEffectList(effectList)
                            } else {
                                val list = mutableListOf<YYEffectModel>()
                                list.addAll(effectDialog.effectList)
                                list.addAll(effectList)
                                effectDialog.updateEffectList(list)
                                println("当前特效个数===" + list.size)
                            }

                        }
                    }
                }

                override fun onHttpSuccessEmpty() {
                    LayerHelper.localFinishRefreshEffectHandle?.let { it() }
                }

                override fun onHttpError(code: String?, msg: String?) {
                    LayerHelper.localFinishRefreshEffectHandle?.let { it() }
                }
            })
    }

    /**
     * toInt truncates. At density 2.75, 10 dp is 27.5 and becomes 27 px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * Returns a fraction. At density 2.75, 27 px gives about 9.82 dp.
     */
    private fun pxToDp(px: Int): Float {
        val density = resources.displayMetrics.density
        return px / density
    }
}
