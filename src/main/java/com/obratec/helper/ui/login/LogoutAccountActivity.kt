/*
 * Shows the account-deletion screen. It sets the centre title, an agree label on the toolbar's
 * right, white title text, an app-coloured header and a back button, then routes the agree tap
 * onward.
 */
package com.obratec.helper.ui.login

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.blankj.utilcode.util.ActivityUtils
import com.obratec.helper.R
import com.obratec.helper.base.BaseActivity

/**
 * @Description: 注销账户
 */

class LogoutAccountActivity : BaseActivity(){


    override fun getLayout(): Int = R.layout.activity_logout_account

    override fun initData(savedInstanceState: Bundle?) {
        setCenterTitle(getString(R.string.destroy_account))
        setToolbarRightText(getString(R.string.btn_agree))
        findViewById<AppCompatTextView>(R.id.tv_title).setTextColor(Color.WHITE)
        setHeaderColor(this.resources.getColor(R.color.app_color))
        showBack(true)
        // Tapping agree starts AccountVerificationActivity; this screen is not finished, so back
        // returns here.
        findViewById<TextView>(R.id.tv_toolbar_right).setOnClickListener(View.OnClickListener {
            ActivityUtils.startActivity(AccountVerificationActivity::class.java)
        })
    }
}
