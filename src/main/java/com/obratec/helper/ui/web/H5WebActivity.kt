package com.obratec.helper.ui.web

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.Utils
import com.obratec.helper.R
import com.obratec.helper.base.BaseActivity

/**
 * Web page screen (protocols, privacy policy): loads the URL it is started with in a WebView; the
 * header shows the page title and a back button.
 */
class H5WebActivity : BaseActivity() {

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TYPE = "type"

        /** Opens the page from the top activity, or from the application as a new task. */
        fun start(url: String, type: Int) {
            val context = ActivityUtils.getTopActivity() ?: Utils.getApp()
            val intent = Intent(context, H5WebActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TYPE, type)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun getLayout(): Int = R.layout.activity_h5_web

    override fun initData(state: Bundle?) {
        showBack(true)
        val webView = findViewById<WebView>(R.id.web_view)
        // Links open inside this screen rather than in a browser.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                setCenterTitle(title ?: "")
            }
        }
        webView.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "")
    }
}
