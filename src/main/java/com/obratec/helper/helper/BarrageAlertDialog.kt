/*
 * Builds a dialog where the user types a barrage text of at most 50 characters and picks a display
 * time in seconds from a fixed list. On confirm it passes both to LayerHelper.addBarrageHandle.
 * The constructor inflates the layout once and wires all the listeners. show creates the
 * AlertDialog lazily, so closeDialog must only run after show. The text watcher keeps inputStr and
 * the counter label current; the time list writes selectTime; the confirm button reads both. Each
 * button tap gives a short vibration.
 */
package com.obratec.helper.helper

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.obratec.helper.R

public class BarrageAlertDialog(context: Context) {
     private  val alertDialogBuilder: AlertDialog.Builder
    /**
     * Stays null until show runs; the keyboard-hiding tap and closeDialog both reach the window
     * through it.
     */
    var  barrageAlertDialog: AlertDialog? = null

    /**
     * Choices in seconds; a tapped row's position indexes straight into this list, and confirm
     * converts the chosen entry with toInt, so entries must be digit strings.
     */
    var timeList : List<String> = listOf("3","5","10","15")


    /**
     * Holds the latest text of the input field; confirm treats an empty value as nothing entered.
     */
    var inputStr: String

    /**
     * The default "3" matches the first entry of timeList, so confirming without opening the list
     * sends 3 seconds.
     */
    private var _selectTime = "3"
    var selectTime : String
       set(value) {_selectTime = value}
        get() {
            return _selectTime
    }

     private lateinit var addBarrageTimeAdapt: AddBarrageTimeAdapt
     init {
         this.inputStr = ""
         alertDialogBuilder = AlertDialog.Builder(context)
         val view = LayoutInflater.from(context).inflate(R.layout.layout_add_barrage_view, null)
         val bottomView = view.findViewById<View>(R.id.add_barrage_bottom)
         alertDialogBuilder.setView(view).create()
         // Tapping the bottom area hides the soft keyboard for the focused view; nothing happens
         // before the dialog exists or while no view has focus.
         bottomView.setOnClickListener(object : View.OnClickListener{
             override fun onClick(v: View?) {
                 val inputMethod = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                 var localView = barrageAlertDialog?.currentFocus
                 if (localView != null){
                     inputMethod.hideSoftInputFromWindow(localView?.windowToken,0)
                 }
             }
         })
         alertDialogBuilder.setView(view)
         val limitLabel = view.findViewById<TextView>(R.id.add_barrage_limit_label)
         val timeLabel = view.findViewById<TextView>(R.id.add_barrage_time_label)
         val inputTextView = view.findViewById<TextView>(R.id.add_barrage_input_textView)
         // The 50-character cap matches the "/50" shown in the counter label.
         val inputFilter = InputFilter.LengthFilter(50)
         inputTextView.filters = arrayOf(inputFilter)
         inputTextView.addTextChangedListener(object : TextWatcher {
             override fun beforeTextChanged(
                 text: CharSequence?,
                 start: Int,
                 count: Int,
                 after: Int
             ) {
             }

             override fun onTextChanged(
                 text: CharSequence?,
                 start: Int,
                 before: Int,
                 count: Int
             ) {
             }

             // Typing "hello" sets inputStr to "hello" and the label to "5/50".
             override fun afterTextChanged(s: Editable?) {
                 inputStr = java.lang.String.valueOf(s)
                 limitLabel.text = inputStr.length.toString() + "/50"
             }

         })

         val selectBtn = view.findViewById<ImageView>(R.id.add_barrage_time_select_btn)
         val addBarrageListView = view.findViewById<ListView>(R.id.add_barrage_time_listView)
         this.addBarrageTimeAdapt = AddBarrageTimeAdapt(context, this.timeList)
         addBarrageListView.setAdapter(this.addBarrageTimeAdapt)
         // The list starts hidden; the select button reveals it, and choosing a row hides it
         // again.
         addBarrageListView.setVisibility(View.INVISIBLE)
         addBarrageListView.onItemClickListener = object : AdapterView.OnItemClickListener{
             override fun onItemClick(
                 parent: AdapterView<*>?,
                 view: View?,
                 position: Int,
                 id: Long
             ) {
                 // Tapping position 2 sets selectTime to "10" and the label to "10S".
                 selectTime = timeList[position]
                 timeLabel.text = selectTime+"S"
                 addBarrageListView.visibility = View.INVISIBLE
         }
         }
         selectBtn.setOnClickListener(object :View.OnClickListener{
           override fun onClick(v: View?) {
               vibrate(v!!.context)
               addBarrageListView.visibility = View.VISIBLE
           }
       })
         val cancelBtn = view.findViewById<TextView>(R.id.add_barrage_cancel_btn)
             cancelBtn.setOnClickListener(object :View.OnClickListener{
                 override fun onClick(v: View?) {
                     vibrate(v!!.context)
                     closeDialog()
                 }
             }
             )

         val confirmBtn = view.findViewById<TextView>(R.id.add_barrage_confirm_btn)
         confirmBtn.setOnClickListener(object :View.OnClickListener{
             override fun onClick(v: View?) {
                 vibrate(v!!.context)
                 // Empty input only shows a toast and keeps the dialog open. Otherwise the text
                 // and the seconds as an Int go to the handler, which is skipped when no handler
                 // is set, and the dialog closes either way.
                 if (inputStr.isEmpty()){
                     Toast.makeText(context,"请输入弹幕内容",Toast.LENGTH_SHORT).show()
                 }else{
                     LayerHelper.addBarrageHandle?.invoke(inputStr,selectTime.toInt())
                     closeDialog()
                 }
             }
         }
         )

     }

    private fun vibrate(context: Context){
        // Vibrates for 200 ms; on API 26 and later, -1 is the platform's default amplitude
        // constant.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //参数（停留时间，波动幅度）
            vibrator.vibrate(VibrationEffect.createOneShot(200, -1))
        } else {
            vibrator.vibrate(200)
        }
    }

    /**
     * Throws if show was never called, since the dialog object is only created there.
     */
    fun closeDialog(){
        barrageAlertDialog!!.dismiss()
    }
     fun show(){
         // The first call builds the dialog; later calls show that same dialog again, since the
         // inflated view can belong to one window only.
         if (barrageAlertDialog == null) barrageAlertDialog = alertDialogBuilder.create()
         barrageAlertDialog!!.show()
     }


 }
