/*
 * Starts an in-app APK update from server-supplied VersionData through the appupdate library's
 * DownloadManager. An enforce of 1 makes the upgrade forced, an enforce of 0 enables the
 * background toast, and any other value enables neither. The manager is built on the top activity
 * if there is one, or otherwise on the application, and download() begins the fetch of
 * versionData.url.
 */
package com.obratec.helper.helper

import com.azhon.appupdate.config.UpdateConfiguration
import com.azhon.appupdate.manager.DownloadManager
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.Utils
import com.obratec.helper.R
import com.obratec.helper.model.VersionData

object UpdateHelper {
    fun showUpgradeAppDialog(versionData: VersionData, showNewerToast: Boolean = true) {
        val config = UpdateConfiguration()
            .setEnableLog(false)
            .setJumpInstallPage(true)
            .setShowNotification(true)
            .setShowBgdToast(versionData.enforce == 0)
            .setForcedUpgrade(versionData.enforce == 1)
        val app = ActivityUtils.getTopActivity() ?: Utils.getApp()
        DownloadManager.getInstance(app)
            .setApkName("ybhelper.apk")
            .setApkUrl(versionData.url)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setShowNewerToast(showNewerToast)
            .setConfiguration(config)
            .setApkVersionCode(versionData.version)
            .setApkVersionName(versionData.version_name)
            .setApkDescription(versionData.remark)
            .download()
    }
}
