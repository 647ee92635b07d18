/*
 * Checks the user refresh that MainActivity runs when it resumes with a stored token. With a valid
 * token, the user data is saved again and shown in the Mine tab's header. An E_4103 failure keeps
 * the user logged in and leaves the Mine tab in place. A revoked token logs out locally, clears
 * the stored user and switches back to the Director tab.
 */
package com.obratec.helper.ui

import android.view.View
import android.widget.TextView
import com.obratec.helper.NetIdle
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.manager.UserManager
import com.obratec.helper.ui.director.DirectorFragment
import com.obratec.helper.ui.settings.MineFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The first resume refreshes the user from /api/user/user_info. */
@RunWith(RobolectricTestRunner::class)
class UserRefreshTest {
    @Before fun setUp() {
        TestEnv.setUp()
        NetIdle.install()
    }

    /**
     * The same singleton the app uses, so the test reads the state the activity writes.
     */
    private val users = UserManager.getInstance()

    @Test fun validTokenSavesUserAgain() {
        val token = TestEnv.loginAs().token
        users.clear() // only the token is left
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        NetIdle.settle()
        // Counts as logged in again only because the refresh stored the user.
        assertTrue(users.isLogin)
        assertEquals(token, users.userToken)
        assertEquals("13800138000", users.userMobile)
        // UserStatusUpdateEvent reached the Mine tab's header.
        val mine = main.supportFragmentManager.fragments.single { it is MineFragment }.requireView()
        assertEquals(View.VISIBLE, mine.findViewById<TextView>(R.id.tv_name).visibility)
        // The header shows the mobile number from the refreshed user.
        assertEquals("13800138000", mine.findViewById<TextView>(R.id.tv_name).text)
    }

    /** Started on the Mine tab; the answer comes at the first resume. */
    private fun startOnMineTab(): MainActivity {
        // Stops short of resume so the tab click happens first; resume().visible() then triggers
        // the refresh, and settle waits for its answer.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null)
        controller.get().findViewById<View>(R.id.llc_4).performClick()
        controller.resume().visible()
        NetIdle.settle()
        return controller.get()
    }

    /**
     * Both the fragment's visibility and the first icon's selected state must hold.
     */
    private fun directorShown(main: MainActivity) =
        main.supportFragmentManager.fragments.single { it is DirectorFragment }.isVisible &&
            main.findViewById<View>(R.id.ac_iv_1).isSelected

    @Test fun errorLogsOutLocallyButE4103KeepsUser() {
        val token = TestEnv.loginAs().token
        // Makes the next user_info call fail with this code.
        TestEnv.api.failNext["/api/user/user_info"] = "E_4103"
        // Still on Mine: E_4103 neither logs out nor changes the tab.
        assertFalse(directorShown(startOnMineTab()))
        assertTrue(users.isLogin)
        assertEquals(token, users.userToken)

        // A token TestEnv.api was never given, so the refresh fails with something other than
        // E_4103.
        users.userToken = "revoked"
        assertTrue(directorShown(startOnMineTab()))
        assertFalse(users.isLogin)
        // Logout leaves an empty token, not null.
        assertEquals("", users.userToken)
        assertNull(users.queryUserData())
    }
}
