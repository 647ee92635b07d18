/*
 * Builds the settings screen. initView wires each row to its action and shows the account rows
 * only for a logged-in user. The version check posts signed device details and passes the returned
 * VersionData to UpdateHelper. Logout goes through a confirmation dialog, then repeats the local
 * clearing done by LoginOutCallback's success branch and also closes the socket.
 */
package com.obratec.helper.ui.settings

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.obratec.helper.BuildConfig
import com.obratec.helper.R
import com.obratec.helper.base.BaseFragment
import com.obratec.helper.common.HttpReqUrl
import com.obratec.helper.common.YBUtils
import com.obratec.helper.common.httputil.EduHttpCallBack
import com.obratec.helper.helper.UpdateHelper
import com.obratec.helper.manager.UserManager
import com.obratec.helper.model.VersionData
import com.obratec.helper.model.event.LoginOutEvent
import com.obratec.helper.model.event.UserStatusUpdateEvent
import com.obratec.helper.ui.AboutUsActivity
import com.obratec.helper.ui.ParameterSettingActivity
import com.obratec.helper.ui.login.LogoutAccountActivity
import com.obratec.helper.ui.web.H5WebActivity
import com.obratec.helper.utils.DataCleanManager
import com.obratec.helper.webSocket.SocketConnectHelper
import com.obratec.helper.widget.EasyAlertDialogHelper
import com.elderix.libbase.http.PPHttp
import org.greenrobot.eventbus.EventBus
import java.util.HashMap
import java.util.Locale

class SettingFragment: BaseFragment() {

    override fun getLayout(): Int = R.layout.fragment_setting

    override fun initView() {
        // This runs before the getString calls below, so they read resources for that locale.
        setAppLanguage("zh");
        val color = android.graphics.Color.parseColor("#091028")
        view?.setBackgroundColor(color)
        val settingString = getString(R.string.settings);
        setTitleRes(settingString)
        setTitleColor(ActivityCompat.getColor(requireContext(), R.color.white));
        setHeaderColor(ActivityCompat.getColor(requireContext(), R.color.app_color));
        showBackBottom(true)
        requireView().findViewById<TextView>(R.id.tv_version).setText("v"+AppUtils.getAppVersionName())
        // A failed cache size lookup is only logged, so tv_cache keeps its layout text.
        try {
            val cache = DataCleanManager.getTotalCacheSize(activity)
            // The label is stored lowercased, and the clear-cache handler compares this text with
            // the literal 0kb.
            requireView().findViewById<TextView>(R.id.tv_cache).text = cache.lowercase(Locale.getDefault())
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        requireView().findViewById<LinearLayout>(R.id.ll_now_version).setOnClickListener {
            checkVersion()
        }
        requireView().findViewById<LinearLayout>(R.id.user_protocol).setOnClickListener {
            H5WebActivity.start(HttpReqUrl.USER_PROTOCOL, 1)
        }
        requireView().findViewById<LinearLayout>(R.id.privacy_protocol).setOnClickListener {
            H5WebActivity.start(HttpReqUrl.PRIVACY_PROTOCOL, 1)
        }
        requireView().findViewById<LinearLayout>(R.id.ll_about_us).setOnClickListener {
            startActivity(Intent(activity, AboutUsActivity::class.java))
        }
        requireView().findViewById<LinearLayout>(R.id.ll_param_modify).setOnClickListener {
            startActivity(Intent(activity, ParameterSettingActivity::class.java))
        }
        requireView().findViewById<LinearLayout>(R.id.ll_clear_cache).setOnClickListener {
            // The cache state is read from the label rather than recomputed. Text 0kb means there
            // is nothing to clear, so only a toast is shown. Otherwise the cache is cleared and
            // the label is set to 0kb, so a second tap takes the toast branch.
            if (requireView().findViewById<TextView>(R.id.tv_cache).text == "0kb"){
                Toast.makeText(context,"已清理完缓存",Toast.LENGTH_SHORT).show()
            }else{
                DataCleanManager.clearAllCache(activity)
                requireView().findViewById<TextView>(R.id.tv_cache).text = "0kb"
            }
        }
        requireView().findViewById<LinearLayout>(R.id.ll_deleteAccount).setOnClickListener {
            startActivity(Intent(context,LogoutAccountActivity::class.java))
        }

        requireView().findViewById<TextView>(R.id.tv_loginOut).setOnClickListener {
            showQuitDialog()
        }
        // Visibility is set from the login state at the moment initView runs, so guests never see
        // the delete-account or logout rows.
        if (UserManager.getInstance().isLogin){
            requireView().findViewById<LinearLayout>(R.id.ll_deleteAccount).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_loginOut).visibility = View.VISIBLE
        }else{
            requireView().findViewById<LinearLayout>(R.id.ll_deleteAccount).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_loginOut).visibility = View.GONE
        }
    }

    /**
     * The request is bound to the fragment's lifecycle through bindUntilDestroy, and errors are
     * ignored, so a failed check shows nothing.
     */
    private fun checkVersion() {
        val params: MutableMap<String, String> = HashMap()
        params["client_type"] = "keyboard"
        params["channel_num"] = BuildConfig.CHANNEL
        params["version"] = AppUtils.getAppVersionCode().toString()
        params["uuid"] = DeviceUtils.getUniqueDeviceId()
        params["phonemodel"] = Build.MODEL
        // The sign is computed last, from the map as filled so far, so any parameter added below
        // this line would not be included in it.
        params["sign"] = YBUtils.signAfterMd5(params)

        PPHttp.post(HttpReqUrl.APP_UPGRADE)
            .params(params)
            .lifeCycle(this.bindUntilDestroy())
            .execute(object : EduHttpCallBack<VersionData>() {
                override fun onHttpSuccess(data: VersionData) {
                    UpdateHelper.showUpgradeAppDialog(data)
                }

                override fun onHttpError(code: String?, errorMsg: String?) {
                }
            })
    }


    private fun showQuitDialog() {
        EasyAlertDialogHelper.createOkCancelDialog(context,
            getString(R.string.dialog_loginout_tip_title),
            getString(R.string.dialog_loginout_tip_msg),
            getString(R.string.confirm),
            getString(R.string.cancel),
            true, object : EasyAlertDialogHelper.OnDialogActionListener {
                // Only confirm leads to loginOut; the cancel callback does nothing here.
                override fun doOkAction() {
                    loginOut()
                }

                override fun doCancelAction() {
                }
            }).show()
    }

    /**
     * Order matters: SPStaticUtils.clear() wipes all preferences, so isFirstOpen must be written
     * after it. The events are posted after the token is emptied, and the socket is closed only
     * after back navigation has been requested.
     */
    private fun loginOut(){
        UserManager.getInstance().clear()
        UserManager.getInstance().setUserToken("")
        SPStaticUtils.clear()
        EventBus.getDefault().post(UserStatusUpdateEvent())
        EventBus.getDefault().post(LoginOutEvent())
        SPStaticUtils.put("isFirstOpen",false)
        onBackPressedSupport();
        SocketConnectHelper.get.closeSocket();
    }

    // Forces the fragment's resources to the given locale
    private fun setAppLanguage(languageCode: String) {
        val configuration = resources!!.configuration
        configuration.setLocale(Locale(languageCode))
        // The Resources configuration is changed in place. The locale built from languageCode
        // carries a language and no region.
        resources!!.updateConfiguration(configuration, resources!!.displayMetrics)
    }
}
