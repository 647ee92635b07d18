/*
 * Logs in through LoginActivity, opened from the logged-out Mine tab, both by password and by SMS
 * code. It checks the local validation order, the server's wrong-password message and the code
 * button's countdown. It also checks what a successful login refreshes in the main activity. The
 * click helper idles the looper after each tap, so toasts and posted work have run before an
 * assert reads them.
 */
package com.obratec.helper.ui.login

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.manager.UserManager
import com.obratec.helper.ui.settings.MineNav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Password and code login, from the Mine tab. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before fun setUp() = TestEnv.setUp()

    private fun openLogin(): LoginActivity {
        val mine = MineNav.openMine()
        mine.requireView().findViewById<View>(R.id.tv_notLogin).performClick()
        // next checks that the tap started LoginActivity and builds it from that intent.
        return MineNav.next(LoginActivity::class.java).get()
    }

    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun LoginActivity.click(id: Int) { findViewById<View>(id).performClick(); TestEnv.idle() }

    @Test fun passwordLoginSavesUserReloadsListsAndLinksStation() {
        val login = openLogin()
        login.type(R.id.edit_phone, "13800138000")
        login.type(R.id.edit_psd, "123456")
        login.findViewById<CheckBox>(R.id.cb_policy).isChecked = true
        assertTrue(login.findViewById<Button>(R.id.btn_login).isEnabled)
        login.click(R.id.btn_login)
        // Login is a network call, so the activity finishes only after the server answers.
        TestEnv.waitFor { login.isFinishing }
        assertEquals("登录成功", TestEnv.lastToast())
        assertEquals("13800138000", UserManager.getInstance().userMobile)
        assertTrue(UserManager.getInstance().isLogin)
        val scenes = MineNav.main.get().findViewById<RecyclerView>(R.id.direction_recyclerView)
        // The main activity's scene list reloads after login and fills once the server answers.
        TestEnv.waitFor { scenes.adapter!!.itemCount > 0 }
        TestEnv.waitFor { TestEnv.push.isAppConnected("DEMO01") }
        // Runs the main activity through restart and resume so that its Mine tab shows the new
        // user.
        MineNav.backToMain()
        assertEquals("13800138000", MineNav.main.get().findViewById<TextView>(R.id.tv_name).text.toString())
    }

    @Test fun validationToastsSendNothingAndWrongPasswordShowsServerMessage() {
        val login = openLogin()
        // Each case fixes the previous fault and leaves the next one, so the toasts follow the
        // check order. That order is: phone empty, a phone of 10 digits, password empty, a
        // password of 5 characters, then the policy unchecked.
        val cases = listOf(
            Triple("", "123456", "请输入手机号"),
            Triple("1380013800", "123456", "请输入正确的11位手机号"),
            Triple("13800138000", "", "请输入密码"),
            Triple("13800138000", "12345", "密码不能少于6位"),
            Triple("13800138000", "123456", "请先阅读并同意用户协议和隐私协议"))
        for ((phone, pw, toast) in cases) {
            login.type(R.id.edit_phone, phone)
            login.type(R.id.edit_psd, pw)
            login.click(R.id.btn_login)
            assertEquals(toast, TestEnv.lastToast())
        }
        // Leaves time for any request a failed check might have sent, so the asserts below would
        // catch one that got through.
        Thread.sleep(300); TestEnv.idle()
        assertFalse(login.isFinishing)
        assertFalse(UserManager.getInstance().isLogin)

        login.findViewById<CheckBox>(R.id.cb_policy).isChecked = true
        // 654321 is not the stored password. With the policy checked, this request reaches the
        // server, and the server's message shows as the toast.
        login.type(R.id.edit_psd, "654321")
        login.click(R.id.btn_login)
        TestEnv.waitFor { TestEnv.lastToast() == "账号或密码错误" }
        assertFalse(login.isFinishing)
        assertFalse(UserManager.getInstance().isLogin)
    }

    @Test fun codeLoginCountsDownAndRegistersNewMobile() {
        val login = openLogin()
        login.type(R.id.edit_phone, "13900000001")
        login.type(R.id.edit_psd, "123456")
        login.click(R.id.tv_login_by_other)
        // The mode switch checks the button again: no code typed yet.
        assertFalse(login.findViewById<Button>(R.id.btn_login).isEnabled)
        // Kept so that the countdown is checked on this same button.
        val send = login.findViewById<Button>(R.id.btn_send_code)
        login.type(R.id.edit_phone, "")
        login.click(R.id.btn_send_code)
        assertEquals("请输入手机号", TestEnv.lastToast())
        login.type(R.id.edit_phone, "13900000001")
        login.click(R.id.btn_send_code)
        TestEnv.waitFor { TestEnv.lastToast() == "验证码已发送" }
        // The send button is disabled right after the code goes out.
        assertFalse(send.isEnabled)
        TestEnv.waitFor(3000) { send.text.toString() == "60s" }
        login.type(R.id.edit_code, TestEnv.api.smsCode("13900000001", "login")!!)
        login.findViewById<CheckBox>(R.id.cb_policy).isChecked = true
        login.click(R.id.btn_login)
        TestEnv.waitFor { login.isFinishing }
        // 13900000001 was never added to the server's users, yet code login succeeds and the user
        // is saved under that mobile.
        assertEquals("13900000001", UserManager.getInstance().userMobile)
        assertTrue(UserManager.getInstance().isLogin)
    }
}
