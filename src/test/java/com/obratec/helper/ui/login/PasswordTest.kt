/*
 * Changes a password through ForgetPsdActivity in both of its modes: the forget flow from the
 * login screen and the set flow from Mine. The result is checked against the server's user map.
 * The Activity extensions serve both screens.
 */
package com.obratec.helper.ui.login

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.ui.settings.MineNav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ApiServer

/** Forget password from the login screen, set password from Mine. */
@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    @Before fun setUp() = TestEnv.setUp()

    private fun android.app.Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun android.app.Activity.click(id: Int) { findViewById<View>(id).performClick(); TestEnv.idle() }

    @Test fun forgetPasswordSetsOneThatLogsIn() {
        // Creates a user whose password, 111111, the forget flow will replace.
        TestEnv.api.users["13700000001"] = ApiServer.User(701, "13700000001", "111111", "PWD701")
        MineNav.openMine().requireView().findViewById<View>(R.id.tv_notLogin).performClick()
        val login = MineNav.next(LoginActivity::class.java).get()
        login.click(R.id.tv_forget)
        val forget = MineNav.next(ForgetPsdActivity::class.java).get()
        // Opened from the login screen, the activity carries this title.
        assertEquals("忘记密码", forget.findViewById<TextView>(R.id.tv_toolbar_center_title2).text.toString())
        forget.type(R.id.edit_phone, "13700000001")
        forget.click(R.id.btn_send_code)
        TestEnv.waitFor { TestEnv.lastToast() == "验证码已发送" }
        // Uses the code the server issued to this mobile for the forget_password purpose.
        forget.type(R.id.edit_code, TestEnv.api.smsCode("13700000001", "forget_password")!!)
        forget.type(R.id.edit_psd, "222222")
        forget.type(R.id.edit_psd_again, "222222")
        forget.click(R.id.btn_login)
        // The login screen is still open underneath; logging in there with 222222 shows that the
        // server stored the new password.
        TestEnv.waitFor { forget.isFinishing }

        login.type(R.id.edit_phone, "13700000001")
        login.type(R.id.edit_psd, "222222")
        login.findViewById<CheckBox>(R.id.cb_policy).isChecked = true
        login.click(R.id.btn_login)
        TestEnv.waitFor { login.isFinishing }
    }

    @Test fun setPasswordFromMineChecksLengthAndRepeat() {
        TestEnv.loginAs()
        MineNav.openMine().requireView().findViewById<View>(R.id.secret_set).performClick()
        val set = MineNav.next(ForgetPsdActivity::class.java).get()
        // Opened from Mine, the same activity class carries the set-password title.
        assertEquals("设置密码", set.findViewById<TextView>(R.id.tv_toolbar_center_title2).text.toString())
        set.type(R.id.edit_phone, "13800138000")
        // The server never issued this code; the length and repeat checks below fail locally
        // first.
        set.type(R.id.edit_code, "123456")
        set.type(R.id.edit_psd, "abc")
        set.type(R.id.edit_psd_again, "abc")
        set.click(R.id.btn_login)
        // 3 characters is under the 6-character minimum.
        assertEquals("密码不能少于6位", TestEnv.lastToast())
        set.type(R.id.edit_psd, "abcdef")
        set.type(R.id.edit_psd_again, "abcdeg")
        set.click(R.id.btn_login)
        assertEquals("两次输入的密码不一致", TestEnv.lastToast())
        // Waits for any request that slipped through. The stored password must still be the
        // original 123456.
        Thread.sleep(300); TestEnv.idle()
        assertFalse(set.isFinishing)
        assertEquals("123456", TestEnv.api.users["13800138000"]!!.password)
    }
}
