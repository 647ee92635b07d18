/*
 * Provides a shared activity shell. onCreate sets activity_base as the content view, inflates the
 * subclass layout from getLayout into its fl_base_content frame, and only then calls initData. The
 * header helpers look up views in that shell, so they work only after onCreate has set the content
 * view. One rx lifecycle provider backs bindUntilDestroy, and onDestroy hands the activity to
 * ActivityManager.popActivity.
 */
package com.obratec.helper.base

import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.blankj.utilcode.util.BarUtils
import com.obratec.helper.R
import com.elderix.libbase.lifecycle.AndroidLifecycle
import com.elderix.libbase.manage.ActivityManager
import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.LifecycleTransformer
import me.jessyan.autosize.AutoSizeCompat
import me.yokeyword.fragmentation.SupportActivity

abstract class BaseActivity : SupportActivity() {

    /**
     * Created in onCreate, or lazily by bindUntilDestroy if that runs first, then reused for every
     * transformer handed out.
     */
    private var provider: LifecycleProvider<Lifecycle.Event>? = null

    protected abstract fun getLayout(): Int

    protected abstract fun initData(state: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        removeNavigationBarDivider(this)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        // The provider is made before initData runs, so subclass setup can already call
        // bindUntilDestroy.
        provider = AndroidLifecycle.createLifecycleProvider(this)
        setContentView(R.layout.activity_base)
        LayoutInflater.from(this).inflate(getLayout(), findViewById<FrameLayout>(R.id.fl_base_content))
        // Runs last, after the subclass layout sits inside the header shell, so initData can find
        // its own views and use the header setters.
        initData(savedInstanceState)
    }

    /**
     * Clears the navigation bar divider color through reflection on the window attributes.
     */
    fun removeNavigationBarDivider(activity: Activity) {
        // Uses reflection on the window's layout params. Where the field does not exist,
        // getDeclaredField throws, the exception is printed and the window is left unchanged.
        try {
            val window = activity.window
            val wm = window.windowManager
            val field = window.attributes.javaClass.getDeclaredField("navigationBarDividerColor")
            field.isAccessible = true
            field[window.attributes] = Color.TRANSPARENT
            // Reapplying the decor view's layout makes the window manager pick up the changed
            // attribute.
            wm.updateViewLayout(window.decorView, window.decorView.layoutParams)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns a transformer that ends a bound stream at ON_DESTROY. It creates the provider on
     * demand, so a call before onCreate still works.
     */
    fun <T> bindUntilDestroy(): LifecycleTransformer<T> {
        if (provider == null) {
            provider = AndroidLifecycle.createLifecycleProvider(this)
        }
        return provider!!.bindUntilEvent(Lifecycle.Event.ON_DESTROY)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.getInstance().popActivity(this@BaseActivity)
    }

    override fun getResources(): Resources {
        // Runs on every resources lookup, so AutoSizeCompat's global density adjustment is
        // reapplied before the resources are returned.
        AutoSizeCompat.autoConvertDensityOfGlobal(super.getResources());
        return super.getResources()
    }


    fun setIsShowHeader(isShow: Boolean) {
        findViewById<ConstraintLayout>(R.id.cl_header)
            .visibility = if (isShow) View.VISIBLE else View.GONE
    }

    fun setHeaderColor(@ColorInt color: Int) {
        findViewById<ConstraintLayout>(R.id.cl_header)
            .setBackgroundColor(color)
    }

    fun setRightResId(@DrawableRes resource: Int) {
    }


    fun showBack(isShow: Boolean) {
        if (isShow) {
            findViewById<ImageView>(R.id.iv_back).visibility = View.VISIBLE
            // The back arrow calls onBackPressed, the same path as the system back key.
            findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }
        } else {
            findViewById<ImageView>(R.id.iv_back).visibility = View.GONE

        }
    }

    open fun setCenterTitle(title: String) {
        findViewById<AppCompatTextView>(R.id.tv_title).text = title

    }

    fun setToolbarRightText(text: String?) {
        findViewById<TextView>(R.id.tv_toolbar_right).apply {
            visibility = View.VISIBLE
            this.text = text
        }


    }

    fun setTitleRes(@StringRes resId: Int) {
        findViewById<AppCompatTextView>(R.id.tv_title)
            .text = resources?.getString(resId)
    }

    fun setTitleTxtColor(colorId: Int) {
        // Takes a color resource id and resolves it, unlike setHeaderColor, which takes a ready
        // color value.
        findViewById<AppCompatTextView>(R.id.tv_title)
            .setTextColor(resources.getColor(colorId))
    }


    fun setTitleRes(resStr: String) {
        findViewById<AppCompatTextView>(R.id.tv_title)
            .text = resStr
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar home button goes through onBackPressedSupport instead of the default
                // handling, and returning true stops further dispatch.
                this.onBackPressedSupport()
                return true
            }
            else -> {}
        }

        return super.onOptionsItemSelected(item)
    }
}
