/*
 * BaseQuickAdapter with load-more support for YYTemplateModel scenes; each row shows a name and a
 * Glide thumbnail, and a bottom view marks the selected one. Selection lives in each item's
 * isSelect flag. An item click sets selectTemplateModel and calls LayerHelper.clickSceneAction.
 * updateSelectTemplate then sets the flag to 1 only for the matching id and asks
 * LayerHelper.localRefreshSceneList to redraw. Binding any row whose flag is nonzero also sets
 * selectTemplateModel and fires localDefaultSelectScene, so that callback can run again whenever a
 * selected row is rebound.
 */
package com.obratec.helper.helper

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obratec.helper.R
import com.obratec.helper.model.YYTemplateModel

/**
 * Callback shapes that receive a chosen template.
 */
typealias onSelectSceneHandle = (template: YYTemplateModel) -> Unit
typealias getSelectSceneHandle = (template: YYTemplateModel) -> Unit

class DirectorSceneAdapt  : BaseQuickAdapter<YYTemplateModel, BaseViewHolder>(R.layout.item_scene_layout),
    LoadMoreModule {
    companion object {
        const val PATH_PAG = "SystemScene/pag"
        const val TAG_SELECTED = "TAG_SELECTED"
    }

    //页码
    var page = 1

    var selectTemplateModel: YYTemplateModel? = null

    var selectIndex = -1

    var listType = -1

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        // Registered on attach; the position indexes data directly. If the click callback throws,
        // selectTemplateModel has already changed but the flags are left as they were.
        setOnItemClickListener { adapter, view, position ->
            if (data.size > 0) {
                val pagModel = data[position]
                selectTemplateModel = pagModel
                try {
                    LayerHelper.clickSceneAction?.invoke(pagModel)
                    updateSelectTemplate(pagModel)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    }

    override fun convert(holder: BaseViewHolder, item: YYTemplateModel) {
        holder.setText(R.id.scene_title_layout, item.name)
        val thumbImageView = holder.getView<ImageView>(R.id.direct_scence_thumbil)
        val itemBottomTitleView = holder.getView<TextView>(R.id.scene_title_layout)
        val bottomView = holder.getView<View>(R.id.director_bottomView)

        //选择的样式确认
        if (item.isSelect == 0) {
            bottomView.setVisibility(View.INVISIBLE)
        } else {
            // Rebinding the selected row reassigns the selection and calls the default-selection
            // callback again.
            selectTemplateModel = item
            bottomView.setVisibility(View.VISIBLE)
            // 初始化选择了一个默认
            LayerHelper.localDefaultSelectScene?.invoke(item)
        }

        // A null placeholder leaves the image empty while loading; centerCrop fills the thumbnail
        // bounds.
        Glide.with(holder.itemView.context).load(item.thumbnail).centerCrop().placeholder(null)
            .into(thumbImageView)
        itemBottomTitleView.text = item.name
    }

    override fun convert(holder: BaseViewHolder, item: YYTemplateModel, payloads: List<Any>) {
        super.convert(holder, item, payloads)
    }

    // 更新选择模板
    private fun updateSelectTemplate(template: YYTemplateModel) {
        // With item ids 1, 2, 3 and a template id of 2, the flags become 0, 1, 0.
        for (item in data) {
            item.isSelect = 0
            if (template.id == item.id) {
                item.isSelect = 1
            }
        }
        // The adapter does not notify itself, so rows only redraw if this callback is set and
        // triggers a refresh.
        LayerHelper.localRefreshSceneList?.invoke()
    }

    /**
     * Same as updateSelectTemplate, but by id. An id not present in data leaves nothing selected.
     */
    public fun selectedTemplateId(templateId: Int) {

        for (item in data) {
            item.isSelect = 0
            if (item.id == templateId) {
                item.isSelect = 1
            }
        }
        LayerHelper.localRefreshSceneList?.invoke()
    }
}
