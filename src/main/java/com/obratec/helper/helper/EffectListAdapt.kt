package com.obratec.helper.helper

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obratec.helper.R
import com.obratec.helper.model.YYEffectModel

/**
 * Effect grid of EffectListDialog: thumbnail and title; a tap plays the effect on the station.
 */
class EffectListAdapt : BaseQuickAdapter<YYEffectModel, BaseViewHolder>(R.layout.item_effect_view),
    LoadMoreModule {

    init {
        setOnItemClickListener { _, _, position ->
            // Sent with the effect's sid.
            LayerHelper.sendMessage?.invoke(KeyEventHelper.KEY_PLAY_EFFECT, "${data[position].sid}")
        }
    }

    override fun convert(holder: BaseViewHolder, item: YYEffectModel) {
        holder.setText(R.id.effect_title, item.title)
        Glide.with(holder.itemView.context).load(item.thumbnail).centerCrop()
            .into(holder.getView<ImageView>(R.id.effect_thumb))
    }
}
