/*
 * Shows a bottom sheet of sound buttons in a five-column grid, and only its close button can
 * dismiss it. onCreateView inflates the layout, wires the close button and fills the grid from
 * YYControlViewModel.soundList. Each cell is drawn by the sound model's own bindToView. onStart
 * then stretches the dialog window to full width and anchors it to the bottom.
 */
package com.obratec.helper.helper

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obratec.helper.R
import com.obratec.helper.manager.YYControlViewModel
import com.obratec.helper.model.YYSoundModel

/**
 * Bottom, full-width dialog listing the sounds of YYControlViewModel.soundList; each item sends 58
 * with its number through LayerHelper.sendMessage (see YYSoundModel.bindToView).
 */
class SoundListDialog : DialogFragment() {
    private lateinit var customView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the close button dismisses the dialog.
        isCancelable = false
    }

    override fun getTheme(): Int {
        return R.style.BottomShowTheme
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        customView = inflater.inflate(R.layout.layout_sound_list_view, container, false)
        // 拦截点击，不做处理
        customView.setOnClickListener { }
        customView.findViewById<ImageView>(R.id.sound_delete_btn).setOnClickListener {
            dismiss()
        }
        val recyclerView = customView.findViewById<RecyclerView>(R.id.sound_recyclerView)
        // Five cells per row, so a list of 12 sounds fills two full rows and 2 cells of a third.
        recyclerView.layoutManager = GridLayoutManager(context, 5)
        // The adapter gets a new list made from soundList when the view is created, so later
        // changes to soundList do not reach this adapter's list.
        recyclerView.adapter = object : BaseQuickAdapter<YYSoundModel, BaseViewHolder>(
            R.layout.item_sound_view, YYControlViewModel.soundList.toMutableList()
        ) {
            override fun convert(holder: BaseViewHolder, item: YYSoundModel) {
                item.bindToView(holder.itemView)
            }
        }
        return customView
    }

    override fun onStart() {
        super.onStart()
        // Window sizing is done here, after the dialog window exists; the width fills the screen
        // and the height follows the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setGravity(Gravity.BOTTOM)
    }
}
