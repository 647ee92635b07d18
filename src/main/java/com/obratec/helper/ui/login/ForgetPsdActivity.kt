/*
 * Lets the user reset or set a password by phone: the screen collects a phone number, an SMS code
 * and a password typed twice, then posts them to the server. Text watchers on all four fields call
 * checkLoginBtn, so the submit button is enabled only once the inputs are plausible. Tapping send
 * code calls sendSmsCode, and its success starts a 60-second countdown on mRxTimer. Submitting
 * checks length and match, then setPsd posts a signed request and closes the screen on success.
 * onDestroy cancels the timer.
 */
package com.obratec.helper.ui.login

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.ObjectUtils
import com.blankj.utilcode.util.ToastUtils
import com.obratec.helper.R
import com.obratec.helper.base.BaseActivity
import com.obratec.helper.BuildConfig
import com.obratec.helper.common.HttpReqUrl
import com.obratec.helper.common.YBUtils
import com.obratec.helper.common.httputil.EduProgressHttpCallBack
import com.obratec.helper.toast
import com.obratec.helper.utils.RxTimer
import com.elderix.libbase.http.PPHttp
import com.elderix.libbase.http.model.ApiResult

/**
 * @Description: 忘记密码和设置密码
 */
class ForgetPsdActivity : BaseActivity() {


    override fun initData(savedInstanceState: Bundle?) {
        setIsShowHeader(false)
        initMyToolbar()
        // The title depends on the type_jump extra: 0 shows the forget-password title and 1 the
        // set-password title. If extras exist but lack the key, it defaults to 1. If there are no
        // extras at all, or the value is anything else, the title keeps whatever the layout gives
        // it.
        intent.extras?.getInt("type_jump",1)?.let {
            when (it) {
                0 -> //去忘记密码的
                {
                    findViewById<TextView>(R.id.tv_toolbar_center_title2).text = getString(R.string.title_forget_password)
                }
                1 -> //去设置密码的
                {
                    findViewById<TextView>(R.id.tv_toolbar_center_title2).text = getString(R.string.title_set_password)
                }
            }
        }
        initView()
    }


