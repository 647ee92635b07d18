/*
 * Shows a list of TemplateInfo layers as rows and turns taps on those rows into messages sent
 * through LayerHelper.sendMessage. getView sets each row's selection background and its visibility
 * and sync icons, and picks the icon and title from layerType. Only types 0, 21, 100 and 1 show
 * the paging and auto controls. Each tap sends a comma-joined string built from templateModel's id
 * and the layer's operationType, layerType and seatIndex. selectLayer and clickLayerShow then
 * change isSelect and isVisible in the shared list and call LayerHelper.localRefreshLayerList to
 * redraw. templateModel should be set before any tap, because a null model puts the text "null" in
 * the id slot.
 */
package com.obratec.helper.helper

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.obratec.helper.R
import com.obratec.helper.model.TemplateInfo
import com.obratec.helper.model.YYTemplateModel

/**
 * The list is held by reference, so the flags that selectLayer and clickLayerShow change in place
 * are also seen by whoever owns the list.
 */
class SceneLayerAdapt(var context: Context, private val data: List<TemplateInfo>) : BaseAdapter() {
    var templateModel: YYTemplateModel? = null
    var templateList = data


    /**
     * Builds a new adapter over newdata with the same context and leaves this instance's data as
     * it was, so the caller must attach the returned adapter.
     */
    fun updateData(newdata: List<TemplateInfo>): SceneLayerAdapt {
        return SceneLayerAdapt(context, newdata)
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // With an empty list, this returns a blank View or the recycled one instead of indexing
        // into data.
        if (data.isNullOrEmpty()) {
            return if (convertView == null) {
                View(context)
            } else {
                convertView
            }
        }
        val layerInfo = data[position]
        var vi: View? = convertView
        // Recycled rows are reused, but every listener below is set again on each bind, so a row
        // never keeps the layerInfo of an earlier position.
        vi = if (convertView == null) {
            LayoutInflater.from(context).inflate(R.layout.layout_scene_layerview, parent, false)
        } else convertView
        val bottomView = vi.findViewById<ImageView>(R.id.layer_bottomview)
        if (layerInfo.isSelect == 1) {
            bottomView.setBackgroundColor(Color.parseColor("#495165"))
        } else {
            bottomView.setBackgroundColor(Color.parseColor("#313745"))
        }
        val iconView = vi.findViewById<ImageView>(R.id.layer_iconview)
        val titleLabel = vi.findViewById<TextView>(R.id.layer_titlelabel)
        val showView = vi.findViewById<ImageView>(R.id.layer_show)
        val leftView = vi.findViewById<ImageView>(R.id.layer_left)
        val rightView = vi.findViewById<ImageView>(R.id.layer_right)
        val autoItem = vi.findViewById<ImageView>(R.id.layer_automic)
        // An isVisible of 0 gives the hidden icon and any other value gives the shown icon. A
        // switchType of 0 gives the manual icon.
        showView.setImageResource(if (layerInfo.isVisible == 0) R.mipmap.lcicon_hidden else R.mipmap.lcicon_show)
        autoItem.setImageResource(if (layerInfo.switchType == 0)  R.mipmap.lcicon_sync_manual else R.mipmap.lcicon__automic)
        // The controls are hidden first so that a recycled row that last showed media or PDF does
        // not keep them visible for HDMI, USB or other types.
        leftView.visibility = View.INVISIBLE
        rightView.visibility = View.INVISIBLE
        autoItem.visibility = View.INVISIBLE
        // For example, layerType 6 gets the HDMI icon and title with its controls left invisible,
        // and layerType 42 falls to the else branch.
        when (layerInfo.layerType) {
            0, 21, 100 ->{
                iconView.setImageResource(R.mipmap.lcicon_material)
                titleLabel.text = "图片/视频"
                leftView.visibility = View.VISIBLE
                rightView.visibility = View.VISIBLE
                autoItem.visibility = View.VISIBLE
            }
            1 -> {
                iconView.setImageResource(R.mipmap.lcicon_pdf)
                titleLabel.text = "PDF"
                leftView.visibility = View.VISIBLE
                rightView.visibility = View.VISIBLE
                autoItem.visibility = View.VISIBLE
            }
            5, 6 -> {
                iconView.setImageResource(R.mipmap.lcicon_hdmi)
                titleLabel.text = "HDMI"
            }
            7, 8, 9, 10 -> {
                iconView.setImageResource(R.mipmap.lcicon_usb)
                titleLabel.text = "USB"
            }

            else -> {
                iconView.setImageResource(R.mipmap.lcicon_pandent)
                titleLabel.text = "挂件"
            }
        }

        // These locals are captured by the click closures. They start from the model, flip only on
        // a tap, and are reset from the model on the next getView.
        var isShow = layerInfo.isVisible != 0

        var isAuto = layerInfo.switchType != 0

        showView.setOnClickListener {
            vibrate(it.context)
            isShow = !isShow
            // The value sent is the target state: isVisible 1 sends "0", and 0 or any other value
            // sends "1". For example, id 7, operationType 3, layerType 0, seatIndex 2 and
            // isVisible 1 give "7,3,0,2,0".
            val showString = if (layerInfo.isVisible != 1) "1" else "0"
            val string = "${templateModel?.id},${layerInfo.operationType},${layerInfo.layerType},${layerInfo.seatIndex},$showString"
            // 39: toggle layer visibility
            LayerHelper.sendMessage?.invoke(KeyEventHelper.KEY_POSITION_SHOW, string)
            clickLayerShow(layerInfo)
        }

        leftView.setOnClickListener {
            vibrate(it.context)
            // Paging is sent only when this row is selected and its local isShow is true.
            if (layerInfo.isSelect == 1 && isShow) {
                // 17: page the selected layer, "1" backwards
                LayerHelper.sendMessage?.invoke(KeyEventHelper.KEY_MATERIAL_MOVE, "1")
            }
        }
        rightView.setOnClickListener {
            vibrate(it.context)
            if (layerInfo.isSelect == 1 && isShow) {
                // 17: page the selected layer, "2" forwards
                LayerHelper.sendMessage?.invoke(KeyEventHelper.KEY_MATERIAL_MOVE, "2")
            }
        }

        autoItem.setOnClickListener {
            vibrate(it.context)
            if (layerInfo.isSelect == 1 && isShow) {
                // Only the local isAuto flips here. switchType on the model stays the same, so a
                // later rebind takes the icon from switchType again.
                isAuto = !isAuto
                autoItem.setImageResource(if (isAuto) R.mipmap.lcicon_sync_atuomic else R.mipmap.lcicon_sync_manual)
                val isOpen = if (isAuto) "1" else "0"
                // 19: switch automatic playback on or off
                LayerHelper.sendMessage?.invoke(KeyEventHelper.KEY_SWITCH_AUTO, isOpen)
            }
        }
        return vi
    }

