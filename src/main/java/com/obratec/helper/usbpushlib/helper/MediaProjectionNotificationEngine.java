/*
 * Lets the app provide the Notification passed to the push service.
 */
package com.obratec.helper.usbpushlib.helper;

import android.app.Notification;

/**
 * @Description: 自定义前台服务需要展示的通知
 */
public interface MediaProjectionNotificationEngine {

    Notification getNotification();

}
