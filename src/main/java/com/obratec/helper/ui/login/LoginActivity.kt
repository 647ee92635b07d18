/*
 * Runs a login screen where the user signs in with a phone number plus either a password or an SMS
 * code, switched by isPwdLogin. Text watchers on the three inputs call checkLoginBtn to enable or
 * disable the login button, and the click handlers repeat the checks with toasts before calling
 * login or registerOrLogin. Each request builds a parameter map, signs it, posts it through PPHttp
 * tied to the activity's destruction, and on success stores the user, posts LoginSuccEvent,
 * finishes and starts the socket. Sending an SMS code starts an RxTimer countdown that the mode
 * toggle checks and onDestroy cancels.
 */
package com.obratec.helper.ui.login

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.ObjectUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.obratec.helper.R
import com.obratec.helper.base.BaseActivity
import com.obratec.helper.BuildConfig
import com.obratec.helper.common.HttpReqUrl
import com.obratec.helper.common.YBUtils
import com.obratec.helper.common.httputil.EduProgressHttpCallBack
import com.obratec.helper.manager.UserManager
import com.obratec.helper.manager.YoumiManager
import com.obratec.helper.model.UserData
import com.obratec.helper.model.event.LoginSuccEvent
import com.obratec.helper.toast
import com.obratec.helper.ui.web.H5WebActivity
import com.obratec.helper.utils.RxTimer
import com.obratec.helper.webSocket.SocketConnectHelper
import com.elderix.libbase.http.PPHttp
import com.elderix.libbase.http.model.ApiResult

import kotlinx.android.synthetic.main.activity_login.*

import org.greenrobot.eventbus.EventBus

class LoginActivity : BaseActivity() {
    /**
     * True means password mode. It is flipped by tv_login_by_other and read by checkLoginBtn and
     * the login button handler.
     */
    private var isPwdLogin = true
    /**
     * One timer is shared by the SMS countdown, the isRunning check in the mode toggle and the
     * cancel in onDestroy.
     */
    var mRxTimer = RxTimer()

