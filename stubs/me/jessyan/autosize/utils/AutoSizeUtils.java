// Stand-in for AndroidAutoSize's me.jessyan.autosize.utils.AutoSizeUtils (library not served by
// the registry).
package me.jessyan.autosize.utils;

import android.content.Context;
import android.util.TypedValue;

public final class AutoSizeUtils {

    private AutoSizeUtils() {
    }

    /** Millimetres to pixels through the (adapted) display metrics; xdpi carries the mm scale. */
    public static int mm2px(Context context, float value) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, value,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }
}
