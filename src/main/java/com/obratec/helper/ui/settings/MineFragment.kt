/*
 * Account screen that reflects login state and links to version checks, agreements, settings and
 * password pages. initView sets up the screen and wires the click handlers. updateUserStatus
 * redraws the avatar, name and membership labels from UserManager. It runs at the end of initView,
 * on every onResume, and whenever a UserStatusUpdateEvent arrives on EventBus. EventBus
 * registration happens in initView and is released in onDestroy, so events reach the fragment only
 * between those two calls.
 */
package com.obratec.helper.ui.settings

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.obratec.helper.BuildConfig
import com.obratec.helper.R
import com.obratec.helper.base.BaseFragment
import com.obratec.helper.common.HttpReqUrl
import com.obratec.helper.common.YBUtils
import com.obratec.helper.common.httputil.EduHttpCallBack
import com.obratec.helper.helper.UpdateHelper
import com.obratec.helper.manager.UserManager
import com.obratec.helper.model.VersionData
import com.obratec.helper.model.event.UserStatusUpdateEvent
import com.obratec.helper.ui.login.ForgetPsdActivity
import com.obratec.helper.ui.login.LoginActivity
import com.obratec.helper.ui.web.H5WebActivity
import com.obratec.helper.utils.EasyTimeUtils
import com.elderix.libbase.http.PPHttp

