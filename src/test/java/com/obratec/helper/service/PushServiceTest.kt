/*
 * Runs PushDataService end to end under Robolectric. A projection service is bound and granted
 * first, then the push service is started and a viewer socket connects to App.port(). A hand-made
 * H.264 frame is then fed into the encoder's callback, and the bytes the viewer reads are compared
 * with the expected framing. Last, a socket error is injected and the service is destroyed. Each
 * PushStreamState event is recorded as an (isProjection, pushSuccessful) pair, so the three stages
 * can be checked in order. Reflection reaches private fields of the service and its sender so the
 * test can drive the encoder directly.
 */
package com.obratec.helper.service

import android.app.Activity
import android.content.ComponentName
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.view.Surface
import com.blankj.utilcode.util.SPStaticUtils
import com.obratec.helper.App
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.event.PushStreamState
import com.obratec.helper.helper.FloatWindowHelper2
import com.obratec.helper.jlib.server.SocketServerThread
import com.obratec.helper.jlib.threads.VideoSender
import com.obratec.helper.projectionGrant
import com.obratec.helper.usbpushlib.helper.MediaProjectionPushHelper
import com.obratec.helper.usbpushlib.helper.MediaProjectionPushService
import com.obratec.helper.usbpushlib.media.USBEncoder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import java.io.DataInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.Socket
import java.nio.ByteBuffer

/** PushDataService serves the projected screen on App.port() to one viewer on the LAN. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PushServiceTest.InputSurfaceCodec::class])
class PushServiceTest {
    /** ShadowMediaCodec leaves createInputSurface unimplemented (null): give the encoder a surface. */
    @Implements(MediaCodec::class)
    class InputSurfaceCodec : ShadowMediaCodec() {
        /**
         * The texture name 0 only serves to build a Surface object; frames reach the viewer
         * through the encoder listener below, not by drawing into it.
         */
        @Implementation protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
    }

    /**
     * Every PushStreamState received while registered, in arrival order; it is checked after
     * start, after the socket error and after destroy.
     */
    private val states = mutableListOf<Pair<Boolean, Boolean>>()
    /**
     * EventBus calls this on the posting thread by default. Storing a pair rather than the event
     * lets whole lists be compared with listOf.
     */
    @Subscribe fun on(event: PushStreamState) { states += event.isProjection to event.pushSuccessful }

    /**
     * getDeclaredField does not search superclasses, so the field must be declared on the
     * receiver's exact runtime class. The unchecked cast only fails where the result is used as
     * the wrong type.
     */
    private fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Test fun servesTheScreenOnAFreshPortUntilStopped() {
        TestEnv.setUp()
        EventBus.getDefault().register(this)
        val app = RuntimeEnvironment.getApplication()
        // a granted projection, as the USB cast gets it
        val projectionService = Robolectric.buildService(MediaProjectionPushService::class.java).create().get()
        // Routes the bind for MediaProjectionPushService to this instance's binder, so the bind
        // made inside startPushStreamService reaches it once the looper is idled.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MediaProjectionPushService::class.java), projectionService.onBind(null))
        MediaProjectionPushHelper.getInstance().startPushStreamService(Robolectric.buildActivity(Activity::class.java).setup().get())
        TestEnv.idle()
        MediaProjectionPushHelper.getInstance().createVirtualDisplay(10086, Activity.RESULT_OK, projectionGrant())
        // The frame header sent to the viewer carries these two values, as the expected buffer
        // below shows.
        App.pW = 720
        App.pH = 1280

        // startCommand(0, 1) passes flags 0 and startId 1. onCreate and onStartCommand both run
        // here, so the port, notification and float window exist afterwards.
        val controller = Robolectric.buildService(PushDataService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        val port = App.port()
        assertEquals("数据推流", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
        assertTrue(FloatWindowHelper2.isOpen)
        // Exactly one event so far: projection on, push successful.
        assertEquals(listOf(true to true), states)

        // ConnectException is an IOException, so a refused connect yields null and waitFor tries
        // again until the server accepts.
        val viewer = TestEnv.run { var s: Socket? = null; waitFor { s = try { Socket("127.0.0.1", port) } catch (e: IOException) { null }; s != null }; s!! }
        Thread.sleep(300) // the server takes the viewer on its own thread
        // nothing draws into the virtual display here: hand the encoder's output callback a frame
        val h264 = byteArrayOf(0, 0, 0, 1, 0x65, 9, 9)
        // Reaches the encoder two levels down: first the service's videoSender, then that sender's
        // encoder.
        val encoder = service.field<VideoSender>("videoSender").field<USBEncoder>("encoder")
        // The buffer is 26 bytes, with the 7-byte NAL copied at offset 18 and one zero byte after
        // it.
        encoder.encoderListener!!.onH264(ByteArray(h264.size + 19).also { h264.copyInto(it, 18) }, 1, 0)
        // readFully blocks until all 26 bytes arrive, and throws EOFException if the stream ends
        // first.
        val got = ByteArray(h264.size + 19).also { DataInputStream(viewer.getInputStream()).readFully(it) }
        // Expected: 0xFF 0xFF, byte 1 and width 720, byte 2 and height 1280, byte 3 and length 7,
        // byte 4 and the NAL, byte 5. That totals 2+1+4+1+4+1+4+1+7+1 = 26 = h264.size + 19.
        // putInt writes big-endian.
        val want = ByteBuffer.allocate(h264.size + 19).put(0xFF.toByte()).put(0xFF.toByte()).put(1).putInt(720).put(2)
            .putInt(1280).put(3).putInt(h264.size).put(4).put(h264).put(5).array()
        assertArrayEquals(want, got)

        // a socket error toasts and reports the push stopped
        service.field<SocketServerThread>("socketServerThread").onError(IOException("端口占用"))
        TestEnv.idle()
        assertEquals("错误：端口占用", TestEnv.lastToast())
        // The error adds a second event with pushSuccessful false, while the projection flag stays
        // true.
        assertEquals(listOf(true to true, true to false), states)

        controller.destroy()
        // Destroy posts one more stopped event, making three.
        assertEquals(3, states.size)
        assertEquals(true to false, states.last())
        // Polls until connecting is refused, which shows destroy closed the server socket.
        TestEnv.waitFor { try { Socket("127.0.0.1", port).close(); false } catch (e: ConnectException) { true } }
        // With default 1, this passes both when IS_COMPATIBLE is unset and when it holds 1.
        assertEquals(1, SPStaticUtils.getInt("IS_COMPATIBLE", 1))
        EventBus.getDefault().unregister(this)
        // Stops the projection service started at the beginning so it does not outlive the test.
        MediaProjectionPushHelper.getInstance().stopService(app)
    }
}
