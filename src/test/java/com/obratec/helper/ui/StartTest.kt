package com.obratec.helper.ui

import android.widget.Button
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.ui.web.H5WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1: the launcher asks for consent; agreeing opens the main screen and is remembered. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun setUp() = TestEnv.setUp()

    @Test fun agreeOpensMainAndIsRemembered() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestEnv.idle()
        val dialog = splash.supportFragmentManager.findFragmentByTag("PrivacyDialogFragment") as PrivacyDialogFragment
        dialog.requireView().findViewById<Button>(R.id.button_agree).performClick()
        TestEnv.idle()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
