// Stand-in for AndroidAutoSize's me.jessyan.autosize.AutoSizeCompat (library not served by the
// registry): rescales the display metrics from the design height (this app adapts by height).
package me.jessyan.autosize

import android.content.res.Resources
import android.util.DisplayMetrics
import me.jessyan.autosize.unit.Subunits

object AutoSizeCompat {

    /**
     * With a design height set, screenHeight / designHeight becomes the density (when dp is
     * adapted), the scaled density (sp, keeping the font scale) and the size of one design unit of
     * the chosen subunit; by width likewise when the config is based on width.
     */
    @JvmStatic
    fun autoConvertDensityOfGlobal(resources: Resources) {
        val config = AutoSizeConfig.getInstance()
        val units = config.unitsManager
        val metrics = resources.displayMetrics
        if (units.designHeight <= 0f) return
        val screen = if (config.isBaseOnWidth) {
            if (config.screenWidth > 0) config.screenWidth else metrics.widthPixels
        } else {
            if (config.screenHeight > 0) config.screenHeight else metrics.heightPixels
        }
        val density = screen / units.designHeight
        if (units.isSupportDP) {
            metrics.density = density
            metrics.densityDpi = (density * DisplayMetrics.DENSITY_DEFAULT).toInt()
        }
        if (units.isSupportSP) {
            metrics.scaledDensity = density * resources.configuration.fontScale
        }
        when (units.supportSubunits) {
            Subunits.PT -> metrics.xdpi = density * 72f
            Subunits.IN -> metrics.xdpi = density
            Subunits.MM -> metrics.xdpi = density * 25.4f
            Subunits.NONE -> {}
        }
    }
}
