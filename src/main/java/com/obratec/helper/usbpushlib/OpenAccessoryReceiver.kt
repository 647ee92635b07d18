package com.obratec.helper.usbpushlib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager

/**
 * Gets the answer to the accessory permission request (the broadcast of the PendingIntent handed
 * to UsbManager.requestPermission): granted opens the accessory, anything else is an error.
 */
class OpenAccessoryReceiver(private val listener: OpenAccessoryListener) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val accessory = intent.getParcelableExtra<UsbAccessory>(UsbManager.EXTRA_ACCESSORY)
        if (accessory != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            listener.openAccessoryModel(accessory)
        } else {
            listener.openAccessoryError()
        }
    }

    interface OpenAccessoryListener {
        fun openAccessoryModel(usbAccessory: UsbAccessory)
        fun openAccessoryError()
    }
}
