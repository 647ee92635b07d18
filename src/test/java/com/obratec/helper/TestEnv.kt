package com.obratec.helper

import android.os.Looper
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.obratec.helper.common.YBUtils
import com.obratec.helper.manager.UserManager
import com.obratec.helper.model.UserData
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.ApiServer
import standin.PushServer

/** The stand-in servers on 127.0.0.1, the app pointed at them, and waiting on the app's threads. */
object TestEnv {
    // The ports are in the addresses the build hands the test JVM (pom.xml), so the app is pointed here from its start.
    val api: ApiServer = ApiServer(port("helper.api.url")).start()
    val push: PushServer = PushServer(port("helper.push.url"), api).start()

    private fun port(property: String) = System.getProperty(property)!!.substringAfterLast(':').substringBefore('/').toInt()

    /** Call first in each test: the servers run and UtilCode knows the application. */
    fun setUp() {
        Utils.init(RuntimeEnvironment.getApplication())
        // SPStaticUtils keeps the first test's SharedPreferences across tests: start each one with none.
        com.blankj.utilcode.util.SPStaticUtils.clear()
        // The station link is one per process: each test starts without the last test's socket.
        com.obratec.helper.helper.LayerHelper.updateConnectStatus = null
        com.obratec.helper.webSocket.SocketConnectHelper.get.closeSocket()
        com.obratec.helper.webSocket.SocketConnectHelper.isReconnect = true
    }

    /** Runs the main looper until [done] holds (HTTP answers come back on it), at most [ms]. */
    fun waitFor(ms: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** UtilCode's ToastUtils shows its text in a custom view, not through Toast.setText. */
    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
        ?: ShadowToast.getLatestToast()?.view?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()

    /** Logs [mobile] in on the stand-in, as the login screen does, and keeps the user as the app does. */
    fun loginAs(mobile: String = "13800138000", password: String = "123456"): UserData {
        val params = HashMap<String, Any>()
        params["username"] = mobile
        params["password"] = password
        params["nonce"] = YBUtils.getRandomString()
        params["sign"] = YBUtils.signAfterMd5(params)
        val form = FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v.toString()) } }.build()
        val body = OkHttpClient().newCall(Request.Builder().url(api.baseUrl + "/api/user/login").post(form).build())
            .execute().body()!!.string()
        val data = JsonParser.parseString(body).asJsonObject.get("data")
        val user = Gson().fromJson(data, UserData::class.java)
        UserManager.getInstance().saveUserData(user)
        UserManager.getInstance().setUserToken(user.token)
        return user
    }
}
