/*
 * Feeds a list of seconds strings to an AdapterView and shows each one as its value followed by
 * "S". The list decides the row count and the items, and each position doubles as the item id. Row
 * views are inflated once and reused when the AdapterView passes an existing view back in.
 */
package com.obratec.helper.helper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.obratec.helper.R

class AddBarrageTimeAdapt(var context: Context,
                          private val data: List<String>) : BaseAdapter() {
    var selectTime = ""
    init {
        initialize()
    }

    private fun initialize() {}
    //适配器中数据集中数据个数
    override fun getCount(): Int {
        return data.size
    }

    //适配器中指定的数据
    override fun getItem(position: Int): Any {
        return data[position]
    }

    //获取当前项的ID
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    //设置每个Item的布局，第一个参数表示位置
    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        var convertView = view
        // With no data, it returns the recycled view or a blank View instead of inflating a row.
        if (data == null || data.isEmpty()) {
            return convertView ?: View(context)
        }
        val seconds = data[position]
        if (convertView == null) {
            val layoutInflater = LayoutInflater.from(context)
            // The row is inflated against the parent without attaching, so the parent's layout
            // params apply while the AdapterView adds the view itself.
            convertView = layoutInflater.inflate(R.layout.layout_add_barrage_time, viewGroup, false)
        }
        val darkTimeLabel = convertView!!.findViewById<TextView>(R.id.dark_time_label)
        // For example, the item "5" shows as "5S".
        darkTimeLabel.text = "${seconds}S"
        return convertView
    }
}
