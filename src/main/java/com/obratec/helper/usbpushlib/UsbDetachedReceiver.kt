/*
 * Forwards a USB accessory detach broadcast to its listener.
 */
package com.obratec.helper.usbpushlib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager

/**
 * Registered for ACTION_USB_ACCESSORY_DETACHED; tells its listener that the accessory is gone.
 */
class UsbDetachedReceiver(private val listener: UsbDetachedListener) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered to this receiver is ignored, so the listener hears only about
        // detaches.
        if (UsbManager.ACTION_USB_ACCESSORY_DETACHED == intent.action) {
            listener.usbDetached()
        }
    }

    interface UsbDetachedListener {
        fun usbDetached()
    }
}
