// Stand-in for AppUpdate's com.azhon.appupdate.config.UpdateConfiguration (library not served by
// the registry): the options UpdateHelper sets, read by DownloadManager.
package com.azhon.appupdate.config

/**
 * Only five flags are kept here; the library's configuration also accepts download listeners and a
 * custom HTTP manager.
 */
class UpdateConfiguration {
    var isEnableLog = false
        private set
    var isJumpInstallPage = true
        private set
    var isShowNotification = true
        private set
    var isShowBgdToast = true
        private set
    var isForcedUpgrade = false
        private set

    fun setEnableLog(enableLog: Boolean): UpdateConfiguration = apply { isEnableLog = enableLog }

    fun setJumpInstallPage(jumpInstallPage: Boolean): UpdateConfiguration = apply { isJumpInstallPage = jumpInstallPage }

    fun setShowNotification(showNotification: Boolean): UpdateConfiguration = apply { isShowNotification = showNotification }

    fun setShowBgdToast(showBgdToast: Boolean): UpdateConfiguration = apply { isShowBgdToast = showBgdToast }

    fun setForcedUpgrade(forcedUpgrade: Boolean): UpdateConfiguration = apply { isForcedUpgrade = forcedUpgrade }
}
