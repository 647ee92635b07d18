// Stand-in for AndroidAutoSize's me.jessyan.autosize.onAdaptListener (library not served by the
// registry): called around each activity's adaptation.
package me.jessyan.autosize

import android.app.Activity

interface onAdaptListener {
    fun onAdaptBefore(target: Any, activity: Activity)

    fun onAdaptAfter(target: Any, activity: Activity)
}