    /**
     * Vibrates once for 200 ms. API 26 and above use VibrationEffect, and older versions use the
     * duration-only overload.
     */
    private fun vibrate(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                VibrationEffect.createOneShot(
                    200,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            vibrator.vibrate(200)
        }
    }

    fun selectLayer(index: Int) {
        // index must lie within data. The select message goes out before the local flags change.
        val layerInfo = data[index]
        val string =
            "${templateModel?.id},${layerInfo.operationType},${layerInfo.layerType},${layerInfo.seatIndex}"
        // 65: select layer
        LayerHelper.sendMessage?.invoke(KeyEventHelper.KEY_SELECT_LAYER, string)
        // Every item is cleared, and every item that matches on layerType, seatIndex and
        // operationType is marked, so duplicates of that key are all selected.
        for (model in data) {
            model.isSelect = 0
            if (layerInfo.layerType == model.layerType && layerInfo.seatIndex == model.seatIndex && layerInfo.operationType == model.operationType) {
                model.isSelect = 1
            }
        }
        this.templateList = data
        LayerHelper.localRefreshLayerList?.invoke()
    }


    fun clickLayerShow(layerInfo: TemplateInfo){
        for (model in data) {
            model.isSelect = 0
            if (layerInfo.layerType == model.layerType && layerInfo.seatIndex == model.seatIndex && layerInfo.operationType == model.operationType) {
                model.isSelect = 1
                // The new visibility comes from the tapped layerInfo: nonzero becomes 0 and 0
                // becomes 1. The matched row is also made the selected one.
                if (layerInfo.isVisible != 0) {
                    model.isVisible = 0
                } else {
                    model.isVisible = 1
                }
            }
        }
        this.templateList = data
        // If localRefreshLayerList is null, the changed flags are not redrawn until the next
        // refresh.
        LayerHelper.localRefreshLayerList?.invoke()
    }

    private fun initialize() {

    }

    init {
        initialize()
    }
}
