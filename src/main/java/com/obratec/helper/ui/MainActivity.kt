/*
 * Hosts the app's four bottom-tab fragments and runs screen projection in two modes: a USB
 * accessory path built on MediaProjectionPushHelper and ScreenProjectSender, and a network path
 * handed to YoumiManager. onCreate sets the locale, keeps the screen on, initializes
 * AlviVanManager and checks for an upgrade. initData builds the fragments and navigation, and the
 * first onResume fetches user data and starts the USB accessory connection. isUsbPush, set through
 * changePushType, picks the branch taken by startPushService, stopPushService, openCamera and
 * onActivityResult, so the mode must be chosen before those run. A static instance field exposes
 * the live activity to other code.
 */
package com.obratec.helper.ui

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.ToastUtils
import com.obratec.helper.App
import com.obratec.helper.BuildConfig
import com.obratec.helper.R
import com.obratec.helper.base.BaseActivity
import com.obratec.helper.common.HttpReqUrl
import com.obratec.helper.common.YBUtils
import com.obratec.helper.common.httputil.EduHttpCallBack
import com.obratec.helper.helper.DialogHelper
import com.obratec.helper.helper.UpdateHelper
import com.obratec.helper.manager.UserManager
import com.obratec.helper.manager.YoumiManager
import com.obratec.helper.model.UserData
import com.obratec.helper.model.VersionData
import com.obratec.helper.model.event.UserStatusUpdateEvent
import com.obratec.helper.toast
import com.obratec.helper.ui.control.ControlFragment
import com.obratec.helper.ui.director.DirectorFragment
import com.obratec.helper.ui.multi.CastFragment
import com.obratec.helper.ui.settings.MineFragment
import com.obratec.helper.usbpushlib.UsbAccessoryHelper
import com.obratec.helper.usbpushlib.helper.MediaProjectionNotificationEngine
import com.obratec.helper.usbpushlib.helper.MediaProjectionPushHelper
import com.obratec.helper.usbpushlib.helper.MediaProjectionPushService
import com.obratec.helper.usbpushlib.helper.NotificationHelper
import com.obratec.helper.usbpushlib.media.ScreenProjectSender
import com.obratec.helper.widget.CAMERA_REQUEST_CODE
import com.obratec.helper.widget.CameraPreviewLayout
import com.obratec.helper.widget.CameraPreviewYoumiLayout
import com.obratec.helper.widget.navigation.NavigationBottomLayout
import com.obratec.helper.widget.navigation.NavigationItem
import com.elderix.libbase.http.PPHttp
import com.elderix.libbase.http.request.Request
import com.elderix.libbase.http.utils.HttpUtil
import com.elderix.libbase.utils.ProgressLoadingDialog
import com.tencent.bugly.crashreport.CrashReport
import com.alvivan.voiceengine.ScreenRecorder
import com.alvivan.voiceengine.mgr.AlviVanManager
import me.yokeyword.fragmentation.ISupportFragment
import org.greenrobot.eventbus.EventBus
import java.util.HashMap
import java.util.Locale

class MainActivity : BaseActivity() {
    /**
     * Index of the visible tab, matching the fragment order passed to loadMultipleRootFragment: 0
     * director, 1 control, 2 cast, 3 mine.
     */
    private var mCurrentFragmentIndex = 0
    /**
     * Time in milliseconds of the last back press that showed the exit toast; exit compares
     * against it for the 2-second double-press window.
     */
    private var exitTime: Long = 0
    private var mProgressDialog: ProgressLoadingDialog? = null
    private var mineFragment: MineFragment? = null
    private var directorFragment: DirectorFragment? = null
    private var controlFragment: ControlFragment? = null
    private var castFragment: CastFragment? = null
    private var myApplication: App? = null
    /**
     * Makes onResume fetch user data and start the USB connection only once per activity instance,
     * not on every return to the foreground.
     */
    private var isInit = false
    /**
     * Starts false, so every mode-dependent method takes the network branch until
     * changePushType(PUSH_TYPE_USB) is called.
     */
    private var isUsbPush = false//是否为usb模式
    /**
     * Sender for the current USB projection session; startSend closes any previous one before it
     * creates a new one.
     */
    private var mScreenProjectSender: ScreenProjectSender? = null

    companion object {
        const val PUSH_TYPE_USB=1//usb模式
        const val PUSH_TYPE_INET=2//推流模式
        /**
         * Set in onCreate and cleared in onDestroy; while the activity is alive it holds a strong
         * reference to it.
         */
        var instance: MainActivity? = null
    }

