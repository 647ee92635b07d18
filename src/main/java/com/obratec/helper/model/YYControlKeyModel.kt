/*
 * Models one control key and wires it to an inflated key view. bindToView fills the icon and title
 * once; each later tap toggles the view's selected state and swaps the icon. The tap then sends
 * the key's type and a value through LayerHelper.sendMessage, vibrates, and flashes a highlight
 * border. For record, matting, scale, push and type 56 keys, the value sent is "1" or "0" from the
 * new selected state rather than the stored value.
 */
package com.obratec.helper.model

import android.animation.ObjectAnimator
import android.animation.TypeEvaluator
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obratec.helper.R
import com.obratec.helper.helper.LayerHelper
import com.obratec.helper.manager.YYControlViewModel

data class YYControlKeyModel(var title: String, var selectedTitle: String, var icon: Int, var selectedIcon: Int, var type: Int, var value: String) {

    companion object {
        fun createModel(
            title: String,
            selectedTitle: String,
            icon: Int,
            selectedIcon: Int,
            value: String,
            type: Int
        ): YYControlKeyModel {
            // createModel takes value before type, but the constructor takes type before value, so
            // the arguments are swapped here.
            return YYControlKeyModel(title, selectedTitle, icon, selectedIcon, type, value)
        }
    }


    fun bindToView(view: View) {
        val bottomView = view.findViewById<ImageView>(R.id.key_bottom)
        val iconView = view.findViewById<ImageView>(R.id.key_icon)
        val textView = view.findViewById<TextView>(R.id.key_textview)
        // lastClickTime lives in this call's closure, so each bind keeps its own debounce, and
        // binding again starts over from zero.
        var lastClickTime: Long = 0
        val clickInterval = 500

        // Default keys show only the separate default label, with the normal icon and text hidden.
        if (type == YYControlViewModel.KEY_DEFAULT) {
            val defaultTextView =view.findViewById<TextView>(R.id.key_default_textview)
            iconView.visibility = View.INVISIBLE
            textView.visibility = View.INVISIBLE
            textView.textSize = 18F
            textView.setTextColor(Color.parseColor("#FFFFFF"))
            textView.alpha = 0.8F
            defaultTextView.visibility = View.VISIBLE
        }

        bottomView.setOnClickListener { view ->
            val currentTime = System.currentTimeMillis()
            println("currentTime=$currentTime" + "lastTime=$lastClickTime")

            // A tap within 500 ms of the previous tap is dropped but still resets the clock, so
            // taps every 300 ms after the first are all ignored.
            if (currentTime - lastClickTime < clickInterval) {
                lastClickTime = currentTime
                return@setOnClickListener
            }
            lastClickTime = currentTime

            // Selection lives on the view, not the model, so it lasts only as long as that view.
            bottomView.isSelected = !(bottomView.isSelected)
            if (type != YYControlViewModel.KEY_DEFAULT) {
                iconView.setImageResource(if (bottomView.isSelected) selectedIcon else icon)
            }

            // This local copy shadows the field; a tap never changes the model's value.
            var value = this.value
            if (type == YYControlViewModel.KEY_RECORD || type == 56 || type == YYControlViewModel.KEY_MATTING
                || type == YYControlViewModel.KEY_SCALE || type == YYControlViewModel.KEY_PUSH) {
                value = if (bottomView.isSelected) "1" else "0"
            }

            LayerHelper.sendMessage?.invoke(type, value)
            vibrate(view.context)
            val animator =
                ObjectAnimator.ofInt(bottomView, "backgroundResource", R.drawable.background_higlight_border, R.drawable.background_with_border)
            // Resource ids are not steps of a scale: the highlight holds until the end, then the
            // plain border returns.
            animator.setEvaluator(TypeEvaluator<Int> { fraction, start, end -> if (fraction < 1f) start else end })
            animator.duration = 200
            animator.start()
        }
        // An icon id of 0 keeps whatever image the layout already set.
        if (icon != 0) {
            iconView.setImageResource(icon)
        }
        textView.text = title
    }

    private fun vibrate(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // -1 is VibrationEffect.DEFAULT_AMPLITUDE, giving a 200 ms pulse at the device's
            // default strength.
            val effectHeavyClick = VibrationEffect.createOneShot(200, -1) //需要震动的时间毫秒
            vibrator.vibrate(effectHeavyClick)
        } else {
            vibrator.vibrate(200)
        }

    }

}
