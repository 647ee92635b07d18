package com.obratec.helper.push

import android.Manifest
import android.content.Intent
import android.graphics.SurfaceTexture
import android.util.Size
import com.obratec.helper.App
import com.obratec.helper.TestEnv
import com.obratec.helper.event.LANCameraConnect
import com.obratec.helper.model.event.CloseCameraEvent
import com.obratec.helper.ui.Camera2Activity2
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Camera2Activity2 encodes the camera to H.264 and pushes it to the LAN station at App.address. */
@RunWith(RobolectricTestRunner::class)
class LanCameraTest {
    /** The LAN station: answers the header with "successfully" and keeps what arrives. */
    class Station : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        val texts = LinkedBlockingQueue<String>()
        val frames = LinkedBlockingQueue<ByteArray>()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
        override fun onMessage(conn: WebSocket, message: String) {
            texts.add(message)
            conn.send("successfully")
        }
        override fun onMessage(conn: WebSocket, message: ByteBuffer) {
            frames.add(ByteArray(message.remaining()).also { message.get(it) })
        }
        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
        override fun onError(conn: WebSocket?, ex: Exception) {}
        override fun onStart() {}
    }

    private var connected = false
    @Subscribe fun on(event: LANCameraConnect) { connected = true }

    private val sps = byteArrayOf(0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2)
    private val idr = byteArrayOf(0, 0, 0, 1, 0x65, 3, 3)
    private val p = byteArrayOf(0, 0, 1, 0x41, 4)

    private fun cameraThreads() = Thread.getAllStackTraces().keys.filter { it.name == "Camera3Helper" }.toSet()

    @Test fun connectsSendsHeaderThenEncodedFramesWithSpsBeforeKeyFrames() {
        TestEnv.setUp()
        // ShadowMediaCodec does not encode: a stand-in encoder gives SPS/PPS, then a key frame, then a P frame
        var n = 0
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(2_000_000, 64) { _, out ->
            out.put(listOf(sps, idr, p)[minOf(n++, 2)])
        })
        val station = Station().apply { start() }
        TestEnv.waitFor { station.port != 0 }
        App.address = "127.0.0.1:${station.port}"
        EventBus.getDefault().register(this)
        val app = RuntimeEnvironment.getApplication()
        // storage already granted, camera not: the camera is still asked for
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val intent = Intent(app, Camera2Activity2::class.java)
        val controller = Robolectric.buildActivity(Camera2Activity2::class.java, intent).setup()
        val activity = controller.get()
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission?.requestedPermissions.orEmpty())
        val before = cameraThreads()
        // TextureView never becomes available under Robolectric: call its listener as the view would
        activity.onSurfaceTextureAvailable(SurfaceTexture(0), 720, 1280)
        val camera = cameraThreads() - before
        assertEquals("1,720,1280,921600,15", station.texts.poll(10, TimeUnit.SECONDS))

        // ShadowCameraManager gives no frames: hand over YUV_420_888 planes as the ImageReader would
        val y = ByteArray(1280 * 720) { 16 }
        val uv = ByteArray(1280 * 720 / 2 - 1) { -128 }
        // the station's answer is still queued on the main looper: a frame before it is not encoded
        activity.onPreview(y, uv, uv, Size(1280, 720), 1280)
        assertEquals(0, n)
        TestEnv.waitFor { connected }
        repeat(3) { activity.onPreview(y, uv, uv, Size(1280, 720), 1280) }
        assertArrayEquals(sps + idr, station.frames.poll(5, TimeUnit.SECONDS))
        assertArrayEquals(p, station.frames.poll(5, TimeUnit.SECONDS))

        EventBus.getDefault().post(CloseCameraEvent())
        assertTrue(activity.isFinishing)
        // closing the screen stops the camera helper's thread
        controller.pause().stop().destroy()
        assertEquals(1, camera.size)
        camera.forEach { it.join(5000); assertFalse(it.isAlive) }
        EventBus.getDefault().unregister(this)
        station.stop()
        App.address = ""
    }
}
