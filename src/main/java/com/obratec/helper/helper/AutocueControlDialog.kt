/*
 * Shows a bottom-anchored dialog of autocue controls and turns each tap into a key and value sent
 * through LayerHelper.sendMessage. Nothing is sent when that callback is unset. The view is
 * inflated in onCreateView and wired up in onStart, which relies on customView already existing.
 * isStart flips on each start tap and decides whether the start key or the stop key is sent. The
 * switch sends "1" or "0", the up and down buttons send "1" and "2", and each button press
 * vibrates for 200 ms first.
 */
package com.obratec.helper.helper

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment

import com.obratec.helper.R

class AutocueControlDialog : DialogFragment() {
    private lateinit var customView: View

    var isStart =false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        customView = inflater.inflate(R.layout.layout_autocue_control_view, container, false)
        // An empty click listener makes the root view clickable, so taps on its blank areas are
        // consumed instead of passing through.
        customView.setOnClickListener{}
        return customView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taps outside the dialog and the back key cannot dismiss it, so the delete button,
        // through closeDialog, is the only path to dismiss here.
        setCancelable(false) //点击外边不关闭弹框
    }


    /**
     * onStart runs each time the dialog becomes visible, so the listeners are set again and
     * replace the earlier ones, while isStart keeps its value.
     */
    override fun onStart() {
        super.onStart()
        // The width fills the window and the height wraps the content, with the dialog pinned to
        // the bottom edge.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        val autocueDeleteBtn = customView.findViewById<View>(R.id.autocue_delete_btn) as ImageView
        autocueDeleteBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                vibrate(v.context)
                closeDialog()
            }
        })

        val autocueSwitch = customView.findViewById<View>(R.id.autocue_switch) as SwitchCompat

        // The first matching state wins: checked gets the first colour, and the negated attribute
        // matches every unchecked state.
        val colorStateList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(-android.R.attr.state_checked)
            ),
            intArrayOf(
                Color.parseColor("#278dfc"),  //选中状态的颜色
                Color.parseColor("#333333") // 未选中状态的颜色
            )
        )
        autocueSwitch.trackTintList = colorStateList
        // This fires on any change of the checked state, whether the user taps the switch or code
        // changes it.
        autocueSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                LayerHelper.sendMessage?.invoke(KeyEventHelper.KEY_AUTOCUE_SWITCH, "1")
            } else {
                LayerHelper.sendMessage?.invoke(KeyEventHelper.KEY_AUTOCUE_SWITCH, "0")
            }
        }

        val autocueUpBtn = customView.findViewById<View>(R.id.autocue_up_btn) as TextView
        autocueUpBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                vibrate(v.context)
                LayerHelper.sendMessage?.invoke(KeyEventHelper.KEY_AUTOCUE_PLAY, "1")
            }
        })

        val autocueDownBtn = customView.findViewById<View>(R.id.autocue_down_btn) as TextView
        autocueDownBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                vibrate(v.context)
                LayerHelper.sendMessage?.invoke(KeyEventHelper.KEY_AUTOCUE_PLAY, "2")
            }
        })

        val startBtn = customView.findViewById<View>(R.id.autocue_start_btn) as TextView
        startBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                vibrate(v.context)
                // The flag is toggled before it is tested, so the first tap sets isStart to true,
                // shows the stop label and sends the start key, and the next tap reverses all
                // three.
                isStart = !isStart
                if(isStart){
                    startBtn.text="停止提词"
                    LayerHelper.sendMessage?.invoke(KeyEventHelper.KEY_AUTOCUE_START,"")
                }else{
                    startBtn.text="开始提词"
                    LayerHelper.sendMessage?.invoke(KeyEventHelper.KEY_AUTOCUE_STOP,"")
                }
            }
        })
    }
    override fun getTheme(): Int {
        return R.style.BottomShowTheme
    }

    private fun closeDialog() {
        dismiss()
    }

    private fun vibrate(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // API 26 and later take a VibrationEffect, while older versions use the duration-only
        // call; both vibrate for 200 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(200)
        }
    }
}
