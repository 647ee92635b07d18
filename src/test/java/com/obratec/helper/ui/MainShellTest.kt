/*
 * Drives MainActivity's bottom bar. Each tap on an llc item should show the matching fragment and
 * select the matching icon. The exception is Cast, which only toasts until TestEnv.loginAs() runs.
 * The shown index is looked up among four fragment classes and the selected index among four icon
 * ids, so each assertion compares both as one pair. The test also checks the back-press warning
 * and that a bar filled with three items hides its fourth slot.
 */
package com.obratec.helper.ui

import android.view.KeyEvent
import android.view.View
import com.obratec.helper.NetIdle
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.ui.control.ControlFragment
import com.obratec.helper.ui.director.DirectorFragment
import com.obratec.helper.ui.multi.CastFragment
import com.obratec.helper.ui.settings.MineFragment
import com.obratec.helper.widget.navigation.NavigationBottomLayout
import com.obratec.helper.widget.navigation.NavigationItem
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The four tabs switch the shown fragment and the selected bottom item; Cast needs a login. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    @Before fun setUp() {
        TestEnv.setUp()
        NetIdle.install()
    }

    @Test fun tabsSwitchAndCastNeedsLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        NetIdle.settle()
        val tabs = listOf(DirectorFragment::class, ControlFragment::class, CastFragment::class, MineFragment::class)
        val items = listOf(R.id.ac_iv_1, R.id.ac_iv_2, R.id.ac_iv_3, R.id.ac_iv_4)
        // single throws if a tab class has no fragment or more than one. indexOfFirst gives -1
        // when no tab is visible, which fails the pair assertion.
        fun shown() = tabs.indexOfFirst { t -> main.supportFragmentManager.fragments.single { t.isInstance(it) }.isVisible }
        // Gives -1 when no icon is selected.
        fun selected() = items.indexOfFirst { main.findViewById<View>(it).isSelected }
        // Idles the looper after the click so posted fragment transactions and toasts finish
        // before asserting.
        fun tap(id: Int) { main.findViewById<View>(id).performClick(); TestEnv.idle() }

        assertEquals(0 to 0, shown() to selected())
        tap(R.id.llc_2)
        assertEquals(1 to 1, shown() to selected())
        tap(R.id.llc_3)
        // Not logged in, so Cast is refused with a toast and the Control tab stays shown.
        assertEquals(main.getString(R.string.toast_login_frist), TestEnv.lastToast())
        assertEquals(1 to 1, shown() to selected())
        tap(R.id.llc_4)
        // Mine opens without a login, skipping Cast's index 2.
        assertEquals(3 to 3, shown() to selected())

        TestEnv.loginAs()
        tap(R.id.llc_3)
        // After loginAs, the same tap reaches Cast.
        assertEquals(2 to 2, shown() to selected())

        // The first back only warns (a second one within 2 s ends the process).
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        TestEnv.idle()
        assertEquals(main.getString(R.string.app_back_exit), TestEnv.lastToast())

        // Three items leave the fourth slot hidden.
        val bar = NavigationBottomLayout(main)
        // MutableList(3) builds items labelled 0, 1 and 2. A bar built outside the activity is
        // enough to check slot visibility.
        bar.fillData(MutableList(3) { NavigationItem(R.drawable.selector_bottom_tab_setting, "$it", R.color.selector_navigation_bg) })
        assertEquals(View.GONE, bar.findViewById<View>(R.id.llc_4).visibility)
    }
}
