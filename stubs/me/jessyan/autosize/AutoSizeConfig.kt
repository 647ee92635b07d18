// Stand-in for AndroidAutoSize's me.jessyan.autosize.AutoSizeConfig (library not served by the
// registry): the global adaptation settings with the fluent setters App calls. On first use it
// hooks into the application (the library does so from its own manifest provider): each created
// activity is adapted, with the listener called around it.
package me.jessyan.autosize

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.blankj.utilcode.util.Utils
import me.jessyan.autosize.unit.UnitsManager
import me.jessyan.autosize.utils.ScreenUtils

class AutoSizeConfig private constructor() {
    /**
     * Stored but never read: init always takes the raw display size, system bars included. The
     * library instead subtracts the status bar from the height unless this is set.
     */
    var isUseDeviceSize = false
        private set
    var isBaseOnWidth = true
        private set
    var screenWidth = 0
        private set
    var screenHeight = 0
        private set
    var onAdaptListener: onAdaptListener? = null
        private set
    val unitsManager = UnitsManager()

    private fun init(application: Application): AutoSizeConfig {
        val size = ScreenUtils.getRawScreenSize(application)
        screenWidth = size[0]
        screenHeight = size[1]
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                onAdaptListener?.onAdaptBefore(activity, activity)
                AutoSizeCompat.autoConvertDensityOfGlobal(activity.resources)
                onAdaptListener?.onAdaptAfter(activity, activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        return this
    }

    fun setUseDeviceSize(useDeviceSize: Boolean): AutoSizeConfig = apply { isUseDeviceSize = useDeviceSize }

    fun setBaseOnWidth(baseOnWidth: Boolean): AutoSizeConfig = apply { isBaseOnWidth = baseOnWidth }

    fun setScreenWidth(screenWidth: Int): AutoSizeConfig = apply { this.screenWidth = screenWidth }

    fun setScreenHeight(screenHeight: Int): AutoSizeConfig = apply { this.screenHeight = screenHeight }

    fun setOnAdaptListener(listener: onAdaptListener): AutoSizeConfig = apply { onAdaptListener = listener }

    companion object {
        private val INSTANCE by lazy { AutoSizeConfig().init(Utils.getApp()) }

        @JvmStatic
        fun getInstance(): AutoSizeConfig = INSTANCE
    }
}
