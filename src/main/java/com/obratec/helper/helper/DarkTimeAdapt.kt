/*
 * Adapter that lists duration strings in layout_dark_time rows, adding an "S" suffix, so "5" shows
 * as "5S". Recycled views are reused and only inflated when none is given. selectTime is kept for
 * callers and is not read by the adapter itself.
 */
package com.obratec.helper.helper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.obratec.helper.R

class DarkTimeAdapt(
    var context: Context,
    private val selectList: List<String>
) : BaseAdapter() {
    var selectTime = ""

    init {
        initialize()
    }

    private fun initialize() {}
    override fun getCount(): Int {
        return selectList.size
    }

    override fun getItem(position: Int): Any {
        return selectList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Only reached when getCount is nonzero; otherwise a recycled or blank view is returned.
        if (selectList != null && !selectList.isEmpty()) {
            val seconds = selectList[position]
            var view = convertView
            if (view == null) {
                val mInflater = LayoutInflater.from(context)
                view = mInflater.inflate(R.layout.layout_dark_time, parent, false)
            }
            val timeLabel = view!!.findViewById<TextView>(R.id.dark_time_label)
            timeLabel.text = "${seconds}S"
            return view
        }
        return if (convertView == null) {
            View(context)
        } else convertView
    }
}
