/*
 * Adapter for a ListView of YYBarrageModel rows, each showing its content text and a select icon.
 * Only one row can be selected at a time. Tapping a row's icon stores that model in
 * selectBarrageModel and calls notifyDataSetChanged, which redraws every visible row. Only rows
 * whose id equals the stored model's id show the selected icon. page, isAuto and isShow are state
 * kept for callers and are not read here.
 */
package com.obratec.helper.helper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.obratec.helper.R
import com.obratec.helper.model.YYBarrageModel

class ControlBarrageAdapt(
    var context: Context,
    private val barrageData: List<YYBarrageModel>
) : BaseAdapter() {
    /**
     * Matched by id rather than by reference, so an equal-id model from a reloaded list still
     * shows as selected.
     */
    var selectBarrageModel: YYBarrageModel? = null
    var page = 1
    var isAuto = false
    var isShow = false

    init {
        initialize()
    }

    private fun initialize() {}
    override fun getCount(): Int {
        return barrageData.size
    }

    override fun getItem(position: Int): Any {
        return barrageData[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // With an empty list getCount is zero, so this fallback only returns a recycled or blank
        // view.
        if (barrageData != null && !barrageData.isEmpty()) {
            val model = barrageData[position]
            var view = convertView
            // Recycled rows keep their old icon, which is why both branches below always reset it.
            if (view == null) {
                val mInflater = LayoutInflater.from(context)
                view = mInflater.inflate(R.layout.layout_barrage_view, parent, false)
            }
            val labelTextView = view!!.findViewById<TextView>(R.id.barrage_label)
            val selectItem = view.findViewById<ImageView>(R.id.barrage_select)
            if (selectBarrageModel != null && selectBarrageModel!!.id == model.id){
                selectItem.setImageResource(R.mipmap.mcicon_select)
            }else{
                selectItem.setImageResource(R.mipmap.mcicon_unselect)
            }
            // The listener is set again on every bind so it captures this row's model, not the one
            // a recycled view showed before.
            selectItem.setOnClickListener {
                selectBarrageModel = model

                    selectItem.setImageResource(R.mipmap.mcicon_select)

                notifyDataSetChanged()
            }
            labelTextView.text = model.content
            return view
        }
        if (convertView == null) {
            return View(context)
        }
        return convertView
    }
}
