/*
 * Checks the Mine tab both logged in and logged out, the Settings screen's version, cache size and
 * links, and the About screen. Each screen is opened through MineNav, and the screens they start
 * are built from their intents. The tap helper idles after each click. resOf reads which drawable
 * resource a view's background was inflated from, using Robolectric's shadow.
 */
package com.obratec.helper.ui.settings

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.common.HttpReqUrl
import com.obratec.helper.ui.AboutUsActivity
import com.obratec.helper.ui.ParameterSettingActivity
import com.obratec.helper.ui.login.LoginActivity
import com.obratec.helper.ui.web.H5WebActivity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** Mine tab, settings, about. */
@RunWith(RobolectricTestRunner::class)
class MineSettingsTest {
    @Before fun setUp() = TestEnv.setUp()

    private fun View.tap(id: Int) { findViewById<View>(id).performClick(); TestEnv.idle() }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun resOf(v: View) = shadowOf(v.background).createdFromResId

    @Test fun mineShowsUserAndOpensProtocols() {
        TestEnv.loginAs()
        val mine = MineNav.openMine().requireView()
        assertEquals("13800138000", mine.text(R.id.tv_name))
        // When logged in, the status dot uses this drawable; when logged out, it uses
        // circle_b5bdc1.
        assertEquals(R.drawable.circle_15ff9d, resOf(mine.findViewById(R.id.v_login_status)))
        // The server's expiry millis, formatted as yyyy-MM-dd in the default locale and time zone.
        assertEquals("到期时间：" + SimpleDateFormat("yyyy-MM-dd").format(Date(1893456000000L)), mine.text(R.id.tv_expirationTime))
        mine.tap(R.id.ll_user_agreement)
        val web = MineNav.next(H5WebActivity::class.java).get()
        // The agreement page loads from the server's base URL plus this path.
        assertEquals(TestEnv.api.baseUrl + "/portal/keyboard/app_user_protocol",
            shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        mine.tap(R.id.ll_privacy_policy)
        // The privacy page gets the fixed HttpReqUrl constant as its url extra.
        assertEquals(HttpReqUrl.PRIVACY_PROTOCOL, MineNav.next(H5WebActivity::class.java).get().intent.getStringExtra("url"))
        // Version 6 on the server is not newer, so the check ends in the up-to-date toast. finally
        // restores 7, so the shared server data stays the same for other tests.
        TestEnv.api.version.addProperty("version", 6)
        try {
            mine.tap(R.id.ll_now_version)
            TestEnv.waitFor { TestEnv.lastToast() == "当前已是最新版本" }
        } finally {
            TestEnv.api.version.addProperty("version", 7)
        }
    }

    @Test fun mineLoggedOutShowsPlaceholderAndLeadsToLogin() {
        val mine = MineNav.openMine().requireView()
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.tv_notLogin).visibility)
        // When logged out, the name and expiry are hidden and the placeholder shows instead.
        assertEquals(View.GONE, mine.findViewById<View>(R.id.tv_name).visibility)
        assertEquals(View.GONE, mine.findViewById<View>(R.id.tv_expirationTime).visibility)
        assertEquals(R.drawable.circle_b5bdc1, resOf(mine.findViewById(R.id.v_login_status)))
        assertEquals(R.mipmap.icon_fault_avatar, shadowOf(mine.findViewById<ImageView>(R.id.iv_avatar).drawable).createdFromResId)
        mine.tap(R.id.secret_set)
        // next fails unless LoginActivity was started, so these calls are the assertion for both
        // taps.
        MineNav.next(LoginActivity::class.java)
        mine.tap(R.id.iv_avatar)
        MineNav.next(LoginActivity::class.java)
    }

    @Test fun settingsShowsVersionClearsCacheAndOpensScreens() {
        val mine = MineNav.openMine()
        // Writes 300 × 1024 = 307200 bytes into the cache dir, which the screen shows below as
        // 300kb.
        val junk = File(mine.requireContext().cacheDir, "junk").apply { writeBytes(ByteArray(300 * 1024)) }
        val settings = MineNav.openSettings(mine).requireView()
        assertEquals("v1.0", settings.text(R.id.tv_version))
        assertEquals("300kb", settings.text(R.id.tv_cache))
        // Both account rows stay hidden while no user is logged in.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.ll_deleteAccount).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.tv_loginOut).visibility)
        settings.tap(R.id.ll_clear_cache)
        assertFalse(junk.exists())
        // The file is deleted, and the size reads 0kb.
        assertEquals("0kb", settings.text(R.id.tv_cache))
        settings.tap(R.id.ll_clear_cache)
        // A clear with nothing left still ends in this toast.
        assertEquals("已清理完缓存", TestEnv.lastToast())
        settings.tap(R.id.ll_param_modify)
        // next checks that the parameter screen was started.
        MineNav.next(ParameterSettingActivity::class.java)
        settings.tap(R.id.user_protocol)
        assertEquals(HttpReqUrl.USER_PROTOCOL, MineNav.next(H5WebActivity::class.java).get().intent.getStringExtra("url"))
        settings.tap(R.id.privacy_protocol)
        assertEquals(HttpReqUrl.PRIVACY_PROTOCOL, MineNav.next(H5WebActivity::class.java).get().intent.getStringExtra("url"))
    }

    @Test fun aboutShowsVersion() {
        MineNav.openSettings(MineNav.openMine()).requireView().tap(R.id.ll_about_us)
        val about = MineNav.next(AboutUsActivity::class.java).get()
        assertEquals("v1.0", about.findViewById<TextView>(R.id.tv_version).text.toString())
        val title = about.findViewById<AppCompatTextView>(R.id.tv_title)
        assertEquals("关于我们", title.text.toString())
        assertEquals(Color.WHITE, title.currentTextColor)
        // The header uses app_color, while the title text is white.
        assertEquals(about.getColor(R.color.app_color), (about.findViewById<View>(R.id.cl_header).background as ColorDrawable).color)
        // isShown needs the back button and each of its ancestors to be visible.
        assertTrue(about.findViewById<View>(R.id.iv_back).isShown)
    }
}
