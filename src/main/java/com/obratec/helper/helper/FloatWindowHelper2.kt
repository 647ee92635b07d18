/*
 * Lazily builds a desktop-visible floating window through the FloatWindow library and shows or
 * hides it. It mirrors the window's visibility into isOpen and the "isShow" preference through the
 * library's view state callbacks. It also checks overlay permission across Android versions. show
 * builds the window on first use with the App instance, and hide does nothing if no window was
 * ever built.
 */
package com.obratec.helper.helper

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.obratec.helper.App
import com.obratec.helper.R
import com.obratec.helper.ui.MainActivity
import com.yhao.floatwindow.FloatWindow
import com.yhao.floatwindow.Screen
import com.yhao.floatwindow.ViewStateListener

object FloatWindowHelper2 {
    /**
     * This view is inflated again on every createWindow call, with no parent, and becomes the
     * floating window's content.
     */
    private lateinit var rootView: View

    fun show() {
        if (FloatWindow.get() != null) {
            FloatWindow.get()?.show()
        } else {
            createWindow(App.instance())
            // The second call finds the window that was just built and takes the first branch.
            show()
        }
    }

    /**
     * Only the show and hide callbacks write this value, so it follows the library's reported
     * state rather than calls to show or hide.
     */
    var isOpen = false

    fun hide() {
        if (FloatWindow.get() != null) {
            FloatWindow.get()?.hide()
        }
    }

    private fun initView(context: Context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.windows_helper2, null)
    }

    /**
     * 创建一个带视图状态监听的FloatWindow
     */
    fun createWindow(context: Context) {
        initView(context)
        // The window is placed 30 px from the left and at a tenth of the screen height from the
        // top, so a 2000 px screen gives a y of 200.
        FloatWindow
            .with(context)
            .setView(rootView)
            .setX(30)
            .setY(Screen.height, 0.1f)
            .setDesktopShow(true)
            .setViewStateListener(object : ViewStateListener {
                override fun onPositionUpdate(x: Int, y: Int) {
                }

                override fun onShow() {
                    // The visibility is persisted so it can be read after the process restarts.
                    SPUtils.getInstance().put("isShow", true)
                    isOpen = true
                }

                override fun onHide() {
                    SPUtils.getInstance().put("isShow", false)
                    isOpen = false
                }

                override fun onDismiss() {
                }

                override fun onMoveAnimStart() {
                }

                override fun onMoveAnimEnd() {
                }

                override fun onBackToDesktop() {
                }
            })
            .build()
        isCreate = true
    }

    private var isCreate = false

    /**
     * 跳转 app 首页
     */
    private fun clickHomePage() {
        val intent = Intent(Utils.getApp(), MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        val pendingIntent = PendingIntent.getActivity(Utils.getApp(), 0, intent, 0)
        try {
            pendingIntent.send()
        } catch (e: PendingIntent.CanceledException) {
            e.printStackTrace()
        }
    }

    /**
     * 悬浮窗权限检测
     */
    fun canDrawOverlays(context: Context): Boolean {
        // Before API 23, overlay permission is granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true

        // From API 27 the Settings result is used as is, while on API 23 to 26 a false result is
        // checked again below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            return Settings.canDrawOverlays(context)

        if (Settings.canDrawOverlays(context))
            return true

        // 尝试添加一个空视图来判断是否有悬浮窗权限
        try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val temp = View(context)
            // TYPE_APPLICATION_OVERLAY is required from API 26, and older versions use
            // TYPE_SYSTEM_ALERT.
            val type =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            val layoutParams = WindowManager.LayoutParams(
                0, 0, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSPARENT
            )
            temp.layoutParams = layoutParams
            // If the window manager accepts a zero-size overlay, the permission is in effect, and
            // the view is removed at once; a rejection throws and the method returns false.
            windowManager.addView(temp, layoutParams)
            windowManager.removeView(temp)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }
}
