package com.obratec.helper.log

import android.util.Log

/**
 * App log output, one info line per call.
 */
object HelperLog {
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