import java.util.HashMap
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MineFragment : BaseFragment() {

    override fun getLayout(): Int {
        return R.layout.fragment_mine
    }

    override fun initView() {
        // Forces a Chinese locale on the shared Resources first, so later lookups in this
        // fragment, such as the expiration_time string, resolve under that locale.
        setAppLanguage("zh")

        // EventBus throws if the same subscriber registers twice, so the check keeps a repeated
        // initView from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        val color = Color.parseColor("#091028")
        view?.setBackgroundColor(color)

        setIsShowHeader(false)
        val tvVersion = requireView().findViewById<TextView>(R.id.tv_version)
        tvVersion.text = AppUtils.getAppVersionName()

        requireView().findViewById<View>(R.id.ll_now_version).setOnClickListener {
            checkVersion()
        }

        requireView().findViewById<View>(R.id.ll_user_agreement).setOnClickListener {
            H5WebActivity.start(HttpReqUrl.USER_PROTOCOL, 1)
        }

        requireView().findViewById<View>(R.id.ll_privacy_policy).setOnClickListener {
            H5WebActivity.start(HttpReqUrl.PRIVACY_PROTOCOL, 1)
        }

        requireView().findViewById<View>(R.id.system_set).setOnClickListener {
            startFragment(SettingFragment(), "settingFragment")
        }

        // Logged-in users go to ForgetPsdActivity with type_jump set to 1; anyone else is sent to
        // LoginActivity instead.
        requireView().findViewById<View>(R.id.secret_set).setOnClickListener {
            val isLogin: Boolean = UserManager.getInstance().isLogin
            if (isLogin) {
                startActivity(Intent(activity, ForgetPsdActivity::class.java).apply { putExtras(Bundle().apply {
                    putInt("type_jump",1)
                } ) })
            } else {
                startActivity(Intent(activity, LoginActivity::class.java))
            }

        }

        requireView().findViewById<View>(R.id.ll_setting)
            .setOnClickListener { startFragment(SettingFragment(), "settingFragment") }
        // Tapping the avatar only acts when logged out; for a logged-in user the click does
        // nothing.
        requireView().findViewById<View>(R.id.iv_avatar)
            .setOnClickListener {
                val isLogin: Boolean = UserManager.getInstance().isLogin
                if (!isLogin) {
                    toLogin()
                }
            }
        requireView().findViewById<View>(R.id.tv_notLogin).setOnClickListener { toLogin() }
        requireView().findViewById<View>(R.id.tv_activation).setOnClickListener {
            val isLogin: Boolean = UserManager.getInstance().isLogin
            if (!isLogin) {
                toLogin()
            }
        }
        updateUserStatus()
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, so updateUserStatus can touch views
     * even if the event was posted from a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserStatusUpdateEvent) {
        updateUserStatus()
    }


    fun toLogin() {
        val intent = Intent(getContext(), LoginActivity::class.java)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView; without it EventBus would keep a reference to
        // the destroyed fragment.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Refreshing here picks up a login finished in LoginActivity when the user comes back, even if
     * no event was posted.
     */
    override fun onResume() {
        super.onResume()
        updateUserStatus()
    }

    private fun checkVersion() {
        // The sign value is computed before "sign" is put into the map, so it covers only the five
        // entries above it.
        val params: MutableMap<String, String> = HashMap()
        params["client_type"] = "keyboard"
        params["channel_num"] = BuildConfig.CHANNEL
        params["version"] = AppUtils.getAppVersionCode().toString()
        params["uuid"] = DeviceUtils.getUniqueDeviceId()
        params["phonemodel"] = Build.MODEL
        params["sign"] = YBUtils.signAfterMd5(params)
        PPHttp.get(HttpReqUrl.APP_UPGRADE)
            .params(params)
            .lifeCycle(bindUntilDestroy())
            .execute(object : EduHttpCallBack<VersionData>() {

                // Any data the server returns is passed straight to the upgrade dialog helper;
                // this method does no version comparison of its own.
                override fun onHttpSuccess(data: VersionData) {
                    UpdateHelper.showUpgradeAppDialog(data)
                }

                // Failures are silently ignored, so the user gets no feedback when the check
                // fails.
                override fun onHttpError(code: String, msg: String) {}
            })
    }

    private fun updateUserStatus() {
        // userInfo is read before the login check, but its fields are only dereferenced in the
        // logged-in branch.
        val userInfo = UserManager.getInstance().queryUserData()
        val isLogin: Boolean = UserManager.getInstance().isLogin
        if (isLogin) {
            Glide.with(this)
                .load(userInfo.user.avatar)
                .placeholder(R.mipmap.icon_fault_avatar)
                .error(R.mipmap.icon_fault_avatar)
                .transform(CircleCrop())
                .into(requireView().findViewById<ImageView>(R.id.iv_avatar))
            requireView().findViewById<View>(R.id.v_login_status)
                .setBackgroundResource(R.drawable.circle_15ff9d)
            requireView().findViewById<TextView>(R.id.tv_name).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_name).text = userInfo.user.mobile
            requireView().findViewById<TextView>(R.id.tv_notLogin).visibility = View.GONE
            // level_id 1 hides both the expiration and activation labels; any other level shows
            // them.
            if (userInfo.user.level.level_id == 1) {
                requireView().findViewById<TextView>(R.id.tv_expirationTime).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tv_isActivation).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tv_expirationTime).visibility = View.VISIBLE
                // member_expire_time is multiplied by 1000 because millis2String takes
                // milliseconds, e.g. 1700000000 becomes 1700000000000 before formatting as
                // yyyy-MM-dd.
                val expireDate = EasyTimeUtils.millis2String(userInfo.user.member_expire_time * 1000,
                    EasyTimeUtils.getDateFormat("yyyy-MM-dd")
                )
                // Joins the label and the date with a full-width colon.
                requireView().findViewById<TextView>(R.id.tv_expirationTime).text = resources.getString(R.string.expiration_time) + "："+ expireDate
                requireView().findViewById<TextView>(R.id.tv_isActivation).visibility = View.VISIBLE
            }

        } else {
            // The logged-out branch resets every view the logged-in branch changes, so switching
            // state in either direction leaves no stale avatar, name or expiry text.
            requireView().findViewById<ImageView>(R.id.iv_avatar)
                .setImageResource(R.mipmap.icon_fault_avatar)
            requireView().findViewById<View>(R.id.v_login_status)
                .setBackgroundResource(R.drawable.circle_b5bdc1)
            requireView().findViewById<TextView>(R.id.tv_notLogin).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_name).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_expirationTime).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_isActivation).visibility = View.GONE
        }
    }

    /**
     * Changes the configuration object and pushes it back with updateConfiguration, so the new
     * locale applies to the app's Resources, not only to this fragment.
     */
    private fun setAppLanguage(languageCode: String) {
        // 获取当前应用程序的配置信息
        val configuration = resources!!.configuration
        // 设置新的目标语言
        configuration.setLocale(Locale(languageCode))
        resources!!.updateConfiguration(configuration, resources!!.displayMetrics)
    }
}
