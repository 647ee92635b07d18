// Stand-in for AppUpdate's com.azhon.appupdate.manager.DownloadManager (library not served by the
// registry): download() shows the upgrade dialog when the offered version code is above the
// installed one (else the "newest" toast when asked for); confirming downloads the APK with OkHttp
// into the cache folder and, if configured, opens the installer (UtilCode's file provider).
package com.azhon.appupdate.manager

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.azhon.appupdate.config.UpdateConfiguration
import com.blankj.utilcode.util.AppUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * The download runs on a plain thread and reports no progress. isShowNotification and smallIcon
 * are stored but never read, whereas the library runs the download in a service and shows a
 * progress notification with that small icon.
 */
class DownloadManager private constructor(private var context: Context) {
    private var apkName = ""
    private var apkUrl = ""
    private var smallIcon = -1
    private var showNewerToast = false
    private var configuration = UpdateConfiguration()
    private var apkVersionCode = Int.MIN_VALUE
    private var apkVersionName = ""
    private var apkDescription = ""
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setApkName(apkName: String): DownloadManager = apply { this.apkName = apkName }

    fun setApkUrl(apkUrl: String): DownloadManager = apply { this.apkUrl = apkUrl }

    fun setSmallIcon(smallIcon: Int): DownloadManager = apply { this.smallIcon = smallIcon }

    fun setShowNewerToast(showNewerToast: Boolean): DownloadManager = apply { this.showNewerToast = showNewerToast }

    fun setConfiguration(configuration: UpdateConfiguration): DownloadManager = apply { this.configuration = configuration }

    fun setApkVersionCode(apkVersionCode: Int): DownloadManager = apply { this.apkVersionCode = apkVersionCode }

    fun setApkVersionName(apkVersionName: String): DownloadManager = apply { this.apkVersionName = apkVersionName }

    fun setApkDescription(apkDescription: String): DownloadManager = apply { this.apkDescription = apkDescription }

    fun download() {
        if (apkVersionCode <= installedVersionCode()) {
            if (showNewerToast) Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle("发现新版本 $apkVersionName")
            .setMessage(apkDescription)
            .setCancelable(!configuration.isForcedUpgrade)
            .setPositiveButton("立即升级") { _, _ -> startDownload() }
        if (!configuration.isForcedUpgrade) dialog.setNegativeButton("以后再说", null)
        dialog.show()
    }

    private fun installedVersionCode(): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    /** Fetches apkUrl on a worker thread into the cache folder as apkName. */
    private fun startDownload() {
        if (configuration.isShowBgdToast) Toast.makeText(context, "正在后台下载新版本…", Toast.LENGTH_SHORT).show()
        val file = File(context.externalCacheDir ?: context.cacheDir, apkName)
        Thread {
            try {
                OkHttpClient().newCall(Request.Builder().url(apkUrl).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
                    file.outputStream().use { out -> response.body()!!.byteStream().copyTo(out) }
                }
                if (configuration.isEnableLog) Log.d(TAG, "downloaded ${file.absolutePath}")
                mainHandler.post {
                    if (configuration.isJumpInstallPage) AppUtils.installApp(file)
                }
            } catch (e: IOException) {
                if (configuration.isEnableLog) Log.e(TAG, "download failed", e)
                mainHandler.post { Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    companion object {
        private const val TAG = "AppUpdate"
        private var instance: DownloadManager? = null

        /** One manager; each call points it at the given context. */
        @JvmStatic
        fun getInstance(context: Context): DownloadManager =
            (instance ?: DownloadManager(context).also { instance = it }).apply { this.context = context }
    }
}
