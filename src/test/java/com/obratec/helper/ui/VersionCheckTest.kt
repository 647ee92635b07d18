/*
 * Sets the version number that TestEnv.api reports and checks how MainActivity responds once its
 * start-up request settles. Version 7 against the app's 6 shows an upgrade dialog titled with
 * 1.0.7 and carrying the server's remark. Version 6 shows nothing at start, and the manual check
 * in Settings toasts that the app is current. The second test puts the version back to 7 in
 * finally, even when an assertion fails.
 */
package com.obratec.helper.ui

import android.view.View
import com.obratec.helper.NetIdle
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.ui.settings.MineFragment
import com.obratec.helper.ui.settings.SettingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The version the server offers against the app's (6): an upgrade dialog when newer, else nothing or the newest toast. */
@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {
    @Before fun setUp() {
        TestEnv.setUp()
        NetIdle.install()
    }

    @Test fun startOffersNewerVersion() {
        TestEnv.api.version.addProperty("version", 7)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        NetIdle.settle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Version 7 appears as 1.0.7 in the title.
        assertEquals("发现新版本 1.0.7", shadowOf(dialog).title)
        assertEquals(TestEnv.api.version.get("remark").asString, shadowOf(dialog).message)
    }

    @Test fun sameVersionShowsNothingAtStartAndNewestInSettings() {
        TestEnv.api.version.addProperty("version", 6)
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            NetIdle.settle()
            main.findViewById<View>(R.id.llc_4).performClick()
            TestEnv.idle()
            val mine = main.supportFragmentManager.fragments.single { it is MineFragment }
            // Settings opens as a child fragment of the Mine tab, so it is found through
            // childFragmentManager.
            mine.requireView().findViewById<View>(R.id.system_set).performClick()
            TestEnv.idle()
            val settings = mine.childFragmentManager.fragments.single { it is SettingFragment }
            settings.requireView().findViewById<View>(R.id.ll_now_version).performClick()
            // The manual check waits on a request, so it uses settle rather than idle.
            NetIdle.settle()
            assertEquals("当前已是最新版本", TestEnv.lastToast())
            // No dialog was ever shown, neither at start nor from the manual check.
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        } finally {
            TestEnv.api.version.addProperty("version", 7)
        }
    }
}