    /**
     * Installs toolbar2 as the action bar with a white back arrow and its built-in title hidden,
     * since the visible title is the separate tv_toolbar_center_title2 set in initData; then tints
     * the status bar in the app colour.
     */
    private fun  initMyToolbar(){
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar2))
        if (supportActionBar != null) {
            supportActionBar!!.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_base_back_white))
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
             //隐藏actionbar自带title
            supportActionBar!!.setDisplayShowTitleEnabled(false)

        }
        BarUtils.setStatusBarColor(this,resources.getColor(R.color.app_color),true)

    }


    /**
     * Drives the resend countdown after an SMS succeeds; it cancels itself once the count reaches
     * 60, or when the screen is destroyed.
     */
    val mRxTimer = RxTimer()

    override fun onAttachedToWindow() {

    }

    override fun getLayout(): Int = R.layout.activity_forget_psd

    /**
     * Whether edit_psd currently shows plain text; flipped by the iv_show_pas toggle, starting
     * hidden.
     */
    private var isShowPas=false

    /**
     * Wires every input and button; must run after the layout is set, since each handler looks its
     * views up by id when it fires.
     */
    fun initView(){
        findViewById<EditText>(R.id.edit_phone).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // The clear icon tracks whether the field has any text, spaces included, while the
                // enabled state is recalculated from trimmed values.
                findViewById<ImageView>(R.id.iv_clear_phone).visibility = if (s.toString().isNotEmpty()) View.VISIBLE else View.GONE
                checkLoginBtn()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        findViewById<EditText>(R.id.edit_psd).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                findViewById<ImageView>(R.id.iv_clear_password).visibility = if (s.toString().isNotEmpty()) View.VISIBLE else View.GONE
                checkLoginBtn()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        findViewById<EditText>(R.id.edit_code).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                checkLoginBtn()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        findViewById<EditText>(R.id.edit_psd_again).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                checkLoginBtn()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        //发送验证码
        findViewById<TextView>(R.id.btn_send_code).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Checked against the trimmed number: empty input gets the first hint, anything
                // not exactly 11 characters gets the second, and only then is an SMS requested.
                if (ObjectUtils.isEmpty(editPhone)) {
                    this@ForgetPsdActivity.toast(getString(R.string.toast_login_account_tip1))
                    return
                }
                if (editPhone.length != 11) {
                    this@ForgetPsdActivity.toast(getString(R.string.toast_login_account_tip2))
                    return
                }
                sendSmsCode(editPhone)
            }

        })

        //清空账号
        findViewById<ImageView>(R.id.iv_clear_phone).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Emptying the field also fires the text watcher, which hides the icon again and
                // disables the submit button.
                findViewById<ImageView>(R.id.iv_clear_phone).visibility =View.GONE
                findViewById<EditText>(R.id.edit_phone).setText("")
                findViewById<EditText>(R.id.edit_phone).hint =getString(R.string.login_account_hint)
            }

        })

        //清空密码
        findViewById<ImageView>(R.id.iv_clear_password).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<ImageView>(R.id.iv_clear_password).visibility =View.GONE
                findViewById<EditText>(R.id.edit_psd).setText("")
            }

        })

        //登录
        findViewById<Button>(R.id.btn_login).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {

                // Phone length and non-empty fields are already guaranteed by checkLoginBtn
                // enabling this button; here a trimmed password of 5 characters is rejected, 6
                // passes, and the two entries must match exactly.
                if (editPsd.length<6){
                    ToastUtils.showShort(R.string.toast_login_passwrod_tip2)
                    return
                }

                if (editPsd!=editPsdAgain){
                    ToastUtils.showShort(R.string.toast_set_password_dif)
                    return
                }

               //修改密码
                setPsd()
            }

        })

        //显示隐藏密码
        findViewById<ImageView>(R.id.iv_show_pas).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // The icon is chosen from the state before the flip: going from hidden to shown
                // sets icon_pas_hide. Only edit_psd is toggled; edit_psd_again keeps its own
                // transformation.
                findViewById<ImageView>(R.id.iv_show_pas).setImageResource(
                    if (isShowPas) R.mipmap.icon_pas_show else R.mipmap.icon_pas_hide)

                //密码是否显示
                isShowPas=!isShowPas
                if (isShowPas){
                    findViewById<EditText>(R.id.edit_psd).transformationMethod = HideReturnsTransformationMethod.getInstance()
                }else{
                    findViewById<EditText>(R.id.edit_psd).transformationMethod = PasswordTransformationMethod.getInstance()
                }
            }

        })
    }

    /**
     * Enables submit only when the trimmed phone has exactly 11 characters and code, password and
     * repeated password are all non-empty; e.g. a 10-digit phone keeps it disabled whatever else
     * is filled.
     */
    fun checkLoginBtn(){
        findViewById<Button>(R.id.btn_login).isEnabled =
            ObjectUtils.isNotEmpty(editPhone) && editPhone.length == 11
                    && ObjectUtils.isNotEmpty(editPsd) && ObjectUtils.isNotEmpty(editCode)
                    && ObjectUtils.isNotEmpty(editPsdAgain)
    }

    /**
     * 获取编辑账号
     */
    private val editPhone: String
        get() {
            // Each of these getters reads its view afresh on every access, so the value always
            // reflects the current text, trimmed of surrounding whitespace.
            return findViewById<EditText>(R.id.edit_phone).text.toString().trim()
        }

    /**
     * 获取编辑验证码
     */
    private val editCode: String
        get() {
            return findViewById<EditText>(R.id.edit_code).text.toString().trim()
        }

    /**
     * 获取编辑密码
     */
    private val editPsd: String
        get() {
            return findViewById<EditText>(R.id.edit_psd).text.toString().trim()
        }

    /**
     * 获取再次输入的密码
     */
    private val editPsdAgain: String
        get() {
            return findViewById<EditText>(R.id.edit_psd_again).text.toString().trim()
        }

    //发短信
    private fun sendSmsCode( phoneNum: String) {
        // The request carries the number, the forget_password send type, channel, app version code
        // and a random nonce.
        val params =  HashMap<String, Any?>()
        params["mobile"] = phoneNum
        params["send_type"] ="forget_password"
        params["channel_num"] = BuildConfig.CHANNEL
        params["version"] = AppUtils.getAppVersionCode().toString()
        params["nonce"] = YBUtils.getRandomString()
        // The sign is computed last from the map, so every field set before it is part of its
        // input; a field added after this line would be left out.
        params["sign"] = YBUtils.signAfterMd5(params)

        PPHttp.post(HttpReqUrl.SEND_SMS_CODE)
            .params(params)
            .lifeCycle(this@ForgetPsdActivity.bindUntilDestroy())
            .execute(object :
                EduProgressHttpCallBack<Any>(this@ForgetPsdActivity) {

                override fun onHttpSuccess(apiResult: ApiResult<Any>) {
                    // The server message is shown whether or not the result counts as success.
                    ToastUtils.showShort(apiResult.msg)
                    if (apiResult.isResultSuccess) {
                        // The send button stays disabled during the countdown, so no second SMS
                        // can be requested.
                        findViewById<TextView>(R.id.btn_send_code).isEnabled=false
                        mRxTimer.interval(1000, object : RxTimer.RxAction {
                            override fun action(number: Long) {
                                // Each tick sets the label to the seconds left, e.g. number 5
                                // shows 55s; at 60 the label becomes the resend text, the button
                                // is re-enabled and the timer is cancelled.
                                if (number < 60) {
                                    findViewById<TextView>(R.id.btn_send_code).text = "${60 - number}s"
                                } else {
                                    findViewById<TextView>(R.id.btn_send_code).text = getString(R.string.btn_resend)
                                    findViewById<TextView>(R.id.btn_send_code).isEnabled=true
                                    mRxTimer.cancel()
                                }
                            }
                        })
                    }
                }

                // Errors with a null message are silent.
                override fun onHttpError(code: String?, msg: String?) {
                    if (msg != null) {
                        this@ForgetPsdActivity.toast(msg)
                    }
                }

                override fun onHttpSuccess(o: Any?) {
                }


            })
    }

    private fun setPsd() {
        val params = HashMap<String, Any?>()
        // Fields are read again at submit time, so the values sent are those currently in the
        // views.
        params["username"] = editPhone
        params["verification_code"] = editCode
        params["password"] = editPsd
        params["confirm_password"] = editPsdAgain
        params["channel_num"] = BuildConfig.CHANNEL
        params["version"] = AppUtils.getAppVersionCode().toString()
        params["nonce"] = YBUtils.getRandomString()
        params["phonemodel"] = Build.MODEL
        params["uuid"] = DeviceUtils.getUniqueDeviceId()
        // Set before signing so that ts (seconds since epoch) is covered by the sign.
        params["ts"] = (System.currentTimeMillis() / 1000).toString()
        params["sign"] = YBUtils.signAfterMd5(params)

        PPHttp.post(HttpReqUrl.FORGET_PSD)
            .params(params)
            .lifeCycle(this@ForgetPsdActivity.bindUntilDestroy())
            .execute(object :
                EduProgressHttpCallBack<Any>(this@ForgetPsdActivity) {

                override fun onHttpSuccess(apiResult: ApiResult<Any>) {
                    ToastUtils.showShort(apiResult.msg)
                    // Only a successful result closes the screen; otherwise the user stays with
                    // the inputs intact to retry.
                    if (apiResult.isResultSuccess) {
                        this@ForgetPsdActivity.finish()
                    }
                }

                override fun onHttpError(code: String?, msg: String?) {
                    if (msg != null) {
                        this@ForgetPsdActivity.toast(msg)
                    }
                }

                override fun onHttpSuccess(o: Any?) {
                }


            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops countdown ticks from updating views after the screen is gone, even
        // if 60 was never reached.
        mRxTimer.cancel()
    }

}
