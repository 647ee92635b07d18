/*
 * Deletes the signed-in user's account once they confirm it with an SMS code. initData reads the
 * stored user, shows their mobile number and wires two buttons: one requests a code through
 * sendSmsCode and the other submits the deletion through logOut. Both requests go through PPHttp
 * with a signed parameter map and are bound to the activity's destroy lifecycle. After a code is
 * sent, a countdown on the shared mRxTimer blocks another request, and onDestroy cancels that
 * timer.
 */
package com.obratec.helper.ui.login

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.ObjectUtils
import com.blankj.utilcode.util.ToastUtils
import com.obratec.helper.R
import com.obratec.helper.base.BaseActivity
import com.obratec.helper.BuildConfig
import com.obratec.helper.common.HttpReqUrl
import com.obratec.helper.common.YBUtils
import com.obratec.helper.common.httputil.EduProgressHttpCallBack
import com.obratec.helper.manager.UserManager
import com.obratec.helper.model.UserData
import com.obratec.helper.utils.RxTimer
import com.obratec.helper.widget.EasyAlertDialogHelper
import com.elderix.libbase.http.PPHttp
import com.elderix.libbase.http.model.ApiResult

class AccountVerificationActivity : BaseActivity() {
    /**
     * Shared by the send-code countdown and onDestroy, so a running countdown is stopped when the
     * screen closes.
     */
    val mRxTimer: RxTimer = RxTimer()

    override fun getLayout(): Int {
        return R.layout.activity_account_verification
    }

    override fun initData(savedInstanceState: Bundle?) {
        setCenterTitle(getString(R.string.account_check))
        setHeaderColor(resources.getColor(R.color.app_color))
        showBack(true)
        findViewById<AppCompatTextView>(R.id.tv_title).setTextColor(Color.WHITE)
        val userData = UserManager.getInstance().queryUserData()
        // With no stored user the screen closes and returns before any listener is set, so the
        // lambdas below never capture an empty user.
        if (ObjectUtils.isEmpty(userData)) {
            finish()
            return
        }
        findViewById<EditText>(R.id.edit_phone).setText(userData.user.mobile)
        // The code is sent to the stored mobile number, not to whatever is typed into the phone
        // field.
        findViewById<Button>(R.id.btn_send_code).setOnClickListener { sendSmsCode(userData.user.mobile) }
        findViewById<Button>(R.id.btn_commit).setOnClickListener {
            // getEditCode trims the input, so a code of only spaces counts as empty and nothing is
            // sent.
            if (ObjectUtils.isEmpty(getEditCode())) {
                ToastUtils.showShort(R.string.toast_code_is_null)
                return@setOnClickListener
            }
            logOut(userData)
        }
    }

    private fun logOut(userData: UserData) {
        val params = HashMap<String, Any>()
        params["username"] = userData.user.mobile
        params["verification_code"] = getEditCode()
        params["channel_num"] = BuildConfig.CHANNEL
        params["version"] = AppUtils.getAppVersionCode().toString()
        params["uuid"] = DeviceUtils.getUniqueDeviceId()
        params["phonemodel"] = Build.MODEL
        // The signature covers only the entries added above it, so it must be added last; anything
        // put into the map afterwards would be left out of the signature.
        params["sign"] = YBUtils.signAfterMd5(params)
        PPHttp.post(HttpReqUrl.USER_DEL).params(params)
            .lifeCycle(bindUntilDestroy())
            .execute(object : EduProgressHttpCallBack<Any>(this) {
                override fun onHttpSuccess(o: Any?) {
                }

                override fun onHttpSuccess(apiResult: ApiResult<Any>) {
                    // On success, a one-button dialog closes the screen when confirmed; on
                    // failure, only a toast appears and the user stays here to retry.
                    if (apiResult.isResultSuccess) {
                        EasyAlertDialogHelper.showOneButtonDialog(
                            this@AccountVerificationActivity,
                            getString(R.string.dialog_destory_account_tip_title),
                            getString(R.string.dialog_destory_account_tip_msg),
                            getString(R.string.confirm),
                            true
                        ) {
                            finish()
                        }
                    } else {
                        ToastUtils.showShort(getString(R.string.toast_destory_account_commit_tip))
                    }
                }

                override fun onHttpError(code: String?, msg: String?) {
                }
            })
    }

    @SuppressLint("SetTextI18n")
    private fun sendSmsCode(mobile: String) {
        val params = java.util.HashMap<String, Any>()
        params["mobile"] = mobile
        params["send_type"] = "logout"
        params["channel_num"] = BuildConfig.CHANNEL
        params["version"] = AppUtils.getAppVersionCode().toString()
        params["nonce"] = YBUtils.getRandomString()
        params["uuid"] = DeviceUtils.getUniqueDeviceId()
        params["phonemodel"] = Build.MODEL
        params["sign"] = YBUtils.signAfterMd5(params)
        PPHttp.post(HttpReqUrl.SEND_SMS_CODE).params(params)
            .lifeCycle(bindUntilDestroy())
            .execute(object : EduProgressHttpCallBack<Any>(this) {
                override fun onHttpSuccess(apiResult: ApiResult<Any>) {
                    // The server message is shown whether or not the request succeeded.
                    ToastUtils.showShort(apiResult.msg)
                    if (apiResult.isResultSuccess) {
                        // Disabled before the countdown starts so the button can't be tapped again
                        // while the timer runs.
                        findViewById<Button>(R.id.btn_send_code).isEnabled = false
                        // 60-second countdown before the code can be requested again
                        mRxTimer.interval(1000) { number ->
                            if (number < 60) {
                                // Tick n shows 60 − n, so tick 0 shows "60s" and tick 59 shows
                                // "1s"; at tick 60 the else branch restores the resend label,
                                // re-enables the button and stops the timer.
                                findViewById<Button>(R.id.btn_send_code).text = "${60 - number}s"
                            } else {
                                findViewById<Button>(R.id.btn_send_code).text =
                                    getString(R.string.btn_resend)
                                findViewById<Button>(R.id.btn_send_code).isEnabled = true
                                mRxTimer.cancel()
                            }
                        }
                    }
                }

                override fun onHttpError(code: String?, msg: String?) {
                }

                override fun onHttpSuccess(o: Any?) {
                }

            })
    }

    /**
     * Read fresh from the field on every call, so the check on commit and the value sent in logOut
     * both see the current trimmed text.
     */
    private fun getEditCode(): String {
        return findViewById<EditText>(R.id.edit_code).text.toString().trim()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so its ticks no longer try to update the send button after the
        // activity is destroyed.
        mRxTimer.cancel()
    }
}
