/*
 * Builds a settings screen as a vertical list of categories, each row holding a horizontal list of
 * choices. produceData reads the stored choice ids from SPStaticUtils to mark which option of each
 * category starts selected, and ParamRowAdapter gives every row its own ParamItemAdapter. A tap on
 * an option writes that option's id to SPStaticUtils at once, under a key chosen by the option's
 * parentId. The save button therefore stores nothing itself; it calls App.initParamSp, shows a
 * toast and closes, and leaving by back keeps whatever taps already wrote.
 */
package com.obratec.helper.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obratec.helper.App
import com.obratec.helper.R
import com.obratec.helper.base.BaseActivity
import com.obratec.helper.model.ItemBean
import com.obratec.helper.model.PushParamSettingBean
import com.obratec.helper.toast

/**
 * 参数设置界面
 */
class ParameterSettingActivity : BaseActivity() {
    override fun initData(savedInstanceState: Bundle?) {
        setCenterTitle("参数设置")
        showBack(true)
        setTitleTxtColor(R.color.white)
        setHeaderColor(ActivityCompat.getColor(this, R.color.color_app))

        val ryl = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.ryl_settings)
        ryl.layoutManager = LinearLayoutManager(this)
        val adapter = ParamRowAdapter()
        adapter.setList(produceData())
        ryl.adapter = adapter

