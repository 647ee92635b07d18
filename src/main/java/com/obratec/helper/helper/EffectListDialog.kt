/*
 * A bottom-anchored dialog that the user cannot cancel, showing effect models in a three-column
 * grid with pull-to-refresh, paging on scroll, a sync button and a close button. Data comes in
 * through newInstance before the view exists or through updateEffectList later, and both copy into
 * effectList, which the adapter receives. Scrolling near the end raises page and invokes the
 * LayerHelper load-more hook, while pull-to-refresh resets page to 1 and invokes the refresh hook.
 * Both then depend on the finish hook that onCreateView installs to clear isLoading and stop the
 * spinner.
 */
package com.obratec.helper.helper

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obratec.helper.R
import com.obratec.helper.model.YYEffectModel
import com.obratec.helper.webSocket.SocketConnectHelper

class EffectListDialog : DialogFragment() {
    /**
     * The same list object is handed to the adapter, and updateEffectList empties and refills it
     * in place rather than replacing it.
     */
    var effectList: MutableList<YYEffectModel> = ArrayList()
    private lateinit var customView: View
    var page = 1
    /**
     * Set when a page is requested and cleared only by the finish hook, so without that hook no
     * second page is ever requested.
     */
    private var isLoading = false
    private var effectSwipeRefreshLayout: SwipeRefreshLayout? = null
    private lateinit var effectListAdapt: EffectListAdapt

    companion object {
        fun newInstance(effects: List<YYEffectModel>): EffectListDialog {
            val dialog = EffectListDialog()
            // The adapter does not exist yet, so the models wait in effectList until onCreateView
            // passes them on.
            dialog.effectList.addAll(effects)
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches do not dismiss the dialog, leaving the delete button or
        // an outside dismiss call as the way to close it.
        isCancelable = false
    }

    override fun getTheme(): Int {
        return R.style.BottomShowTheme
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        customView = inflater.inflate(R.layout.layout_effect_list_view, container, false)
        // 拦截点击，不做处理
        customView.setOnClickListener {

        }
        effectSwipeRefreshLayout =
            customView.findViewById(R.id.effect_swipeRefreshLayout)

        val deleteBtn = customView.findViewById<ImageView>(R.id.effect_delete_btn)
        val refreshBtn = customView.findViewById<ImageView>(R.id.effect_refresh_btn)
        deleteBtn.setOnClickListener {
            vibrate(it.context)
            closeDialog()
        }
        refreshBtn.setOnClickListener {
            vibrate(it.context)
            // Sends an empty payload tagged with the sync key; the grid changes only when
            // updateEffectList is later called with new models.
            SocketConnectHelper.get.sendMessage("", KeyEventHelper.KEY_SYNC_EFFECT)
        }
        val gridLayoutManager = GridLayoutManager(this.context, 3)

        val recyclerView = customView.findViewById<RecyclerView>(R.id.effect_recyclerView)

        effectListAdapt = EffectListAdapt()

        recyclerView.adapter = effectListAdapt
        recyclerView.layoutManager = gridLayoutManager

        effectListAdapt.setList(effectList)

        effectSwipeRefreshLayout?.setOnRefreshListener {
            // Only page is reset here, and the spinner keeps turning until the finish hook runs.
            page = 1
            LayerHelper.localRefreshEffectHandle?.invoke()
        }


        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast succeeds because GridLayoutManager extends LinearLayoutManager.
                val layoutManager =
                    recyclerView.layoutManager as LinearLayoutManager // 如果是 GridView 或其他布局管理器，请相应调整
                val visibleItemCount: Int = layoutManager.childCount
                val totalItemCount: Int = layoutManager.itemCount
                val pastVisibleItem: Int = layoutManager.findLastVisibleItemPosition()


                // This asks for more when the last visible position plus the visible count reaches
                // the total. For example, 12 visible and last position 20 give 32, which is at
                // least 30 items. It never fires with fewer than 30 items or when nothing is
                // visible, nor while the last page asked for is still loading.
                if (visibleItemCount + pastVisibleItem >= totalItemCount
                    && pastVisibleItem >= 0
                    && totalItemCount >= 30
                    && !isLoading
                ) {
                    // The flag is set before page is raised so that repeated onScrolled calls
                    // during a fling cannot request the same page twice.
                    isLoading = true
                    page++
                    LayerHelper.localLoadMoreEffectData?.invoke()
                }
            }
        })

        // The hook is a single shared slot, so the dialog whose view was created most recently is
        // the one whose state it clears.
        LayerHelper.localFinishRefreshEffectHandle = {
            isLoading = false
            effectSwipeRefreshLayout?.setRefreshing(false)
        }

        return customView
    }

    override fun onStart() {
        super.onStart()

        // This runs in onStart because the dialog window exists by then, and it makes the window
        // full width, content height and pinned to the bottom.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog?.window?.setGravity(Gravity.BOTTOM)
    }

    // 定义一个方法来更新数据并通知Adapter
    fun updateEffectList(effectModels: List<YYEffectModel>) {
        effectList.clear()
        effectList.addAll(effectModels)
        // A call made before onCreateView only fills effectList, which is handed to the adapter
        // once the view is built.
        if (this::effectListAdapt.isInitialized) {
            effectListAdapt.setList(effectList)
        }
    }


    private fun vibrate(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // Each button tap gives a 200 ms buzz, through VibrationEffect on API 26 and above and the
        // plain duration call below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Use the VibrationEffect API for Android Oreo (API 26) and above
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            // Use the deprecated vibrate() method for older versions
            vibrator.vibrate(200)
        }
    }

    private fun closeDialog() {
        dismiss()
    }
}
