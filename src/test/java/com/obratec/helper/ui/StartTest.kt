/*
 * Covers SplashActivity's consent dialog, shown as a PrivacyDialogFragment under a fixed tag.
 * Agreeing starts MainActivity and finishes the splash; a second splash then starts MainActivity
 * without the dialog. The other test clicks each clickable span in the dialog text and maps the
 * span's text to the H5WebActivity intent it started. It then checks the URL extras and loads one
 * page. Last it taps disagree, which finishes the splash and starts nothing.
 */
package com.obratec.helper.ui

import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.ui.web.H5WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher asks for consent; agreeing opens the main screen and is remembered. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun setUp() = TestEnv.setUp()

    private fun privacyDialog(splash: SplashActivity) =
        (splash.supportFragmentManager.findFragmentByTag("PrivacyDialogFragment") as PrivacyDialogFragment).dialog!!

    @Test fun agreeOpensMainAndIsRemembered() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestEnv.idle()
        privacyDialog(splash).findViewById<Button>(R.id.button_agree).performClick()
        TestEnv.idle()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // No idle and no click here: the stored consent alone makes setup start MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test fun linksOpenTheirPagesAndDisagreeCloses() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestEnv.idle()
        val dialog = privacyDialog(splash)
        val content = dialog.findViewById<TextView>(R.id.text_content)
        val text = content.text as Spanned
        // associate keys each intent by the text its span covers. Two spans over equal text would
        // keep only the last intent.
        val opened = text.getSpans(0, text.length, ClickableSpan::class.java).associate { span ->
            span.onClick(content)
            val intent = shadowOf(splash).nextStartedActivity
            assertEquals(H5WebActivity::class.java.name, intent.component!!.className)
            text.substring(text.getSpanStart(span), text.getSpanEnd(span)) to intent
        }
        // The two protocol pages are paths under TestEnv.api's base URL; the third link's visible
        // text is the URL itself.
        val base = TestEnv.api.baseUrl
        val privacyUrl = "https://privacy.qq.com/document/preview/fc748b3d96224fdb825ea79e132c1a56"
        assertEquals(mapOf("《隐私协议》" to "$base/portal/keyboard/app_privacy_protocol",
            "《用户协议》" to "$base/portal/keyboard/app_user_protocol", privacyUrl to privacyUrl),
            opened.mapValues { it.value.getStringExtra(H5WebActivity.EXTRA_URL) })

        // The page screen loads the URL it was started with.
        val web = Robolectric.buildActivity(H5WebActivity::class.java, opened["《用户协议》"]).setup().get()
        assertEquals("$base/portal/keyboard/app_user_protocol",
            shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        // The span loop drained the started intents, so null afterwards shows that disagree starts
        // nothing.
        dialog.findViewById<Button>(R.id.button_disagree).performClick()
        TestEnv.idle()
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
