/*
 * Runs a screen that lists barrage entries page by page and lets the user send, edit, delete or
 * add them, or type and send an instant message. Pages come from NetUtil.getBarrageList into
 * barrageModels, which is handed to the ControlBarrageAdapt. The adapter's page counter and the
 * isLoading flag decide whether a response replaces or extends the list, and whether a scroll may
 * start another load. Sending writes a "seconds,,,text" string to SocketConnectHelper. Add and
 * edit requests arrive through LayerHelper callbacks, and every successful add, edit or delete
 * reloads page 1. EventBus login events reload or clear the list.
 */
package com.obratec.helper.ui.control

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obratec.helper.R
import com.obratec.helper.base.BaseFragment
import com.obratec.helper.common.httputil.EduHttpCallBack
import com.obratec.helper.helper.BarrageAlertDialog
import com.obratec.helper.helper.ControlBarrageAdapt
import com.obratec.helper.helper.DarkTimeAdapt
import com.obratec.helper.helper.KeyEventHelper
import com.obratec.helper.helper.LayerHelper
import com.obratec.helper.model.YYBarrageModel
import com.obratec.helper.model.event.LoginOutEvent
import com.obratec.helper.model.event.LoginSuccEvent
import com.obratec.helper.toast
import com.obratec.helper.utils.NetUtil
import com.obratec.helper.webSocket.SocketConnectHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ControlFragment : BaseFragment() {

    /**
     * Holds the rows shown by the adapter. It is only changed in place (clear and addAll, never
     * reassigned), and each change is followed by notifyDataSetChanged.
     */
    var barrageModels = mutableListOf<YYBarrageModel>()
    /**
     * Also carries the current page number and the selected row. getBarrageList, the refresh and
     * scroll listeners, and the delete, edit and send buttons all read them.
     */
    lateinit var controlBarrageAdapt: ControlBarrageAdapt
    /**
     * Set to true when getBarrageList starts and back to false in each of its three callbacks.
     * While it is true, scrolling to the bottom does not request another page.
     */
    var isLoading = false

    /**
     * Display durations offered in the time dropdown, kept as strings because they are pasted
     * straight into the label and the socket message.
     */
    var timeList = listOf("3", "5", "10", "15")
    var selectTime = "3"
    /**
     * Mirrors the instant input field on every edit. The instant send button reads this field, not
     * the EditText.
     */
    var inputStr = ""

    private lateinit var darkTimeAdapt: DarkTimeAdapt

    override fun getLayout() = R.layout.fragment_control

    /**
     * initSubView must run before initData, because getBarrageList reads controlBarrageAdapt.page
     * and the lateinit adapter is only assigned inside initSubView.
     */
    override fun initView() {
        setTitleRes("弹幕")
        setTitleColor(ActivityCompat.getColor(requireContext(), R.color.white))
        setHeaderColor(ActivityCompat.getColor(requireContext(), R.color.app_color))
        val ivBack = requireView().findViewById<ImageView>(R.id.iv_back)
        ivBack.visibility = View.GONE
        initSubView()
        initData()
        initRemoteControl()
        // Registration lets the two @Subscribe handlers below receive login events. onDestroy
        // unregisters.
        EventBus.getDefault().register(this)
    }

    private fun initSubView() {

        // The instant tab is shown first. isInvisible sets INVISIBLE rather than GONE, so the
        // hidden group still keeps its layout space.
        requireView().findViewById<ConstraintLayout>(R.id.instant_message_group).isVisible = true
        requireView().findViewById<ConstraintLayout>(R.id.template_message_group).isInvisible = true

        requireView().findViewById<Button>(R.id.instant_message_btn).setOnClickListener {
            vibrate(it.context)
            requireView().findViewById<Button>(R.id.instant_message_btn).isSelected = true
            requireView().findViewById<Button>(R.id.template_message_btn).isSelected = false
            // Centres the slider under the tapped button. For example, a button at x=100 with
            // width 200 gives centerX=200, and a slider 40 wide then lands at x=180. width / 2 is
            // integer division before the float add.
            val centerX =
                requireView().findViewById<Button>(R.id.instant_message_btn).x + requireView().findViewById<Button>(
                    R.id.instant_message_btn
                ).width / 2
            requireView().findViewById<ImageView>(R.id.message_slider_view).x =
                centerX - requireView().findViewById<ImageView>(R.id.message_slider_view).width / 2
            requireView().findViewById<ConstraintLayout>(R.id.instant_message_group).isVisible =
                true
            requireView().findViewById<ConstraintLayout>(R.id.template_message_group).isInvisible =
                true

        }
        requireView().findViewById<Button>(R.id.template_message_btn).setOnClickListener {
            vibrate(it.context)
            requireView().findViewById<Button>(R.id.instant_message_btn).isSelected = false
            requireView().findViewById<Button>(R.id.template_message_btn).isSelected = true
            val centerX =
                requireView().findViewById<Button>(R.id.template_message_btn).x + requireView().findViewById<Button>(
                    R.id.template_message_btn
                ).width / 2
            requireView().findViewById<ImageView>(R.id.message_slider_view).x =
                centerX - requireView().findViewById<ImageView>(R.id.message_slider_view).width / 2
            // Mirror of the instant tab handler: the tab groups swap visibility and the selected
            // state.
            requireView().findViewById<ConstraintLayout>(R.id.instant_message_group).isInvisible =
                true
            requireView().findViewById<ConstraintLayout>(R.id.template_message_group).isVisible =
                true

        }
        controlBarrageAdapt = ControlBarrageAdapt(requireContext(), barrageModels)
        requireView().findViewById<ListView>(R.id.barrage_listView).adapter = controlBarrageAdapt
        // Pull-to-refresh resets to page 1, so the success callback replaces the list instead of
        // appending.
        requireView().findViewById<SwipeRefreshLayout>(R.id.barrage_swipeRefreshLayout)
            .setOnRefreshListener {
                controlBarrageAdapt.page = 1
                getBarrageList()
            }

        requireView().findViewById<ListView>(R.id.barrage_listView).setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView?, scrollState: Int) {
                if (!isLoading) {
                    // Loads the next page only when the last row is visible and scrolling has
                    // stopped. For example, with 30 rows, lastVisiblePosition 29 while idle moves
                    // page from 1 to 2.
                    if (absListView != null && absListView.lastVisiblePosition == barrageModels.size - 1 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        controlBarrageAdapt.page++
                        getBarrageList()
                    }
                }
            }

            override fun onScroll(
                absListView: AbsListView?,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {

            }
        })
        requireView().findViewById<TextView>(R.id.control_delete_btn).setOnClickListener {
            vibrate(it.context)
            if (controlBarrageAdapt.selectBarrageModel == null) {
                requireContext().toast("请选中一个弹幕")
                return@setOnClickListener
            }
            // deleteBarrage clears the selection and reloads page 1 only when the server returns
            // the empty-body success.
            deleteBarrage(controlBarrageAdapt.selectBarrageModel?.id ?: 0)
        }
        requireView().findViewById<TextView>(R.id.control_edit_btn).setOnClickListener {
            vibrate(it.context)
            if (controlBarrageAdapt.selectBarrageModel == null) {
                requireContext().toast("请选中一个弹幕")
                return@setOnClickListener
            }
            val barrageModel = controlBarrageAdapt.selectBarrageModel
            // The type check also smart-casts the selection to non-null for
            // EditFragment.editBarrageModel.
            if (barrageModel is YYBarrageModel) {
                startFragment(EditFragment.editBarrageModel(barrageModel), "EditFragment")
            }
        }
        requireView().findViewById<ImageView>(R.id.control_add_bottom_view).setOnClickListener {
            vibrate(it.context)
            BarrageAlertDialog(requireContext()).show()
        }
        requireView().findViewById<TextView>(R.id.control_send_bottom_view).setOnClickListener {
            vibrate(it.context)
            if (controlBarrageAdapt.selectBarrageModel == null) {
                requireContext().toast("请选中一个弹幕")
                return@setOnClickListener
            }
            val content = controlBarrageAdapt.selectBarrageModel?.content
            // The message is the chosen seconds, three commas, then the text. For example,
            // selectTime "5" and content "hi" give "5,,,hi".
            val message = "${selectTime},,,$content"
            SocketConnectHelper.get.sendMessage(message, KeyEventHelper.KEY_MESSAGE)
        }

        // Caps typed and pasted input at 50 characters, matching the "n/50" counter updated below.
        val filter = InputFilter.LengthFilter(50)

        requireView().findViewById<EditText>(R.id.instant_input_textView).filters = arrayOf(filter)

        requireView().findViewById<EditText>(R.id.instant_input_textView)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Keeps inputStr and the counter label in step. For example, 12 characters show
                // "12/50".
                override fun afterTextChanged(s: Editable?) {
                    inputStr = s.toString()
                    requireView().findViewById<TextView>(R.id.instant_limit_label).text =
                        "${inputStr.length}/50"
                }
            })

        // Opens the duration dropdown together with its bottom view. Picking an item hides both
        // again.
        requireView().findViewById<ImageView>(R.id.time_select_btn).setOnClickListener {
            vibrate(it.context)
            requireView().findViewById<ListView>(R.id.instant_time_listView).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.time_list_bottom_view).visibility = View.VISIBLE
        }

        darkTimeAdapt = DarkTimeAdapt(requireContext(), timeList)
        requireView().findViewById<ListView>(R.id.instant_time_listView).adapter = darkTimeAdapt
        // The dropdown starts hidden until the time button is tapped.
        requireView().findViewById<ListView>(R.id.instant_time_listView).visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.time_list_bottom_view).visibility = View.INVISIBLE

        requireView().findViewById<ListView>(R.id.instant_time_listView).setOnItemClickListener { _, _, i, _ ->
            selectTime = timeList[i]
            // The label shows the seconds with an "S" suffix, for example "10S", while selectTime
            // keeps just "10" for the message.
            requireView().findViewById<TextView>(R.id.barrage_time_label).text = "${selectTime}S"
            requireView().findViewById<ListView>(R.id.instant_time_listView).visibility = View.INVISIBLE
            requireView().findViewById<View>(R.id.time_list_bottom_view).visibility = View.INVISIBLE
        }
        requireView().findViewById<TextView>(R.id.instant_send_btn).setOnClickListener {
            vibrate(it.context)
            // Only a zero-length input is rejected; text made only of spaces is still sent.
            if (inputStr.isEmpty()) {
                Toast.makeText(requireContext(), "请输入内容", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val message = "${selectTime},,,${inputStr}"
            SocketConnectHelper.get.sendMessage(message, KeyEventHelper.KEY_MESSAGE)
        }

        // Tapping the area under the instant input hides the soft keyboard, but only when some
        // view in the activity holds focus.
        requireView().findViewById<View>(R.id.instant_message_bottom).setOnClickListener {
            val view = activity?.currentFocus
            if (view != null) {
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    /**
     * These handlers live on the shared LayerHelper object, so assigning them replaces any handler
     * set earlier. Adding and editing then run through this fragment's requests.
     */
    private fun initRemoteControl() {
        LayerHelper.clickNaviRightHandle = {
            editBarrage(it.content, it.id, it.duration)
        }
        LayerHelper.addBarrageHandle = { content, time ->
            addBarrage(content, time)
        }
        LayerHelper.cancelAddBarrageHandle = {

        }
    }

    private fun initData() {
        getBarrageList()
    }


    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    //登录成功,重新获取数据
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginSuccEvent?) {
        // After a login, the list is reloaded from the first page.
        controlBarrageAdapt.page = 1
        getBarrageList()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginOutEvent?) {
        clearData()
    }

    /**
     * Empties the list on logout. The page counter is left as is; the next refresh or login sets
     * it back to 1.
     */
    private fun clearData() {
        barrageModels.clear()
        controlBarrageAdapt.notifyDataSetChanged()
    }

    /**
     * Asks for 30 rows of the adapter's current page. One of the three callbacks always clears
     * isLoading and the refresh spinner.
     */
    private fun getBarrageList() {
        isLoading = true
        NetUtil.getBarrageList(
            controlBarrageAdapt.page,
            30,
            null,
            object : EduHttpCallBack<List<YYBarrageModel>>() {
                override fun onHttpSuccess(t: List<YYBarrageModel>?) {
                    isLoading = false
                    // The answer may come after the view is gone; the list below needs no view.
                    view
                        ?.findViewById<SwipeRefreshLayout>(R.id.barrage_swipeRefreshLayout)?.isRefreshing = false
                    // The list change and notifyDataSetChanged are posted to the main looper, so
                    // they run on the UI thread whichever thread delivers the callback.
                    Handler(Looper.getMainLooper()).post {
                        // A non-empty page 1 replaces the rows and later pages append. An empty
                        // list leaves the current rows untouched, even for page 1; only
                        // onHttpSuccessEmpty clears them.
                        if (t!!.isNotEmpty()) {
                            if (controlBarrageAdapt.page == 1) {
                                barrageModels.clear()
                                barrageModels.addAll(t)
                            } else {
                                barrageModels.addAll(t)
                            }

                        }
                        controlBarrageAdapt.notifyDataSetChanged()
                    }
                }

                // An empty body on page 1 means no entries, so the list is cleared. On a later
                // page the rows already loaded stay.
                override fun onHttpSuccessEmpty() {
                    isLoading = false
                    view?.findViewById<SwipeRefreshLayout>(R.id.barrage_swipeRefreshLayout)?.isRefreshing =
                        false
                    if (controlBarrageAdapt.page == 1) {
                        barrageModels.clear()
                        controlBarrageAdapt.notifyDataSetChanged()
                    }

                }

                // A failed load keeps whatever rows are shown and only stops the loading state.
                override fun onHttpError(code: String?, msg: String?) {
                    isLoading = false
                    view?.findViewById<SwipeRefreshLayout>(R.id.barrage_swipeRefreshLayout)?.isRefreshing =
                        false
                }
            })
    }

    private fun addBarrage(content: String, time: Int) {

        NetUtil.addBarrage(content, time, null, object : EduHttpCallBack<String>() {
            // A success carrying a body is only logged; it neither reloads nor shows a toast.
            override fun onHttpSuccess(msg: String?) {
                println("addBarrage msg=$msg")
            }

            override fun onHttpSuccessEmpty() {
                // Success is reported only through the empty-body callback, which then reloads the
                // list from the first page. With the screen gone there is nothing to tell or fill.
                Toast.makeText(context ?: return, "添加成功", Toast.LENGTH_SHORT).show()
                controlBarrageAdapt.page = 1
                getBarrageList()
            }

            override fun onHttpError(code: String?, msg: String?) {
                println("addBarrage errorMsg=$msg")
            }

        })
    }

    private fun editBarrage(content: String, id: Int, time: Int) {
        NetUtil.editBarrage(id, content, time, null, object : EduHttpCallBack<String>() {
            override fun onHttpSuccess(msg: String?) {

            }

            override fun onHttpSuccessEmpty() {
                // As with adding, the return inside the elvis leaves onHttpSuccessEmpty, so a
                // detached fragment shows no toast and does not reload.
                Toast.makeText(context ?: return, "修改成功", Toast.LENGTH_SHORT).show()
                controlBarrageAdapt.page = 1
                getBarrageList()
            }


            override fun onHttpError(code: String?, msg: String?) {
                println("editBarrage errorMsg=$msg")
            }

        })
    }

    private fun deleteBarrage(id: Int) {
        NetUtil.deleteBarrage(id, null, object : EduHttpCallBack<String>() {
            override fun onHttpSuccess(msg: String?) {

            }

            override fun onHttpSuccessEmpty() {
                Toast.makeText(context ?: return, "删除成功", Toast.LENGTH_SHORT).show()
                // The deleted row is gone, so the selection is dropped. Otherwise send, edit and
                // delete would still act on the removed model.
                controlBarrageAdapt.selectBarrageModel = null
                controlBarrageAdapt.page = 1
                getBarrageList()
            }

            override fun onHttpError(code: String?, msg: String?) {
                println("deleteBarrage errorMsg=$msg")

            }

        })
    }

    /**
     * Gives a 200 ms buzz on each button tap. From Android O it uses a one-shot VibrationEffect at
     * default amplitude, and before that the plain duration call.
     */
    private fun vibrate(context: Context){
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val vibrate =
                VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)
            vibrator.vibrate(vibrate)
        } else {
            vibrator.vibrate(200)
        }
    }
}
