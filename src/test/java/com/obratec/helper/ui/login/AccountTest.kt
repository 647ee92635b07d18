/*
 * Runs account deletion and logout end to end from the Mine tab's Settings screen against the
 * server's user map. It then checks both the UI and the stored user state. confirm waits for a
 * dialog by title because each dialog appears only after a network round trip.
 */
package com.obratec.helper.ui.login

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPStaticUtils
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.manager.UserManager
import com.obratec.helper.ui.settings.MineNav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.ApiServer

/** Delete account, log out, both from Mine's Settings. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before fun setUp() = TestEnv.setUp()

    /** Taps OK on the shown dialog with [title] (the start's upgrade dialog may be shown too). */
    private fun confirm(title: String) {
        var dialog: AlertDialog? = null
        // The lambda stores its match in dialog. lastOrNull takes the newest AlertDialog with that
        // title, so another shown dialog is passed over.
        TestEnv.waitFor { dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { shadowOf(it).title == title }; dialog != null }
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the OK button posts before the caller checks its effects.
        TestEnv.idle()
    }

    @Test fun deleteAccountWithCode() {
        // Creates a user only for this test, so deleting it leaves the default login untouched.
        TestEnv.api.users["13600000001"] = ApiServer.User(601, "13600000001", "123456", "DEL601")
        TestEnv.loginAs("13600000001")
        val settings = MineNav.openSettings(MineNav.openMine())
        settings.requireView().findViewById<View>(R.id.ll_deleteAccount).performClick()
        val agree = MineNav.next(LogoutAccountActivity::class.java).get()
        agree.findViewById<View>(R.id.tv_toolbar_right).performClick()
        val verify = MineNav.next(AccountVerificationActivity::class.java).get()
        assertEquals("13600000001", verify.findViewById<EditText>(R.id.edit_phone).text.toString())
        // Committing with no code stops at a local check and shows a toast.
        verify.findViewById<View>(R.id.btn_commit).performClick()
        TestEnv.idle()
        assertEquals("请输入验证码", TestEnv.lastToast())
        verify.findViewById<View>(R.id.btn_send_code).performClick()
        TestEnv.waitFor { TestEnv.lastToast() == "验证码已发送" }
        // smsCode returns the code the server issued to this mobile for the logout purpose.
        verify.findViewById<EditText>(R.id.edit_code).setText(TestEnv.api.smsCode("13600000001", "logout"))
        verify.findViewById<View>(R.id.btn_commit).performClick()
        confirm("注销成功")
        assertEquals(true, verify.isFinishing)
        assertNull(TestEnv.api.users["13600000001"])
    }

    @Test fun logoutClearsLocalDataAndClosesSocket() {
        TestEnv.loginAs()
        // Stores a value that logout must clear; it is read back below with default -1.
        SPStaticUtils.put("SELECTED_DEFINITION_ID", 3)
        val mine = MineNav.openMine()
        val scenes = MineNav.main.get().findViewById<RecyclerView>(R.id.direction_recyclerView)
        // Waits for both the loaded scene list and the push connection, so logout has each of them
        // to tear down.
        TestEnv.waitFor { scenes.adapter!!.itemCount > 0 && TestEnv.push.isAppConnected("DEMO01") }
        MineNav.openSettings(mine).requireView().findViewById<View>(R.id.tv_loginOut).performClick()
        confirm("退出登录")
        assertFalse(UserManager.getInstance().isLogin)
        assertNull(UserManager.getInstance().queryUserData())
        // The token becomes an empty string, not null.
        assertEquals("", UserManager.getInstance().userToken)
        assertEquals(-1, SPStaticUtils.getInt("SELECTED_DEFINITION_ID", -1))
        // isFirstOpen is still stored as false after logout.
        assertFalse(SPStaticUtils.getBoolean("isFirstOpen", true))
        assertEquals(0, scenes.adapter!!.itemCount)
        assertEquals(View.VISIBLE, mine.requireView().findViewById<TextView>(R.id.tv_notLogin).visibility)
        // The socket closes asynchronously, so this waits instead of asserting at once.
        TestEnv.waitFor { !TestEnv.push.isAppConnected("DEMO01") }
    }
}