        findViewById<Button>(R.id.btn_save_setting).setOnClickListener {
            // Choices are already in SPStaticUtils from each tap; App.initParamSp is called only
            // on this path, not when leaving by back.
            App.initParamSp()
            toast("保存成功")
            finish()
        }
    }

    /**
     * Missing keys fall back to id 2 for definition (720p) and id 1 for bit rate and frame rate,
     * so a first run shows 高清, 宽*高 and 15 selected.
     */
    private fun produceData(): MutableList<PushParamSettingBean> {
        // 15 dp converted to pixels is the gap used around options.
        val itemMargin = SizeUtils.dp2px(15F)
        val definition = SPStaticUtils.getInt("SELECTED_DEFINITION_ID", 2)
        val videoBitRate = SPStaticUtils.getInt("SELECTED_VIDEO_BIT_RATE_ID", 1)
        val videoFrameRate = SPStaticUtils.getInt("SELECTED_VIDEO_FRAME_RATE_ID", 1)
        SPStaticUtils.getInt("SELECTED_CHANNEL_COUNT_ID", 1)
        SPStaticUtils.getInt("SELECTED_BITE_RATE_ID", 3)
        SPStaticUtils.getInt("SELECTED_SAMPLE_RATE_ID", 3)
        SPStaticUtils.getInt("SELECTED_BIT_WIDTH_ID", 2)
        SPStaticUtils.getInt("CAMERA_OUT_FORMAT", 1)
        SPStaticUtils.getInt("IS_PUSH_AUDIO", 1)
        SPStaticUtils.getInt("IS_ADAPTATION_SCREEN", 1)

        return mutableListOf(
            PushParamSettingBean(
                1, "清晰度：", mutableListOf(
                    ItemBean("标清(480p)", 1, 1).apply {
                        // Only the first option of a row gets a start margin and every option gets
                        // an end margin, so each gap between options and at both row ends is
                        // itemMargin wide.
                        start = itemMargin
                        end = itemMargin
                        // Selection is a plain equality test against the stored id, so a stored id
                        // outside 1..3 leaves no option in this row selected.
                        isSelect = definition == 1
                    },
                    ItemBean("高清(720p)", 1, 2).apply {
                        start = 0
                        end = itemMargin
                        isSelect = definition == 2
                    },
                    ItemBean("超清(1080p)", 1, 3).apply {
                        start = 0
                        end = itemMargin
                        isSelect = definition == 3
                    },
                )
            ),
            PushParamSettingBean(
                2, "视频码率：", mutableListOf(
                    ItemBean("宽*高", 2, 1).apply {
                        start = itemMargin
                        end = itemMargin
                        isSelect = videoBitRate == 1
                    },
                    ItemBean("宽*高*2", 2, 2).apply {
                        start = 0
                        end = itemMargin
                        isSelect = videoBitRate == 2
                    },
                    ItemBean("宽*高*3", 2, 3).apply {
                        start = 0
                        end = itemMargin
                        isSelect = videoBitRate == 3
                    },
                    ItemBean("宽*高*4", 2, 4).apply {
                        start = 0
                        end = itemMargin
                        isSelect = videoBitRate == 4
                    },
                    ItemBean("宽*高*5", 2, 5).apply {
                        start = 0
                        end = itemMargin
                        isSelect = videoBitRate == 5
                    },
                )
            ),
            PushParamSettingBean(
                3, "视频帧率：", mutableListOf(
                    ItemBean("15", 3, 1).apply {
                        start = itemMargin
                        end = itemMargin
                        isSelect = videoFrameRate == 1
                    },
                    ItemBean("18", 3, 2).apply {
                        start = 0
                        end = itemMargin
                        isSelect = videoFrameRate == 2
                    },
                    ItemBean("20", 3, 3).apply {
                        start = 0
                        end = itemMargin
                        isSelect = videoFrameRate == 3
                    },
                    ItemBean("22", 3, 4).apply {
                        start = 0
                        end = itemMargin
                        isSelect = videoFrameRate == 4
                    },
                    ItemBean("24", 3, 5).apply {
                        start = 0
                        end = itemMargin
                        isSelect = videoFrameRate == 5
                    },
                    ItemBean("28", 3, 6).apply {
                        start = 0
                        end = itemMargin
                        isSelect = videoFrameRate == 6
                    },
                    ItemBean("30", 3, 7).apply {
                        start = 0
                        end = itemMargin
                        isSelect = videoFrameRate == 7
                    },
                )
            )
        )
    }

    override fun getLayout(): Int {
        return R.layout.activity_parameter_setting
    }

    inner class ParamRowAdapter :
        BaseQuickAdapter<PushParamSettingBean, BaseViewHolder>(R.layout.item_param_setting) {
        /**
         * Each bind builds a fresh layout manager and ParamItemAdapter, so a rebound row starts
         * with selectIndex -1 and recovers it from the selected item's convert.
         */
        override fun convert(holder: BaseViewHolder, item: PushParamSettingBean) {
            holder.setText(R.id.tv_category_name, item.categoryName)
            holder.getView<RecyclerView>(R.id.ryl_choose_item).apply {
                layoutManager =
                    LinearLayoutManager(this@ParameterSettingActivity, RecyclerView.HORIZONTAL, false)
                setAdapter(ParamItemAdapter().apply {
                    setList(item.items)
                })
            }
        }
    }

    /**
     * 选项列表适配器，点击后切换选中项并保存所选参数
     */
    inner class ParamItemAdapter :
        BaseQuickAdapter<ItemBean, BaseViewHolder>(R.layout.item_platform) {

        /**
         * -1 means no selected position is known yet; convert and the click listener both update
         * it.
         */
        var selectIndex = -1

        init {
            setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    // Tapping the position already recorded as selected does nothing, so a choice
                    // cannot be cleared by tapping it again.
                    if (selectIndex != position) {
                        if (selectIndex != -1) {
                            data[selectIndex].isSelect = false
                            notifyItemChanged(selectIndex)
                        }
                        val bean = data[position]
                        // The new item is normally unselected here, so the toggle makes it
                        // selected and the stored value becomes its id; the fallback 1 applies
                        // only if it was already flagged.
                        bean.isSelect = !bean.isSelect
                        notifyItemChanged(position)

                        // parentId picks the key: e.g. tapping 20 (parentId 3, id 3) stores 3
                        // under SELECTED_VIDEO_FRAME_RATE_ID, and any parentId outside 1..9 maps
                        // to IS_ADAPTATION_SCREEN.
                        SPStaticUtils.put(when (bean.parentId) {
                            1 -> "SELECTED_DEFINITION_ID"
                            2 -> "SELECTED_VIDEO_BIT_RATE_ID"
                            3 -> "SELECTED_VIDEO_FRAME_RATE_ID"
                            4 -> "SELECTED_CHANNEL_COUNT_ID"
                            5 -> "SELECTED_BITE_RATE_ID"
                            6 -> "SELECTED_SAMPLE_RATE_ID"
                            7 -> "SELECTED_BIT_WIDTH_ID"
                            8 -> "CAMERA_OUT_FORMAT"
                            9 -> "IS_PUSH_AUDIO"
                            else -> "IS_ADAPTATION_SCREEN"
                        }, if (bean.isSelect) bean.id else 1)
                        selectIndex = position
                    }
                }
            })
        }

        /**
         * The view's selected state mirrors isSelect and its margins come from the item; top and
         * bottom stay as ItemBean sets them, since produceData assigns only start and end.
         */
        override fun convert(holder: BaseViewHolder, item: ItemBean) {
            holder.getView<TextView>(R.id.tv_platform).apply {
                text = item.title
                isSelected = item.isSelect
                if (item.isSelect) selectIndex = holder.adapterPosition
                (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    topMargin = item.top
                    bottomMargin = item.bottom
                    leftMargin = item.start
                    rightMargin = item.end
                }
            }
        }
    }
}
