/*
 * Robolectric tests of the app's socket link to the station, with TestEnv.push acting as the
 * station's server and LoggedInMain giving a logged-in main screen. RxJava's computation scheduler
 * is replaced by a TestScheduler before that screen is built. Heartbeat and reconnect timers
 * therefore fire only when a test moves the clock, while socket traffic runs on real threads and
 * is waited for with until and waitFor. Results are read from the frames the app sent and from the
 * Director fragment's scene list, layer list and connection label.
 */
package com.obratec.helper.webSocket

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obratec.helper.LoggedInMain
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.helper.DirectorSceneAdapt
import com.obratec.helper.manager.UserManager
import com.obratec.helper.model.TemplateInfo
import com.obratec.helper.ui.director.DirectorFragment
import com.obratec.helper.ui.login.LoginActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.util.concurrent.TimeUnit

/** The station link: connect, heartbeat, station frames into the Director, logout, reconnect. */
@RunWith(RobolectricTestRunner::class)
class StationLinkTest {
    /** The app's timers (RxTimer on RxJava's computation scheduler) run on this clock. */
    private val clock = TestScheduler()
    private lateinit var main: LoggedInMain
    private val push get() = TestEnv.push
    /**
     * These getters look up the view and adapter on every use, so they follow the fragment's
     * current state.
     */
    private val director get() = main.fragment<DirectorFragment>()
    private val scenes get() = director.requireView().findViewById<RecyclerView>(R.id.direction_recyclerView).adapter as DirectorSceneAdapt
    private val layers get() = director.requireView().findViewById<ListView>(R.id.layer_listView).adapter
    private val label get() = director.requireView().findViewById<TextView>(R.id.connect_labelTextView).text.toString()

    @Before fun setUp() {
        TestEnv.setUp()
        // Must come before LoggedInMain, so that timers started while the screen is built already
        // run on clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        main = LoggedInMain()
        // Thirteen is the scene count the test API serves; the reload test adds one and expects
        // 14.
        TestEnv.waitFor { scenes.data.size == 13 }
    }

    @After fun tearDown() {
        main.close()
        // Restores the real schedulers for later tests.
        RxJavaPlugins.reset()
    }

    @Test fun linkCarriesHeartbeatStationStateCommandsAndLogout() {
        assertTrue(main.hello.text.contains("\"type\":\"reconnectLogin\""))
        assertTrue(main.hello.text.contains("\"userCode\":\"keyboard_${main.invite}\""))

        // The heartbeat comes at the 30th second of the clock: at 29 s none arrives within 300 ms,
        // and one more second brings it.
        clock.advanceTimeBy(29, TimeUnit.SECONDS)
        TestEnv.idle()
        assertNull(push.awaitFrame(main.invite, 300) { it.type == 0x0E && it in main.frames() })
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        main.until { main.frames().any { it.type == 0x0E } }
        val beat = main.frames().first { it.type == 0x0E }
        assertTrue(beat.hex.startsWith("480E0E") && beat.checksumOk && beat.text == main.invite)

        // Status 0x3D shows online and 0x3C offline. Status 0x43 further below logs out, empties
        // both lists and closes the link.
        push.sendStatus(main.invite, 0x3D)
        main.until { label == "设备在线" }
        push.sendStatus(main.invite, 0x3C)
        main.until { label == "设备离线" }

        // Command 16 with scene id 103 selects that scene and loads its four layers.
        push.sendCommand(main.invite, 16, "103")
        main.until { layers.count == 4 }
        assertEquals(103, scenes.data.single { it.isSelect == 1 }.id)

        push.sendStatus(main.invite, 0x43)
        main.until { !UserManager.getInstance().isLogin() && scenes.data.isEmpty() && layers.count == 0 }
        TestEnv.waitFor { !push.isAppConnected(main.invite) }
    }

    @Test fun stationFramesMoveShowSelectAndDeleteLayersAndReload() {
        push.sendCommand(main.invite, 16, "108")  // HDMI 1/0/0 hidden, HDMI 1/6/1, USB 1/7/2, picture
        main.until { layers.count == 4 }
        // Three frames on layer 1/6/1 of scene 108. Together they order the layers 6, 5, 7, 0,
        // with only the first selected and the first two hidden.
        for ((type, text) in listOf(65 to "108,1,6,1", 39 to "108,1,6,1,0", 20 to "108,1,6,1,1,0")) {
            push.sendCommand(main.invite, type, text)
        }
        main.until { items().map { it.layerType } == listOf(6, 5, 7, 0) }
        assertEquals(listOf(1 to 0, 0 to 0, 0 to 1, 0 to 1), items().map { it.isSelect to it.isVisible })
        // Together these leave 5, 6, 0: the type-7 layer named by the 82 frame is gone, and the
        // first two have changed places.
        push.sendCommand(main.invite, 21, "108,1,6,1,0,1")
        push.sendCommand(main.invite, 82, "108,1,7,2")
        main.until { items().map { it.layerType } == listOf(5, 6, 0) }

        // Emptied first, so the 30 effects can only come from the 69 frame.
        director.effectDialog.updateEffectList(emptyList())
        push.sendCommand(main.invite, 69, "")
        main.until { director.effectDialog.effectList.size == 30 }
        val added = TestEnv.api.data.scenes[0].deepCopy().asJsonObject.apply { addProperty("id", 199) }
        TestEnv.api.data.scenes.add(added)
        // The finally block removes the added scene even when the wait fails, keeping the shared
        // data at 13 scenes.
        try {
            push.sendCommand(main.invite, 81, "")
            main.until { scenes.data.size == 14 }
        } finally {
            TestEnv.api.data.scenes.remove(added)
        }
        assertEquals("完成场景列表同步", TestEnv.lastToast())
    }

    @Test fun afterLogoutAndLoginTheLinkComesBackAndADropReconnectsFiveSecondsLater() {
        push.sendStatus(main.invite, 0x43)
        TestEnv.waitFor { !push.isAppConnected(main.invite) }
        ShadowBuild.setModel("Pixel 7 Pro")  // a model name with spaces goes into the connect URL
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.edit_phone).setText("13800138000")
        login.findViewById<EditText>(R.id.edit_psd).setText("123456")
        login.findViewById<CheckBox>(R.id.cb_policy).isChecked = true
        login.findViewById<View>(R.id.btn_login).performClick()
        main.until { main.frames().any { it.text.contains("reconnectLogin") } }
        Thread.sleep(500)
        main.mark()

        push.dropApp(main.invite)
        TestEnv.waitFor { !push.isAppConnected(main.invite) }
        Thread.sleep(1000)  // the app's reader thread takes the close and starts its 5 s timer
        // The reconnect runs on the test clock: at 4.9 s it has not happened and 100 ms later it
        // has, so the delay is 5 s.
        clock.advanceTimeBy(4900, TimeUnit.MILLISECONDS)
        TestEnv.idle()
        assertFalse(push.isAppConnected(main.invite))
        clock.advanceTimeBy(100, TimeUnit.MILLISECONDS)
        TestEnv.waitFor { push.isAppConnected(main.invite) }
        Thread.sleep(500)
        // A full heartbeat period on the new link brings a heartbeat again.
        clock.advanceTimeBy(30, TimeUnit.SECONDS)
        main.until { main.frames().any { it.type == 0x0E } }
        assertTrue(main.frames().none { it.type < 0 })
    }

    /**
     * Every adapter item is cast to TemplateInfo, so any other item type fails the test.
     */
    private fun items() = (0 until layers.count).map { layers.getItem(it) as TemplateInfo }
}
