/*
 * Models a sound button whose bindToView sets its label and, on each tap, sends KEY_SOUND with
 * this sound's type.
 */
package com.obratec.helper.model

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obratec.helper.R
import com.obratec.helper.helper.LayerHelper
import com.obratec.helper.manager.YYControlViewModel

data class YYSoundModel(var title: String, var type: Int) {

    fun bindToView(view: View) {
        view.findViewById<TextView>(R.id.sound_item_label).text = title
        view.findViewById<ImageView>(R.id.sound_bottom_view).setOnClickListener {
            // The type is sent as decimal text, so 3 becomes "3"; nothing is sent while
            // sendMessage is null.
            LayerHelper.sendMessage?.invoke(YYControlViewModel.KEY_SOUND,this.type.toString())
        }
    }

    companion object {
        fun createModel(title: String, type: Int): YYSoundModel {
            return YYSoundModel(title, type)
        }
    }
}
