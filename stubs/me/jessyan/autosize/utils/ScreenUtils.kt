// Stand-in for AndroidAutoSize's me.jessyan.autosize.utils.ScreenUtils (library not served by the
// registry).
package me.jessyan.autosize.utils

import android.content.Context
import android.graphics.Point
import android.view.WindowManager

object ScreenUtils {

    /** Full display size in pixels, system bars included: [width, height]. */
    @JvmStatic
    fun getRawScreenSize(context: Context): IntArray {
        val point = Point()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealSize(point)
        return intArrayOf(point.x, point.y)
    }
}
