// Stand-in for FloatWindow's com.yhao.floatwindow.FloatWindow (library not served by the
// registry): one floating view added to the WindowManager as an overlay and shown or hidden there.
package com.yhao.floatwindow

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager

object FloatWindow {
    private var window: IFloatWindow? = null

    @JvmStatic
    fun with(context: Context): B = B(context.applicationContext)

    /** The window built last, or null before build(). */
    @JvmStatic
    fun get(): IFloatWindow? = window

    class B internal constructor(private val context: Context) {
        private var view: View? = null
        private var x = 0
        private var y = 0
        private var desktopShow = false
        private var listener: ViewStateListener? = null

        fun setView(view: View): B = apply { this.view = view }

        fun setX(x: Int): B = apply { this.x = x }

        /** y as a share of the screen's width or height (Screen.width / Screen.height). */
        fun setY(screenType: Int, ratio: Float): B = apply {
            val metrics = context.resources.displayMetrics
            y = ((if (screenType == Screen.width) metrics.widthPixels else metrics.heightPixels) * ratio).toInt()
        }

        /** Kept on screen while the app is in the background too (this window never hides by itself). */
        fun setDesktopShow(show: Boolean): B = apply { desktopShow = show }

        fun setViewStateListener(listener: ViewStateListener): B = apply { this.listener = listener }

        fun build() {
            window = IFloatWindow(context, view!!, x, y, listener)
        }
    }

    class IFloatWindow internal constructor(
        context: Context,
        private val view: View,
        x: Int,
        y: Int,
        private val listener: ViewStateListener?
    ) {
        private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        private val params = WindowManager.LayoutParams().apply {
            @Suppress("DEPRECATION")
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            format = PixelFormat.RGBA_8888
            gravity = Gravity.START or Gravity.TOP
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            this.x = x
            this.y = y
        }
        private var added = false

        fun show() {
            if (!added) {
                windowManager.addView(view, params)
                added = true
            }
            view.visibility = View.VISIBLE
            listener?.onShow()
        }

        fun hide() {
            view.visibility = View.INVISIBLE
            listener?.onHide()
        }
    }
}
