/*
 * Manages one USB accessory connection through Android's UsbManager, shared as a single instance.
 * init registers receivers for accessory detach and for USB_ACTION, the action that the permission
 * PendingIntent in startConnect broadcasts. Opening an accessory wraps its file descriptor in
 * input and output streams, which the background thread in startRead and the send method then
 * share. The isStop flag links them: detach, a read IOException and release set it, and a
 * successful open clears it. init must run before startConnect, and release unregisters both
 * receivers and closes the streams.
 */
package com.obratec.helper.usbpushlib

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.ParcelFileDescriptor
import android.widget.Toast
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Private constructor, so the only instance is reached through instance; it also serves as the
 * listener for both receivers it creates.
 */
class UsbAccessoryHelper
private constructor() : UsbDetachedReceiver.UsbDetachedListener,
    OpenAccessoryReceiver.OpenAccessoryListener {
    private lateinit var mUsbManager : UsbManager
    // The same string is both the permission PendingIntent's action and the receiver's filter, so
    // the two must stay equal for the permission result to arrive.
    private val USB_ACTION = "com.cdx.yibo.accessory"
    private lateinit var mUsbDetachedReceiver : UsbDetachedReceiver
    private lateinit var mOpenAccessoryReceiver : OpenAccessoryReceiver
    private var connectListener : ((Boolean) -> Unit)? = null
    private var mContext: Context? = null
    private var mParcelFileDescriptor: ParcelFileDescriptor? = null
    private var mFileInputStream: FileInputStream? = null
    private var mFileOutputStream: FileOutputStream? = null

    private var isStop: Boolean = false

    companion object {
        private var helper: UsbAccessoryHelper? = null

        /**
         * Creates the helper on first access and returns the same object afterwards.
         */
        val instance: UsbAccessoryHelper
            get() {
                if (helper == null) {
                    helper = UsbAccessoryHelper()
                }
                return helper!!
            }
    }


    // Fills the lateinit fields, so it must be called before startConnect, send or startRead.
    fun init(context: Context) {
        mUsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        mContext = context
        mUsbDetachedReceiver = UsbDetachedReceiver(this)
        context.registerReceiver(mUsbDetachedReceiver,IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED))
        mOpenAccessoryReceiver = OpenAccessoryReceiver(this)
        context.registerReceiver(mOpenAccessoryReceiver,IntentFilter(USB_ACTION))
    }



    // Receives true after a successful open, and false on detach or on a read IOException.
    fun setConnectListener(connectListener : ((Boolean) -> Unit)){
        this.connectListener = connectListener
    }



    /**
     * usb读取usb模式设备
     */
    override fun openAccessoryModel(usbAccessory: UsbAccessory) {
        Toast.makeText(mContext, "读取usb", Toast.LENGTH_SHORT).show()
        openAccessory(usbAccessory)
    }

    override fun openAccessoryError() {
        Toast.makeText(mContext, "读取usb", Toast.LENGTH_SHORT).show()

    }

    override fun usbDetached() {
        Toast.makeText(mContext, "usb 已经拔出",Toast.LENGTH_SHORT).show()
        isStop = true
        connectListener?.invoke(false)
        closeAccessory()
    }


    // Only the first accessory in the list is used, and a null list does nothing. Without
    // permission, this only asks for it, and opening then depends on the broadcast.
    fun startConnect(){
        val accessoryList = mUsbManager.accessoryList
        val usbAccessory = accessoryList?.get(0)
        if(usbAccessory != null){
            if(mUsbManager.hasPermission(usbAccessory)){
                openAccessory(usbAccessory)
            }else{
                Toast.makeText(mContext, "没有权限", Toast.LENGTH_SHORT).show()
                val permissionIntent = PendingIntent
                    .getBroadcast(mContext, 0, Intent(USB_ACTION), 0)
                mUsbManager.requestPermission(usbAccessory, permissionIntent)
            }
        }
    }


    // When UsbManager returns null, the streams, isStop and the listener are all left untouched.
    private fun openAccessory(usbAccessory: UsbAccessory?){
        mParcelFileDescriptor = mUsbManager.openAccessory(usbAccessory)
        if (null != mParcelFileDescriptor) {
            val fileDescriptor = mParcelFileDescriptor!!.fileDescriptor
            //打开文件输入输出流
            mFileInputStream = FileInputStream(fileDescriptor)
            mFileOutputStream = FileOutputStream(fileDescriptor)
            // A new connection may be read again after a detach or release stopped the last one.
            isStop = false
            connectListener?.invoke(true)
        }
    }


    // Starts a new thread on every call and needs a prior successful open, because the input
    // stream is dereferenced with !!.
    fun startRead(receiverCallback : ((ByteArray) -> Unit)){
        thread {
            // The 16 KiB buffer is reused on every read, so each chunk is copied out. For example,
            // a 1000-byte read gives the callback its own 1000-byte array.
            val inputBytes = ByteArray(16 * 1024)
            // Starting at 0 lets the loop run its first read; a result of -1 then ends it through
            // the loop condition.
            var lenght = 0
            // stop once the stream reports end of data
            while (!isStop && lenght >= 0) {
                try {
                    lenght = mFileInputStream!!.read(inputBytes)
                } catch (e: IOException) {
                    e.printStackTrace()
                    connectListener?.invoke(false)
                    isStop = true
                    return@thread
                }

                // A zero-byte read skips the callback and loops again.
                if (lenght > 0) {
                    val bytes = ByteArray(lenght)
                    System.arraycopy(inputBytes,0,bytes,0,lenght)
                    receiverCallback.invoke(bytes)
                }
            }
        }

    }


    /**
     * 关闭USB
     */
    fun closeAccessory() {
        if (mFileInputStream != null) {
            try {
                mFileInputStream!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        if (mParcelFileDescriptor != null) {
            try {
                mParcelFileDescriptor!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        mFileOutputStream = null
        mFileInputStream = null
        mParcelFileDescriptor = null
    }


    // Sets isStop before closing so the read loop exits. A later reuse needs init again to
    // re-register the receivers.
    fun release(){
        isStop = true
        mContext?.unregisterReceiver(mOpenAccessoryReceiver)
        mContext?.unregisterReceiver(mUsbDetachedReceiver)
        closeAccessory()
    }



    // Writes on the caller's thread. Exceptions are only printed, so the caller isn't told of a
    // failed write.
    fun send(byteArray: ByteArray){
        try {
            mFileOutputStream?.write(byteArray)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
