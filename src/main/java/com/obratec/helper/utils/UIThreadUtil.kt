package com.obratec.helper.utils

import android.os.Handler
import android.os.Looper

/**
 * Runs work on the main thread from any thread.
 */
object UIThreadUtil {
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun postUI(runnable: Runnable) {
        handler.post(runnable)
    }
}
