/*
 * Builds a bottom navigation bar with four fixed slots inflated from a layout, each slot a
 * container holding an icon and a label. fillData hides the slots that have no item and copies
 * each NavigationItem's drawable, text, color state list and selection flag into the matching
 * slot. It also wires each slot container's click to the listener's numbered callback. setClick
 * then moves the selected state so only the slot at the given index shows as selected, letting
 * state-dependent drawables and colors redraw. Call fillData before setClick so the slots have
 * content.
 */
package com.obratec.helper.widget.navigation

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.app.ActivityCompat
import com.obratec.helper.R

class NavigationBottomLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayoutCompat(context, attrs, defStyle) {

    init {
        // With attachToRoot set to true, the inflated views sit under this LinearLayoutCompat, so
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.navigation_bottom_layout, this, true)
    }

    interface NavigationItemClickListener {
        fun item1Clicked()
        fun item2Clicked()
        fun item3Clicked()
        fun item4Clicked()
    }

    /**
     * Only the first four items are used, because the index when below has no branch past 3. An
     * empty list hides nothing and binds nothing.
     */
    fun fillData(list: MutableList<NavigationItem>, listener: NavigationItemClickListener? = null) {
        // Hide the slots that have no item
        when (list.size) {
            1 -> {
                findViewById<LinearLayoutCompat>(R.id.llc_2).visibility = View.GONE
                findViewById<LinearLayoutCompat>(R.id.llc_3).visibility = View.GONE
                findViewById<LinearLayoutCompat>(R.id.llc_4).visibility = View.GONE
            }
            2 -> {
                findViewById<LinearLayoutCompat>(R.id.llc_3).visibility = View.GONE
                findViewById<LinearLayoutCompat>(R.id.llc_4).visibility = View.GONE
            }
            3 -> {
                findViewById<LinearLayoutCompat>(R.id.llc_4).visibility = View.GONE
            }
        }

        // The item's position in the list, not its content, picks the slot, so list order sets
        // slot order.
        list.forEachIndexed { index, item ->
            when (index) {
                0 -> {
                    findViewById<AppCompatImageView>(R.id.ac_iv_1).apply {
                        // The drawable is set as the background, not the image source. The
                        // selected flag lets a state-list drawable pick its selected look.
                        background = ActivityCompat.getDrawable(context, item.drawableId)
                        isSelected = item.isSelect
                    }
                    findViewById<AppCompatTextView>(R.id.ac_tv_1).apply {
                        text = item.txt
                        // A color state list is used so the same selected flag can also switch the
                        // label color.
                        setTextColor(ActivityCompat.getColorStateList(context, item.colorId))
                        isSelected = item.isSelect
                    }
                    listener?.let {
                        // Clicking anywhere in the slot container calls item1Clicked. No selection
                        // change happens here, so the caller must call setClick to move the
                        // highlight.
                        findViewById<LinearLayoutCompat>(R.id.llc_1).setOnClickListener {
                            listener.item1Clicked()
                        }
                    }
                }
                1 -> {
                    findViewById<AppCompatImageView>(R.id.ac_iv_2).apply {
                        background = ActivityCompat.getDrawable(context, item.drawableId)
                        isSelected = item.isSelect
                    }
                    findViewById<AppCompatTextView>(R.id.ac_tv_2).apply {
                        text = item.txt
                        setTextColor(ActivityCompat.getColorStateList(context, item.colorId))
                        isSelected = item.isSelect
                    }
                    listener?.let {
                        findViewById<LinearLayoutCompat>(R.id.llc_2).setOnClickListener {
                            listener.item2Clicked()
                        }
                    }
                }
                2 -> {
                    findViewById<AppCompatImageView>(R.id.ac_iv_3).apply {
                        background = ActivityCompat.getDrawable(context, item.drawableId)
                        isSelected = item.isSelect
                    }
                    findViewById<AppCompatTextView>(R.id.ac_tv_3).apply {
                        text = item.txt
                        setTextColor(ActivityCompat.getColorStateList(context, item.colorId))
                        isSelected = item.isSelect
                    }
                    listener?.let {
                        findViewById<LinearLayoutCompat>(R.id.llc_3).setOnClickListener {
                            listener.item3Clicked()
                        }
                    }
                }
                3 -> {
                    findViewById<AppCompatImageView>(R.id.ac_iv_4).apply {
                        background = ActivityCompat.getDrawable(context, item.drawableId)
                        isSelected = item.isSelect
                    }
                    findViewById<AppCompatTextView>(R.id.ac_tv_4).apply {
                        text = item.txt
                        setTextColor(ActivityCompat.getColorStateList(context, item.colorId))
                        isSelected = item.isSelect
                    }
                    listener?.let {
                        findViewById<LinearLayoutCompat>(R.id.llc_4).setOnClickListener {
                            listener.item4Clicked()
                        }
                    }
                }
            }
        }
    }

    /**
     * Each flag starts false and only the one matching index becomes true. For example,
     * setClick(2) selects icon and text 3 and deselects slots 1, 2 and 4. An index outside 0..3
     * deselects every slot.
     */
    fun setClick(index: Int) {
        var isSelect1 = false
        var isSelect2 = false
        var isSelect3 = false
        var isSelect4 = false

        when (index) {
            0 -> {
                isSelect1 = true
            }
            1 -> {
                isSelect2 = true
            }
            2 -> {
                isSelect3 = true
            }
            3 -> {
                isSelect4 = true
            }
        }
        // Icon and text are updated together so their drawable and color states stay in step.
        findViewById<AppCompatImageView>(R.id.ac_iv_1).isSelected = isSelect1
        findViewById<AppCompatTextView>(R.id.ac_tv_1).isSelected = isSelect1

        findViewById<AppCompatImageView>(R.id.ac_iv_2).isSelected = isSelect2
        findViewById<AppCompatTextView>(R.id.ac_tv_2).isSelected = isSelect2

        findViewById<AppCompatImageView>(R.id.ac_iv_3).isSelected = isSelect3
        findViewById<AppCompatTextView>(R.id.ac_tv_3).isSelected = isSelect3

        findViewById<AppCompatImageView>(R.id.ac_iv_4).isSelected = isSelect4
        findViewById<AppCompatTextView>(R.id.ac_tv_4).isSelected = isSelect4
    }
}