    override fun getLayout(): Int = R.layout.activity_main

    override fun onCreate(savedInstanceState: Bundle?) {
        instance = this
        // The locale is forced before super.onCreate, so resources loaded after this point resolve
        // against the language-only "zh" locale.
        setAppLanguage("zh")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)//屏幕常亮
        AlviVanManager.Init(this)//初始化声音模块
        // AlviVanManager is initialized before super.onCreate; onDestroy calls Uninit to pair with
        // it.
        super.onCreate(savedInstanceState)
        checkVersion()
    }


    /**
     * Changes the activity's shared Resources configuration in place rather than creating a new
     * context.
     */
    private fun setAppLanguage(language: String) {
        val resources = resources
        val configuration = resources.configuration
        val locale = Locale(language)
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /**
     * When the already running activity gets a new intent that carries a USB accessory extra, the
     * accessory is opened through UsbAccessoryHelper; intents without it are ignored.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            val accessory = it.getParcelableExtra<UsbAccessory>(UsbManager.EXTRA_ACCESSORY)
            if (accessory != null) {
                UsbAccessoryHelper.instance.openAccessoryModel(accessory)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isInit) {
            isInit = true
            loadUserData()
            initUSBAccessory()
        }
    }

    /**
     * Teardown order: release the accessory, close the sender, stop the push service for the
     * current mode, then uninit AlviVanManager.
     */
    override fun onDestroy() {
        super.onDestroy()
        UsbAccessoryHelper.instance.release()
        mScreenProjectSender?.onClose()
        stopPushService()
        AlviVanManager.Uninit()
        // The identity check stops a newer MainActivity, which may already have set instance, from
        // being cleared by this older one.
        if (instance === this) instance = null
    }

    override fun initData(savedInstanceState: Bundle?) {
        YoumiManager.getInstance().initHandler(this)
        setIsShowHeader(false)
        myApplication = application as App
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR//修改状态栏字体颜色（黑色）
        val board = Build.HARDWARE
        //MTK平台
        if (board?.isNotEmpty() == true && board.startsWith("mt", ignoreCase = true)) {
            SPStaticUtils.put("CAMERA_OUT_FORMAT", 2)
            App.cameraOutFormat = 2
        }


        // Each fragment is created only when its field is still null, so all four tabs share one
        // instance each for this activity.
        if (controlFragment == null) {
            controlFragment = ControlFragment()
        }
        if (directorFragment == null) {
            directorFragment = DirectorFragment()
        }

        if (castFragment == null) {
            castFragment = CastFragment()
        }

        if (mineFragment == null) {
            mineFragment = MineFragment()
        }
        // The order here sets the tab indices used by mCurrentFragmentIndex and the click
        // handlers; on a fresh start index 0 shows the director fragment.
        loadMultipleRootFragment(
            R.id.fl_fragment_container,
            mCurrentFragmentIndex,
            directorFragment as ISupportFragment, controlFragment as ISupportFragment,
            castFragment as ISupportFragment, mineFragment as ISupportFragment
        )

        // Item order must match the fragment order above, because setClick(n) and itemNClicked
        // both rely on the same positions.
        val navigationItems = arrayOf<NavigationItem>(
            NavigationItem(
                R.drawable.selector_bottom_tab_director, getString(R.string.tab_direction),
                R.color.selector_navigation_bg, true
            ),
            NavigationItem(
                R.drawable.selector_bottom_tab_control,
                getString(R.string.tab_control),
                R.color.selector_navigation_bg,
                false
            ),
            NavigationItem(
                R.drawable.selector_bottom_tab_multi_seat,
                getString(R.string.tab_broadcast),
                R.color.selector_navigation_bg,
                false
            ),
            NavigationItem(
                R.drawable.selector_bottom_tab_setting,
                getString(R.string.tab_systemcenter),
                R.color.selector_navigation_bg
            )
        )

        findViewById<NavigationBottomLayout>(R.id.navigation_bottom).fillData(
            navigationItems.toMutableList(),
            object : NavigationBottomLayout.NavigationItemClickListener {
                override fun item1Clicked() {
                    mCurrentFragmentIndex = 0
                    showHideFragment(directorFragment as ISupportFragment)
                    findViewById<NavigationBottomLayout>(R.id.navigation_bottom).setClick(0)
                }

                override fun item2Clicked() {
                    mCurrentFragmentIndex = 1
                    showHideFragment(controlFragment as ISupportFragment)
                    findViewById<NavigationBottomLayout>(R.id.navigation_bottom).setClick(1)
                }

                // The cast tab needs a login; without one a toast is shown and neither the index
                // nor the highlighted tab changes.
                override fun item3Clicked() {
                    if (!UserManager.getInstance().isLogin()) {
                        toast(getString(R.string.toast_login_frist))
                        return
                    }
                    mCurrentFragmentIndex = 2
                    showHideFragment(castFragment as ISupportFragment)
                    findViewById<NavigationBottomLayout>(R.id.navigation_bottom).setClick(2)
                }

                override fun item4Clicked() {
                    mCurrentFragmentIndex = 3
                    showHideFragment(mineFragment as ISupportFragment)
                    findViewById<NavigationBottomLayout>(R.id.navigation_bottom).setClick(3)
                }
            })

        // A logged-out user is always put back on tab 0, whatever index was restored.
        if (!UserManager.getInstance().isLogin()) {
            mCurrentFragmentIndex = 0
            showHideFragment(directorFragment as ISupportFragment)
            findViewById<NavigationBottomLayout>(R.id.navigation_bottom).setClick(mCurrentFragmentIndex)
        }
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false);
        // Crash reports are tagged with the stored mobile number, read at this point and possibly
        // before loadUserData refreshes it.
        CrashReport.setUserId(UserManager.getInstance().getUserMobile());//手机号

        // Reads UserManager values at init time; loadUserData later overwrites the room id when
        // the server answers.
        initYoumi()

    }

    /**
     * PUSH_TYPE_USB sets the flag and shuts down the network push. PUSH_TYPE_INET stops the USB
     * push only when the previous mode was USB. Any other value changes nothing.
     */
    fun changePushType(pushType: Int) {
        when (pushType) {
            PUSH_TYPE_USB -> {
                isUsbPush = true
                stopYoumipush()
            }

            PUSH_TYPE_INET -> {
                if (isUsbPush)
                // Without braces only stopUsbPush depends on the check; the assignment below
                // always runs for PUSH_TYPE_INET.
                stopUsbPush()
                isUsbPush = false
            }
        }
    }

    fun showLoginOut() {
        // Runs on the UI thread, so it can be called from background callbacks; the network push
        // is stopped before the dialog appears.
        runOnUiThread {
            //这里需要终止推流
            stopYoumipush()
            DialogHelper.showCommonDialog(
                getString(R.string.app_name),
                getString(R.string.login_in_other_device),
                false,
                { dialog, which ->
                    UserManager.getInstance().setUserToken("")
                    // Confirming clears the token and user data, returns to tab 0, and posts
                    // UserStatusUpdateEvent so subscribers refresh their login state.
                    UserManager.getInstance().clear()
                    mCurrentFragmentIndex = 0
                    showHideFragment(directorFragment as ISupportFragment)
                    findViewById<NavigationBottomLayout>(R.id.navigation_bottom).setClick(mCurrentFragmentIndex)
                    EventBus.getDefault().post(UserStatusUpdateEvent())
                    dialog.dismiss()
                })
        }
    }

     fun stopYoumipush() {
        YoumiManager.getInstance().stopCamera()  //停止摄像头
        YoumiManager.getInstance().isOpenShare()//结束屏幕共享
        YoumiManager.getInstance().stopScreenRecorder()
        // unInit is called last, after the camera and screen-recorder stop calls.
        YoumiManager.getInstance().unInit()//登出
    }

    private fun initYoumi() {
        YoumiManager.getInstance()
            .setLocal_user_id("an_ybsj_" + HttpUtil.md5(UserManager.getInstance().getUserMobile() + DeviceUtils.getUniqueDeviceId()))
        YoumiManager.getInstance().setCurrentRoomID(UserManager.getInstance().getRoomId())
    }


    private fun initUSBAccessory() {
        UsbAccessoryHelper.instance.init(this)
        // init must come before startConnect; both go through the shared UsbAccessoryHelper
        // singleton that onDestroy releases.
        UsbAccessoryHelper.instance.startConnect()
        //使用屏幕共享时，需要给出一个前台服务通知，可以定义成这样
        NotificationHelper.context = this
        // Only a callback is registered here; the notification is built when
        // MediaProjectionPushHelper calls getNotification, using the NotificationHelper context
        // set just above.
        MediaProjectionPushHelper.getInstance()
            .setNotificationEngine(object : MediaProjectionNotificationEngine {
                override fun getNotification(): Notification? {
                    return NotificationHelper.getInstance().getDefaultNotification(
                        this@MainActivity,
                        getString(R.string.screen_projection)
                    );
                }
            })
    }

    private fun loadUserData() {
        val params = HashMap<String, String>()
        params["channel_num"] = BuildConfig.CHANNEL
        params["client_type"] = "keyboard"
        params["version"] = "${AppUtils.getAppVersionCode()}"
        params["nonce"] = YBUtils.getRandomString()
        params["uuid"] = DeviceUtils.getUniqueDeviceId()
        params["phonemodel"] = Build.MODEL
        // The sign is computed over the map after every other key is in it and is added last, so
        // any parameter put in after this line would not be covered by it.
        params["sign"] = YBUtils.signAfterMd5(params)
        PPHttp.get(HttpReqUrl.USER_INFO)
            .params(params)
            .lifeCycle(bindUntilDestroy<Request>())
            .execute(object : EduHttpCallBack<UserData>() {
                override fun onHttpSuccess(t: UserData) {
                    // The token is stored before the full user data; if the saved data still does
                    // not count as logged in, the view returns to tab 0.
                    UserManager.getInstance().setUserToken(t.token)
                    println("已获取到token")
                    UserManager.getInstance().saveUserData(t)
                    if (!UserManager.getInstance().isLogin()) {
                        //退出，转到首页
                        mCurrentFragmentIndex = 0
                        showHideFragment(directorFragment as ISupportFragment)
                        findViewById<NavigationBottomLayout>(R.id.navigation_bottom).setClick(mCurrentFragmentIndex)
                    }
                    // UserStatusUpdateEvent is posted on every success, whatever the login
                    // outcome.
                    EventBus.getDefault().post(UserStatusUpdateEvent())
                    YoumiManager.getInstance().setCurrentRoomID(t.user.user_streaming_room_id)
                }

                override fun onHttpError(code: String?, msg: String?) {
                    // Error code "E_4103" leaves the stored login as it is; every other error, a
                    // null code included, clears the token and user data and returns to tab 0.
                    if (code == "E_4103") {
                        return
                    }
                    UserManager.getInstance().setUserToken("")
                    UserManager.getInstance().clear()
                    mCurrentFragmentIndex = 0
                    showHideFragment(directorFragment as ISupportFragment)
                    findViewById<NavigationBottomLayout>(R.id.navigation_bottom).setClick(mCurrentFragmentIndex)
                    EventBus.getDefault().post(UserStatusUpdateEvent())
                }
            })
    }

    /**
     * 申请权限返回相关操作
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are split by mode: USB mode acts only on RESULT_OK, while network mode passes
        // the screen-recorder result on whatever its resultCode, so ScreenRecorder also sees a
        // denial.
        super.onActivityResult(requestCode, resultCode, data)
        //这里我们注意是申请录屏
        if (isUsbPush) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == MediaProjectionPushHelper.REQUEST_CODE) {
                    //相当于注册广播去接受录屏数据
                    MediaProjectionPushHelper.getInstance()
                        .createVirtualDisplay(requestCode, resultCode, data)
                    startSend()
                } else if (requestCode == CAMERA_REQUEST_CODE) {
                    //摄像头权限申请通过后开始预览
                    findViewById<CameraPreviewLayout>(R.id.mCameraPreviewLayout).start()
                }
            }
        } else {
            if (requestCode == ScreenRecorder.SCREEN_RECODER_REQUEST_CODE) {
                // On API 29 and above the notification text is set on ScreenRecorder before the
                // result is passed on.
                if (Build.VERSION.SDK_INT >= 29) {
                    ScreenRecorder.setScreenRecordNotification(
                        getString(R.string.app_name),
                        getString(R.string.screen_projection)
                    );
                }
                ScreenRecorder.onActivityResult(requestCode, resultCode, data)
                Log.e("YoumiManager", "onActivityResult")
            }
        }
    }

    /**
     * The camera permission's answer (101, asked by openCamera) arrives here, not in
     * onActivityResult: a grant is handed on to the branch there that starts the preview.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull treats an empty grantResults array, as from an interrupted request, as not
        // granted.
        if (requestCode == CAMERA_REQUEST_CODE && grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            onActivityResult(requestCode, Activity.RESULT_OK, null)
        }
    }

    /**
     * 初始化屏幕共享发送者，传入相关参数
     */
    private fun startSend() {
        val mediaProjection = MediaProjectionPushHelper.getInstance().getMediaProjection()
        // A null projection means capture was not granted or failed; a toast is shown and no
        // sender is created.
        if (mediaProjection == null) {
            //录屏授权失败会出现这样那样一些的问题，避免应用出现崩溃，先进行判断
            runOnUiThread {
                Toast.makeText(
                    this@MainActivity,
                    getString(R.string.screen_recording_failed),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
            return
        }
        // Closing the old sender first means a restart after rotation replaces the session instead
        // of running two at once.
        if (mScreenProjectSender != null) {
            mScreenProjectSender!!.onClose()
        }
        // 1080x1920 is used only when IS_COMPATIBLE is anything other than 1, the default used
        // when it is unset.
        var screenWidth = 1080
        var screenHeight = 1920
        if (SPStaticUtils.getInt("IS_COMPATIBLE", 1) == 1) {
            // Portrait with pW=1440 and pH=3120: width is capped at 1080 and height becomes
            // 1080*(3120/1440)=2340. Landscape swaps the two, so the same screen gives 2340x1080.
            if (App.orientation == 1) {//竖屏状态下，将分辨率进行同比缩小
                screenWidth = App.pW
                screenHeight = App.pH
                if (screenWidth > 1080) {
                    screenWidth = 1080
                    screenHeight = (1080 * (App.pH.toFloat() / App.pW.toFloat())).toInt()
                }
            } else {
                screenWidth = App.pH
                screenHeight = App.pW
                if (screenHeight > 1080) {
                    screenWidth = (1080 * (App.pH.toFloat() / App.pW.toFloat())).toInt()
                    screenHeight = 1080
                }
            }
        }
        Log.e("rotation", "${App.orientation}" + " width:" + screenWidth + " ,height:" + screenHeight)
        // The fourth argument is width*height*3; for 1080x2340 that is 7,581,600.
        mScreenProjectSender = ScreenProjectSender(
            resources.displayMetrics.densityDpi,
            screenWidth,
            screenHeight,
            screenWidth * screenHeight * 3,
            24,
            mediaProjection
        )
        mScreenProjectSender!!.init()
        mScreenProjectSender!!.start()

        //推流成功后，刷新UI
        castFragment?.success()

    }

    /**
     * 屏幕共享画面回掉成功时，可以在此处对UI进行处理
     */
    fun onShareScreenSuccess() {
        castFragment?.success()
    }

    /**
     * 屏幕共享未能开始（如拒绝录屏授权）时，恢复按钮状态
     */
    fun onShareScreenFailed() {
        castFragment?.fail()
    }

    /**
     * Dispatches on isUsbPush, so changePushType must have been called to pick the mode first.
     */
    fun startPushService() {
        if (isUsbPush)
            startUSBPushService()
        else
            startInetPushService()
    }

    /**
     * Only the foreground service is started here; sending begins after capture is granted in
     * onActivityResult.
     */
    private fun startUSBPushService() {
        MediaProjectionPushHelper.getInstance().startPushStreamService(this)
        // The callback is stored in a static field on the service, so each call replaces the
        // previous one. A rotation of 90 or 270 sets landscape (2), anything else portrait (1),
        // and then startSend rebuilds the sender with the new size.
        MediaProjectionPushService.mRotationChangeCallBack =
            object : MediaProjectionPushService.RotationChangeCallBack {
                override fun onRotate(rotation: Int) {
                    Log.e("rotation", " " + rotation)
                    if (rotation == 90 || rotation == 270) {
                        App.orientation = 2
                    } else {
                        App.orientation = 1
                    }
                    startSend()
                }
            }
    }

    private fun startInetPushService() {
        // The progress dialog stays up until other code calls hideDialogLoading.
        showProgress()
        var width: Int
        var height: Int
        val selectCPI = 0
        // Same sizing as startSend: portrait 1440x3120 gives 1080x2340, landscape gives 2340x1080,
        // and a non-1 IS_COMPATIBLE gives 1080x1920.
        if (SPStaticUtils.getInt("IS_COMPATIBLE", 1) == 1) {
            if (App.orientation == 1) {//竖屏状态下，将分辨率进行同比缩小
                width = App.pW
                height = App.pH
                if (width > 1080) {
                    width = 1080
                    height = (1080 * (App.pH.toFloat() / App.pW.toFloat())).toInt()
                }
            } else {
                width = App.pH
                height = App.pW
                if (height > 1080) {
                    width = (1080 * (App.pH.toFloat() / App.pW.toFloat())).toInt()
                    height = 1080
                }
            }
        } else {
            width = 1080
            height = 1920
        }

        YoumiManager.getInstance().setMVideoShareWidth(width)
        YoumiManager.getInstance().setMVideoShareHeight(height)
        YoumiManager.getInstance().setServerRegion(selectCPI)
        // init runs after the share size and server region are set on YoumiManager.
        YoumiManager.getInstance().init(YoumiManager.TYPE_SHARE)

    }

    /**
     * In network mode only the screen recorder stops; the unInit done by stopYoumipush is not
     * called here.
     */
    fun stopPushService() {
        if (isUsbPush)
            stopUsbPush()
        else
            YoumiManager.getInstance().stopScreenRecorder()
    }

    private fun stopUsbPush() {
        // The sender reference is kept after onClose, so startSend or another stop calls onClose
        // on it again.
        if (mScreenProjectSender != null) {
            //  心跳线程停止工作,TCP链接关闭
            mScreenProjectSender!!.onClose()
        }
        //停止前台服务
        MediaProjectionPushHelper.getInstance().stopService(this)
    }

    fun openCamera() {
        if (isUsbPush) {
            // In USB mode a missing permission leads to a request whose answer comes back through
            // onRequestPermissionsResult; with permission already held, the preview starts at
            // once.
            if (!findViewById<CameraPreviewLayout>(R.id.mCameraPreviewLayout).checkPermissions(this)) {
                findViewById<CameraPreviewLayout>(R.id.mCameraPreviewLayout).requestPermissions(this, CAMERA_REQUEST_CODE)
            } else {
                findViewById<CameraPreviewLayout>(R.id.mCameraPreviewLayout).start()
            }
        } else {
            // In network mode the progress dialog is shown before the preview starts and is left
            // for other code to hide.
            showProgress()
            findViewById<CameraPreviewYoumiLayout>(R.id.mCameraPreviewYoumiLayout).start()
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key never reaches super; it always goes to exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit()
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    fun exit() {
        // A first press at t=10,000 ms shows the toast and records the time; a press at 11,500
        // (1,500 ms later) ends the process, while one at 12,500 shows the toast again.
        if (System.currentTimeMillis() - exitTime > 2000) {
            ToastUtils.showShort(R.string.app_back_exit)
            exitTime = System.currentTimeMillis()
        } else {
            System.exit(0)
        }
    }

    private fun showProgress() {
        // Any dialog already showing is dismissed first, so at most one is visible before the
        // field is replaced.
        hideDialogLoading()
        mProgressDialog = ProgressLoadingDialog(this@MainActivity)
        mProgressDialog!!.show()
    }

    /**
     * 隐藏加载框
     */
    fun hideDialogLoading() {
        // The reference is kept after dismissal; showProgress replaces it on its next call.
        if (mProgressDialog != null) {
            if (mProgressDialog!!.isShowing) {
                mProgressDialog!!.dismiss()
            }
        }
    }


    private fun checkVersion() {
        val params = HashMap<String, String>()
        params["client_type"] = "keyboard"
        params["channel_num"] = BuildConfig.CHANNEL
        params["version"] = AppUtils.getAppVersionCode().toString()
        params["uuid"] = DeviceUtils.getUniqueDeviceId()
        params["phonemodel"] = Build.MODEL
        // Signed like loadUserData but without a nonce, with the sign added last over the other
        // parameters.
        params["sign"] = YBUtils.signAfterMd5(params)
        PPHttp.get(HttpReqUrl.APP_UPGRADE)
            .params(params)
            .lifeCycle(bindUntilDestroy<Request>())
            .execute((object : EduHttpCallBack<VersionData>() {
                override fun onHttpSuccess(t: VersionData) {
                    // The upgrade dialog is shown for any successful response, with false as its
                    // second argument.
                    UpdateHelper.showUpgradeAppDialog(t, false);
                }

                // Errors are ignored, so a failed version check changes nothing in the activity.
                override fun onHttpError(code: String?, msg: String?) {

                }
            }))
    }
}
