/*
 * Runs PPHttp requests under Robolectric, against local HTTP servers or an unused port, and checks
 * through Recorder callbacks which callbacks fire, in what order and on which thread. Each network
 * test hosts its callbacks in an AboutUsActivity and starts its requests. It then calls
 * NetIdle.settle, which drains the io pool and the main looper before anything is asserted, so
 * results reach the recorders only during settle. The last test needs no network and checks the
 * request sign on its own.
 */
package com.elderix.libbase.http

import android.app.Activity
import android.os.Looper
import com.elderix.libbase.utils.ProgressLoadingDialog
import com.google.gson.JsonParser
import com.obratec.helper.NetIdle
import com.obratec.helper.TestEnv
import com.obratec.helper.common.HttpReqUrl
import com.obratec.helper.common.YBUtils
import com.obratec.helper.common.httputil.EduProgressHttpCallBack
import com.obratec.helper.model.VersionData
import com.obratec.helper.model.YYBarrageModel
import com.obratec.helper.ui.AboutUsActivity
import com.obratec.helper.utils.NetUtil
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.net.ServerSocket

/** The rules of PPHttp's envelope {code,msg,data} and callbacks, and the request sign. */
@RunWith(RobolectricTestRunner::class)
class HttpLayerTest {
    /**
     * NetIdle.install must run before the first request, so that PPHttp's Schedulers.io() work
     * lands in the counting pool that settle waits on.
     */
    @Before fun setUp() {
        TestEnv.setUp()
        NetIdle.install()
    }

    /** Records what reaches it, and whether every call came on the main thread. */
    open class Recorder<T>(activity: Activity) : EduProgressHttpCallBack<T>(activity) {
        /**
         * Each callback appends one entry in arrival order, so the tests compare whole sequences
         * such as start, result, complete.
         */
        val got = mutableListOf<Any?>()
        var offMain = false
        private fun log(what: Any?) {
            // One off-main call flips offMain for good; nothing resets it.
            if (Looper.myLooper() != Looper.getMainLooper()) offMain = true
            got += what
        }
        /**
         * The base onStart and onComplete still run, so only the three result callbacks are
         * replaced.
         */
        override fun onStart() = super.onStart().also { log("start") }
        override fun onHttpSuccess(response: T) = log(response)
        override fun onHttpSuccessEmpty() = log("empty")
        override fun onHttpError(code: String?, message: String?) = log("error $code")
        override fun onComplete() = super.onComplete().also { log("complete") }
    }

    @Test fun dataReachesTheCallbackByItsType() {
        TestEnv.loginAs()
        val screen = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        // An anonymous subclass records its type argument in its generic superclass, where
        // reflection can read it at runtime.
        val scenes = object : Recorder<String>(screen) {}
        NetUtil.getSceneList(1, 2, null, scenes)
        val loading = ShadowDialog.getLatestDialog()
        // The loading dialog is already up right after the call, before settle lets any answer
        // arrive.
        assertTrue(loading is ProgressLoadingDialog && loading.isShowing)
        val noBarrages = object : Recorder<List<YYBarrageModel>>(screen) {}
        NetUtil.getBarrageList(1000, 30, null, noBarrages)
        val noData = object : Recorder<String>(screen) {}
        val sms = hashMapOf("mobile" to "13900000001", "send_type" to "login")
        // The sign is computed over mobile and send_type before it is put into the same map, so it
        // does not cover itself.
        sms["sign"] = YBUtils.signAfterMd5(sms)
        PPHttp.post(HttpReqUrl.SEND_SMS_CODE).params(sms).execute(noData)
        NetIdle.settle()

        assertFalse(loading.isShowing)
        // A String callback gets data's raw JSON text.
        assertEquals("start", scenes.got[0])
        // The text is parsed back to check that it holds the server's array, ids 101 and 102.
        val raw = JsonParser.parseString(scenes.got[1] as String).asJsonArray
        assertEquals(listOf(101, 102), raw.map { it.asJsonObject.get("id").asInt })
        assertEquals("complete", scenes.got[2])
        // An empty list and null data are both "empty".
        assertEquals(listOf("start", "empty", "complete"), noBarrages.got)
        assertEquals(listOf("start", "empty", "complete"), noData.got)
        // All three flags are false, so every callback, start included, ran on the main thread.
        assertFalse(scenes.offMain || noBarrages.offMain || noData.offMain)
    }

    @Test fun failureReachesOnErrorAndADestroyedScreenGetsNothing() {
        val controller = Robolectric.buildActivity(AboutUsActivity::class.java).setup()
        val screen = controller.get()
        // use closes the socket it just bound, leaving a port where nothing listens, so the
        // request cannot connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = object : Recorder<VersionData>(screen) {}
        PPHttp.get("http://127.0.0.1:$closedPort/api/keyboard/upgrade").execute(unreachable)
        // A 200 answer without a code: an error with no code, and the server's message.
        val codeless = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Length 0 makes the exchange send a chunked body; the JSON has a msg field but no
            // code.
            createContext("/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write("{\"msg\":\"维护中\"}".toByteArray()) } }
            start()
        }
        val noCode = object : Recorder<VersionData>(screen) {
            // Logs the message right after the base class's error entry.
            override fun onHttpError(code: String?, message: String?) = super.onHttpError(code, message).also { got += message }
        }
        PPHttp.get("http://127.0.0.1:${codeless.address.port}/api/keyboard/upgrade").execute(noCode)
        val dropped = object : Recorder<VersionData>(screen) {}
        NetUtil.checkVersion(screen.bindUntilDestroy(), dropped)
        // The screen is destroyed before settle lets the answer through, so the bound call's
        // result never reaches dropped.
        controller.pause().stop().destroy()
        NetIdle.settle()
        codeless.stop(0)

        assertEquals(listOf("start", "error -1", "complete"), unreachable.got)
        // A codeless answer gives an empty code string, not null, which would have printed "error
        // null"; the body's msg follows.
        assertEquals(listOf("start", "error ", "维护中", "complete"), noCode.got)
        assertFalse(unreachable.offMain)
        // Only the entry logged when the call began remains.
        assertEquals(listOf("start"), dropped.got)
    }

    @Test fun signIsLowercaseMd5OfSortedPairs() {
        // md5("a=1&b=42"): its leading zeros must stay.
        val expected = "00b6a6b122bad43d482dda2bc6603b44"
        // The map lists b first and gives it as an Int; the sign sorts the pairs by key and turns
        // the values into text, and the WebSocket variant with String values must match.
        assertEquals(expected, YBUtils.signAfterMd5(mapOf("b" to 42, "a" to "1")))
        assertEquals(expected, YBUtils.signWebSocketMd5(mapOf("b" to "42", "a" to "1")))
    }
}