    override fun initData(savedInstanceState: Bundle?) {
        setIsShowHeader(false)

        val tvProtocol = findViewById<TextView>(R.id.tv_protocol)
        setProtocol(tvProtocol)

        edit_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Uses the untrimmed text, so typing only spaces still shows the clear icon while
                // editPhone, which is trimmed, is empty.
                iv_clear.visibility = if (ObjectUtils.isNotEmpty(s.toString())) View.VISIBLE else View.GONE
                checkLoginBtn()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        edit_psd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                checkLoginBtn()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        edit_code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                checkLoginBtn()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })


        // Checks run in order: empty phone gives tip1, then any length other than 11 gives tip2.
        // For example "138" shows tip2 and no request is sent.
        btn_send_code.setOnClickListener {
            if (ObjectUtils.isEmpty(editPhone)) {
                ToastUtils.showShort(R.string.toast_login_account_tip1)
                return@setOnClickListener
            }
            if (editPhone.length != 11) {
                ToastUtils.showShort(R.string.toast_login_account_tip2)
                return@setOnClickListener
            }

            sendSmsCode(editPhone)
        }


        // In password mode the phone, password and policy checkbox are checked here. In code mode
        // only the checkbox is checked, because the phone and code were already required by
        // checkLoginBtn to enable the button.
        btn_login.setOnClickListener {
            if (isPwdLogin) {
                if (ObjectUtils.isEmpty(editPhone)) {
                    ToastUtils.showShort(R.string.toast_login_account_tip1)
                    return@setOnClickListener
                }
                if (StringUtils.length(editPhone) != 11) {
                    ToastUtils.showShort(R.string.toast_login_account_tip2)
                    return@setOnClickListener
                }
                if (ObjectUtils.isEmpty(editPsd)) {
                    ToastUtils.showShort(R.string.toast_login_passwrod_tip1)
                    return@setOnClickListener
                }
                // editPsd is trimmed, so " 12345 " counts as 5 characters and is rejected.
                if (editPsd.length < 6) {
                    ToastUtils.showShort(R.string.toast_login_passwrod_tip2)
                    return@setOnClickListener
                }
                if (!cb_policy.isChecked) {
                    ToastUtils.showShort(R.string.toast_login_tip1)
                    return@setOnClickListener
                }
                login()
            } else {
                if (!cb_policy.isChecked) {
                    ToastUtils.showShort(R.string.toast_login_tip1)
                    return@setOnClickListener
                }
                registerOrLogin()
            }
        }


        iv_clear.setOnClickListener {
            iv_clear.visibility = View.GONE
            // Setting the text fires the phone watcher, which runs checkLoginBtn again and
            // disables the login button.
            edit_phone.setText("")
            edit_phone.hint = getString(R.string.login_account_hint)
        }

        tv_login_by_other.setOnClickListener {
            isPwdLogin = !isPwdLogin
            if (isPwdLogin) {
                group_pwd.visibility = View.VISIBLE
                group_verify.visibility = View.GONE
                btn_login.text = getString(R.string.login_by_password)
                // Leaving code mode disables sending. Coming back re-enables it unless the
                // countdown is still running.
                btn_send_code.isEnabled = false
            } else {
                btn_login.text = getString(R.string.login_by_code)
                group_verify.visibility = View.VISIBLE
                group_pwd.visibility = View.GONE
                // A running countdown keeps the send button disabled.
                btn_send_code.isEnabled = !mRxTimer.isRunning
            }
            // The fields each mode requires differ, so the button state has to be recomputed after
            // every switch.
            checkLoginBtn()
        }

        //返回
        iv_main_back.setOnClickListener { finish() }
        //忘记密码
        tv_forget.setOnClickListener {
            val bundleRe = Bundle()
            // Passes type_jump 0 as the only extra to ForgetPsdActivity.
            bundleRe.putInt("type_jump", 0)
            ActivityUtils.startActivity(bundleRe, ForgetPsdActivity::class.java)
        }
    }

    /**
     * Both modes need a trimmed phone of exactly 11 characters. Password mode also needs any
     * non-empty password, and its 6-character minimum is only checked on click. Code mode needs a
     * non-empty code. For example, phone "13800000000" with an empty code leaves the button
     * disabled.
     */
    private fun checkLoginBtn() {
        btn_login.isEnabled = if (isPwdLogin) {
            ObjectUtils.isNotEmpty(editPhone)
                    && editPhone.length == 11
                    && ObjectUtils.isNotEmpty(editPsd)
        } else {
            ObjectUtils.isNotEmpty(editPhone)
                    && editPhone.length == 11
                    && ObjectUtils.isNotEmpty(etCode)
        }

    }

    /**
     * Builds the agreement line from four appended strings. Each setClickSpan call applies to the
     * segment appended just before it, so only the two agreement names are coloured color_app and
     * clickable. Each one opens H5WebActivity with its own URL and the value 1.
     */
    private fun setProtocol(tv: TextView) {
        SpanUtils.with(tv)
            .append(getString(R.string.label_read_and_agree))
            .append(getString(R.string.label_user_agreement))
            .setClickSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ColorUtils.getColor(R.color.color_app)
                }

                override fun onClick(widget: View) {
                    H5WebActivity.start(HttpReqUrl.USER_PROTOCOL, 1)
                }
            })
            .append(getString(R.string.label_and))
            .append(getString(R.string.label_privacy_agreement))
            .setClickSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ColorUtils.getColor(R.color.color_app)
                }

                override fun onClick(widget: View) {
                    H5WebActivity.start(HttpReqUrl.PRIVACY_PROTOCOL, 1)
                }
            })
            .create()
    }

    private fun sendSmsCode(phoneNum: String) {
        val params = HashMap<String, String>()
        params["mobile"] = phoneNum
        params["send_type"] = "login"
        params["channel_num"] = BuildConfig.CHANNEL
        params["version"] = AppUtils.getAppVersionCode().toString()
        params["nonce"] = YBUtils.getRandomString()
        params["phonemodel"] = Build.MODEL
        params["uuid"] = DeviceUtils.getUniqueDeviceId()
        // The sign is computed from every entry already in the map. Any new parameter must be put
        // in before this line or it is not covered by the sign. The same holds in registerOrLogin
        // and login.
        params["sign"] = YBUtils.signAfterMd5(params)
        PPHttp.post(HttpReqUrl.SEND_SMS_CODE)
            .params(params)
            .lifeCycle(this.bindUntilDestroy())
            .execute(object : EduProgressHttpCallBack<Any>(this) {
                override fun onHttpError(code: String?, msg: String?) {
                    if (msg != null) {
                        this@LoginActivity.toast(msg)
                    }
                }

                override fun onHttpSuccess(apiResult: ApiResult<Any>) {
                    // The server message is shown whether or not the result succeeded. The
                    // countdown starts only on success.
                    this@LoginActivity.toast(apiResult.msg)
                    if (apiResult.isResultSuccess) {
                        btn_send_code.isEnabled = false

                        // Ticks every 1000 ms. A tick of 0 shows "60s" and a tick of 59 shows
                        // "1s". The first tick of 60 or more restores the resend label, re-enables
                        // the button and cancels the timer.
                        mRxTimer.interval(1000
                        ) { number ->
                            if (number < 60) {
                                btn_send_code.text = (60 - number).toString() + "s"
                            } else {
                                btn_send_code.text = getString(R.string.btn_resend)
                                btn_send_code.isEnabled = true
                                mRxTimer.cancel()
                            }
                        }
                    }
                }

                override fun onHttpSuccess(o: Any?) {
                    // This overload, with an untyped argument, shows the fixed text
                    // "onHttpSuccess".
                    this@LoginActivity.toast("onHttpSuccess")
                }

            })
    }


    //验证码登录
    private fun registerOrLogin() {
        // Code login sends the phone as username together with verification_code instead of a
        // password.
        val params = HashMap<String, String>()
        params["username"] = editPhone
        params["verification_code"] = etCode
        params["channel_num"] = BuildConfig.CHANNEL
        params["version"] = AppUtils.getAppVersionCode().toString()
        params["nonce"] = YBUtils.getRandomString()
        params["phonemodel"] = Build.MODEL
        params["uuid"] = DeviceUtils.getUniqueDeviceId()
        params["sign"] = YBUtils.signAfterMd5(params)
        PPHttp.post(HttpReqUrl.FAST_LOGIN)
            .params(params)
            .lifeCycle(this.bindUntilDestroy())
            .execute(object : EduProgressHttpCallBack<UserData>(this) {
                override fun onHttpSuccess(userData: UserData?) {
                    // The toast is posted to the UI thread with runOnUiThread.
                    runOnUiThread {
                        this@LoginActivity.toast(getString(R.string.login_success))
                    }
                    // On a null userData only the toast appears: nothing is stored and the screen
                    // stays open.
                    userData?.let {
                        // The token and user data are stored before the event is posted and the
                        // activity finishes.
                        UserManager.getInstance().setUserToken(it.token)
                        UserManager.getInstance().saveUserData(it)
                        EventBus.getDefault().post(LoginSuccEvent())
                        finish()
                        // finish() only schedules the activity's closing, so the socket is still
                        // initialised after it.
                        SocketConnectHelper.get.init(true)
                    }
                }

                override fun onHttpError(code: String?, msg: String?) {
                    if (msg != null) {
                        this@LoginActivity.toast(msg)
                    }
                }

            })

    }

    //普通登录
    private fun login() {
        // Password login matches registerOrLogin apart from the password field and the extra step
        // that stores the user's streaming room id.
        val params = HashMap<String, String>()
        params["username"] = editPhone
        params["password"] = editPsd
        params["channel_num"] = BuildConfig.CHANNEL
        params["version"] = AppUtils.getAppVersionCode().toString()
        params["nonce"] = YBUtils.getRandomString()
        params["phonemodel"] = Build.MODEL
        params["uuid"] = DeviceUtils.getUniqueDeviceId()
        params["sign"] = YBUtils.signAfterMd5(params)
        PPHttp.post(HttpReqUrl.LOGIN_BY_PSD)
            .params(params)
            .lifeCycle(this.bindUntilDestroy())
            .execute(object : EduProgressHttpCallBack<UserData>(this) {
                override fun onHttpSuccess(userData: UserData?) {
                    runOnUiThread {
                        this@LoginActivity.toast(getString(R.string.login_success))
                    }
                    userData?.let {
                        UserManager.getInstance().setUserToken(it.token)
                        UserManager.getInstance().saveUserData(it)
                        // Stores it.user.user_streaming_room_id as the current room in
                        // YoumiManager before LoginSuccEvent is posted.
                        YoumiManager.getInstance().setCurrentRoomID(it.user.user_streaming_room_id)
                        EventBus.getDefault().post(LoginSuccEvent())
                        finish()
                        SocketConnectHelper.get.init(true)
                    }
                }

                override fun onHttpError(code: String?, msg: String?) {
                    if (msg != null) {
                        this@LoginActivity.toast(msg)
                    }
                }

            })

    }

    override fun getLayout(): Int {
        return R.layout.activity_login
    }

    /**
     * These getters read and trim the field on every access, so each check sees the current text,
     * never a cached copy.
     */
    private val etCode: String
        get() = edit_code.text.toString().trim()

    private val editPhone: String
        get() = edit_phone.text.toString().trim()

    private val editPsd: String
        get() = edit_psd.text.toString().trim()

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so no tick updates btn_send_code after the activity is destroyed.
        mRxTimer.cancel()
    }

}
