package com.obratec.helper

import android.os.Looper
import androidx.fragment.app.Fragment
import com.obratec.helper.manager.UserManager
import com.obratec.helper.ui.MainActivity
import com.obratec.helper.webSocket.SocketConnectHelper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import standin.PushServer

/**
 * Logged in as the seed user, MainActivity started as the launcher leaves it (its Director tab starts the
 * station link), and the relay's record of what the app sent since [mark].
 */
class LoggedInMain {
    val invite: String = TestEnv.loginAs().user.invite_code
    private var since = TestEnv.push.stationFramesFor(invite).size
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    /** The first message on the new link (the app's reconnectLogin). */
    val hello: PushServer.Frame

    init {
        until { frames().isNotEmpty() }
        hello = frames().first()
        Thread.sleep(500)  // the app's onOpen goes on to start its heartbeat timer
        mark()
    }

    /** Runs the main looper, frames and layout included, until [done] holds. */
    fun until(done: () -> Boolean) = TestEnv.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

    inline fun <reified T : Fragment> fragment(): T =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().first()

    /** Forgets the frames sent so far. */
    fun mark() {
        TestEnv.idle()
        since = TestEnv.push.stationFramesFor(invite).size
    }

    fun frames(): List<PushServer.Frame> = TestEnv.push.stationFramesFor(invite).drop(since)

    /** The "type:text" of each frame the relay got since [mark] (heartbeats left out), once [count] arrived. */
    fun sent(count: Int): List<String> {
        until { frames().count { it.type != 0x0E } >= count }
        return frames().filter { it.type != 0x0E }.map { "${it.type}:${it.text}" }.also { mark() }
    }

    fun close() {
        SocketConnectHelper.get.closeSocket()
        controller.pause().stop().destroy()
        UserManager.getInstance().clear()
        UserManager.getInstance().setUserToken("")
        TestEnv.idle()
    }
}
