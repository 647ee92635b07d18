/*
 * Handles the server's reply to a logout request. On success it clears the stored user, token and
 * preferences and posts the status events over EventBus. Whatever the outcome, it then calls the
 * fragment's back navigation.
 */
package com.obratec.helper.ui.settings

import android.app.Activity
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.ToastUtils
import com.obratec.helper.common.httputil.EduProgressHttpCallBack
import com.obratec.helper.manager.UserManager
import com.obratec.helper.model.event.LoginOutEvent
import com.obratec.helper.model.event.UserStatusUpdateEvent
import com.elderix.libbase.http.model.ApiResult
import org.greenrobot.eventbus.EventBus

class LoginOutCallback(private val fragment: SettingFragment, activity: Activity) : EduProgressHttpCallBack<Any>(activity) {
    override fun onHttpSuccess(data: Any?) {
    }

    /**
     * isFirstOpen is written after the if block, so it is also set when logout fails. On success
     * it follows SPStaticUtils.clear(), which would otherwise erase it.
     */
    override fun onHttpSuccess(response: ApiResult<Any>) {
        ToastUtils.showShort(response.msg)
        if (response.isResultSuccess) {
            UserManager.getInstance().clear()
            UserManager.getInstance().setUserToken("")
            SPStaticUtils.clear()
            EventBus.getDefault().post(UserStatusUpdateEvent())
            EventBus.getDefault().post(LoginOutEvent())
        }
        SPStaticUtils.put("isFirstOpen",false)
        fragment.onBackPressedSupport()
    }

    override fun onHttpError(code: String?, error: String?) = ToastUtils.showShort(error)
}
