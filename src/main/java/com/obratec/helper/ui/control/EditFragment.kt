/*
 * Edits one YYBarrageModel's text and duration in place. The text is capped at 50 characters, and
 * the duration is picked from a hidden list that the select button reveals. Save copies the
 * model's current fields into a new YYBarrageModel, passes it to LayerHelper.clickNaviRightHandle
 * and goes back. The model must be supplied through editBarrageModel, because save dereferences it
 * with !!.
 */
package com.obratec.helper.ui.control

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.obratec.helper.R
import com.obratec.helper.base.BaseFragment
import com.obratec.helper.helper.DarkTimeAdapt
import com.obratec.helper.helper.LayerHelper
import com.obratec.helper.model.YYBarrageModel

class EditFragment : BaseFragment() {
  /**
   * This is the caller's own object, not a copy, so typing and picking a duration change it even
   * if save is never tapped.
   */
  var barrageModel: YYBarrageModel? = null
  private lateinit var darkTimeAdapt: DarkTimeAdapt
  /**
   * Each entry must parse as an Int, since the item click applies toInt to it. The label shows the
   * value with an "S" suffix.
   */
  var timeList: List<String> = listOf<String>("3", "5", "10", "15")
  var selectTime: String = ""

  companion object {
    fun editBarrageModel(barrageModel: YYBarrageModel): BaseFragment {
      val editFragment = EditFragment()
      editFragment.barrageModel = barrageModel
      return editFragment
    }

  }

  override fun initView() {
    val colorInt = Color.parseColor("#091028")
    if (view != null) {
      view?.setBackgroundColor(colorInt)
    }
    setTitleRes("编辑")
    setTitleColor(ActivityCompat.getColor(requireContext(), R.color.white))
    setHeaderColor(ActivityCompat.getColor(requireContext(), R.color.app_color))
    showBackBottom(true)
    showRightBtn("保存")
    val saveBtn = requireView().findViewById<TextView>(R.id.navi_bar_right)
    saveBtn.setOnClickListener {
      vibrate(it.context)
      // The result is a snapshot of the mutated model. With no model set, save throws a
      // NullPointerException.
      val result = YYBarrageModel(
        barrageModel!!.id,
        barrageModel!!.content,
        barrageModel!!.duration,
        barrageModel!!.listOrder,
        barrageModel!!.isSelect
      )
      // When no handler is registered, the safe call skips it and the screen still goes back.
      LayerHelper.clickNaviRightHandle?.invoke(result)

      onBackPressedSupport()
    }

    initSubView()
  }

  private fun initSubView() {
    var inputText = barrageModel?.content
    var editable: Editable? = null
    // When there is no model or no content, the field starts empty.
    if (barrageModel != null && inputText != null) {
      editable =
        Editable.Factory.getInstance().newEditable(barrageModel?.content)
    }
    val editInput = requireView().findViewById<EditText>(R.id.edit_input_textView)
    editInput.text = editable

    darkTimeAdapt = DarkTimeAdapt(requireContext(), timeList)
    val editTimeList = requireView().findViewById<ListView>(R.id.edit_time_listView)
    editTimeList.adapter = darkTimeAdapt
    // The list and its backing view stay hidden until the select button is tapped, and an item
    // click hides them again. For example, tapping position 2 sets selectTime to "10", sets
    // duration to 10 and sets the label to "10S".
    requireView().findViewById<ListView>(R.id.edit_time_listView).visibility = INVISIBLE
    requireView().findViewById<View>(R.id.edit_time_list_bottom_view).visibility = INVISIBLE
    requireView().findViewById<ListView>(R.id.edit_time_listView)
      .setOnItemClickListener { adapterView, view, position, id ->
        selectTime = timeList[position]
        barrageModel?.duration = selectTime.toInt()
        requireView().findViewById<TextView>(R.id.barrage_time_label).text = selectTime + "S"
        requireView().findViewById<ListView>(R.id.edit_time_listView).visibility = INVISIBLE
        requireView().findViewById<View>(R.id.edit_time_list_bottom_view).visibility = INVISIBLE
      }
    requireView().findViewById<ImageView>(R.id.edit_time_select_btn).setOnClickListener {
      vibrate(it.context)
      requireView().findViewById<ListView>(R.id.edit_time_listView).visibility = VISIBLE
      requireView().findViewById<View>(R.id.edit_time_list_bottom_view).visibility = VISIBLE
    }

    // Filters act only on later edits, so text that is already in the field is not cut down to 50
    // characters here.
    val lengthFilter = InputFilter.LengthFilter(50)
    requireView().findViewById<EditText>(R.id.edit_input_textView).filters = arrayOf(lengthFilter)
    requireView().findViewById<EditText>(R.id.edit_input_textView)
      .addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        // The counter is first filled in on the first edit, because this watcher is added after
        // the initial text is set. For example, typing "hello" shows "5/50".
        override fun afterTextChanged(s: Editable?) {
          if (barrageModel != null) {
            barrageModel?.content = s.toString()
          }
          requireView().findViewById<TextView>(R.id.edit_time_limit_label).text =
            s.toString().length.toString() + "/50"
        }
      })

    // Tapping the bottom area hides the soft keyboard, but only when some view in the activity has
    // focus.
    requireView().findViewById<View>(R.id.edit_time_bottom_view).setOnClickListener(object : View.OnClickListener {
      override fun onClick(view:View){
        val currentFocus = activity?.currentFocus
        if (currentFocus != null) {
          val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
          inputManager?.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
      }

    })

  }

  /**
   * Gives a 200 ms haptic pulse. It uses VibrationEffect from API 26 and the older deprecated call
   * below that.
   */
  private fun vibrate(context: Context) {
    //  震动反馈
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
      @Suppress("DEPRECATION") vibrator.vibrate(200)
    }
  }

  override fun getLayout(): Int {
    return R.layout.fragment_edit
  }

}
