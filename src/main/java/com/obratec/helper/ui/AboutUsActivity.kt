/*
 * Builds the about screen through BaseActivity hooks: getLayout supplies the layout, and initData
 * sets a back button, the app-coloured header, a white title and the version text.
 */
package com.obratec.helper.ui

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.blankj.utilcode.util.AppUtils
import com.obratec.helper.R
import com.obratec.helper.base.BaseActivity

class AboutUsActivity : BaseActivity() {
    override fun initData(savedInstanceState: Bundle?) {
        showBack(true)
        setHeaderColor(resources.getColor(R.color.app_color))
        findViewById<AppCompatTextView>(R.id.tv_title).setTextColor(Color.WHITE)
        setTitleRes(R.string.about_us)
        // A version name of 1.2 displays as v1.2.
        findViewById<TextView>(R.id.tv_version).text = "v" + AppUtils.getAppVersionName()
    }

    override fun getLayout(): Int {
        return R.layout.activity_about_us
    }
}
