/*
 * Robolectric tests that switch MainActivity's Cast tab to its USB type and check the bytes that
 * reach a USB accessory from screen sharing, from the camera and from the accessory link itself.
 * setUp attaches one accessory and binds MediaProjectionPushService by hand. Each test calls
 * start() and then clicks through the fragment with tap(). What the accessory got is read back
 * from the file that ShadowUsbManager writes, and compared with packet(), a frame built here from
 * a width, a height and a body. Encoder output is handed straight to the senders' callbacks, which
 * are reached by reflection.
 */
package com.obratec.helper.usbpushlib

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SPStaticUtils
import com.obratec.helper.App
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.projectionGrant
import com.obratec.helper.service.PushServiceTest
import com.obratec.helper.ui.MainActivity
import com.obratec.helper.ui.multi.CastFragment
import com.obratec.helper.widget.CameraPreviewLayout
import com.obratec.helper.usbpushlib.helper.Camera3Helper
import com.obratec.helper.usbpushlib.helper.MediaProjectionPushService
import com.obratec.helper.usbpushlib.media.CameraSender
import com.obratec.helper.usbpushlib.media.H264Encoder
import com.obratec.helper.usbpushlib.media.ScreenProjectSender
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The Cast tab's USB type sends the screen and the camera to a USB accessory. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1440dp-h3200dp-mdpi")
class UsbCastTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usb = shadowOf(app.getSystemService(UsbManager::class.java))
    /**
     * The one device of every test: this same object is attached, granted permission and put into
     * intents.
     */
    private val accessory = UsbAccessory("maker", "station", "usb", "1", "http://station", "1")
    private val h264 = byteArrayOf(0, 0, 0, 1, 0x65, 7, 8, 9)
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private lateinit var cast: CastFragment
    private lateinit var service: MediaProjectionPushService

    /**
     * Permission for the accessory is not granted here. Tests that need an open link grant it
     * before start(), and the permission test leaves it out so it can see the refusal.
     */
    @Before fun setUp() {
        TestEnv.setUp()
        TestEnv.loginAs()
        App.pW = 0
        usb.setAttachedUsbAccessory(accessory)
        // Robolectric does not create bound services: hand it the real service's binder
        service = Robolectric.buildService(MediaProjectionPushService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MediaProjectionPushService::class.java), service.onBind(null))
    }

    /**
     * Assumes start() has run: controller is lateinit, so a test that never calls start() fails
     * here with an uninitialized property error.
     */
    @After fun tearDown() {
        controller.pause().stop().destroy()
    }

    /** Starts the app's main screen and switches the Cast tab to the USB type. */
    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        main.findViewById<View>(R.id.llc_3).performClick()
        TestEnv.idle()
        cast = main.supportFragmentManager.fragments.filterIsInstance<CastFragment>().single()
        tap(R.id.cast_style_btn)
    }

    /**
     * Each tap waits out the fragment's guard, clicks inside the Cast fragment and idles the
     * looper, so the click's posted work is done before the caller asserts.
     */
    private fun tap(id: Int) {
        Thread.sleep(310) // the fragment ignores taps within 300 ms of the last
        cast.requireView().findViewById<View>(id).performClick()
        TestEnv.idle()
    }

    private fun label() = cast.requireView().findViewById<TextView>(R.id.board_cast_label).text.toString()

    /** What the accessory received: ShadowUsbManager backs it with a file, each open writes from its start. */
    private fun file() = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file").toFile()
    /**
     * A missing file reads as empty, and copyOf pads with zeros or cuts to size. Before any send,
     * received(3) is [0, 0, 0].
     */
    private fun received(size: Int) = file().let { if (it.exists()) it.readBytes() else ByteArray(0) }.copyOf(size)

    /**
     * Expected frame: 0xFF 0xFF, then tag 1 and the width, tag 2 and the height, tag 3 and the
     * body length, each a big-endian Int, then tag 4, the body and closing tag 5. That is 19 fixed
     * bytes, so the eight-byte h264 becomes 27 bytes, and 1080 is written as 00 00 04 38.
     */
    private fun packet(w: Int, h: Int, body: ByteArray): ByteArray = ByteBuffer.allocate(body.size + 19)
        .put(0xFF.toByte()).put(0xFF.toByte()).put(1).putInt(w).put(2).putInt(h).put(3).putInt(body.size).put(4)
        .put(body).put(5).array()

    /** An encoder output as H264Encoder and USBEncoder hand it on: 18 bytes free in front, one behind. */
    private fun encoded() = ByteArray(h264.size + 19).also { h264.copyInto(it, 18) }

    /**
     * Read anew on each call, so assertions see the sender the activity holds at that moment, not
     * one kept from before a rotation or stop.
     */
    private fun sender() = MainActivity::class.java.getDeclaredField("mScreenProjectSender")
        .apply { isAccessible = true }.get(main) as ScreenProjectSender

    /**
     * Offsets 3 and 8 are where packet() puts the width (after FF FF and tag 1) and the height
     * (after the width and tag 2).
     */
    private fun ScreenProjectSender.size() = ByteBuffer.wrap(heads).let { it.getInt(3) to it.getInt(8) }

    private fun grantShare() {
        tap(R.id.board_cast_btn_bottom_view)
        val ask = shadowOf(main).nextStartedActivityForResult
        assertEquals(10086, ask.requestCode)
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, projectionGrant())
        TestEnv.idle()
    }

    @Test fun screenShareSendsFramedH264ToTheAccessory() {
        // Granted before start() so the link is open. In the permission test, sends made before
        // the answer write nothing.
        usb.grantPermission(accessory)
        start()
        grantShare()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals("结束共享", label())
        val sender = sender()
        assertEquals(1080 to 2400, sender.size())
        // ShadowMediaCodec encodes no mirrored screen: hand the encoder's callback a frame
        val cb = H264Encoder::class.java.getDeclaredField("mH264Cb").apply { isAccessible = true }
            .get(sender.mH264Encoder) as H264Encoder.H264Cb
        cb.cb(encoded(), 1)
        assertArrayEquals(packet(1080, 2400, h264), received(h264.size + 19))

        // A turn to 270 degrees releases the running sender, and the sender the activity holds
        // afterwards has width and height swapped, 2400 × 1080.
        MediaProjectionPushService.mRotationChangeCallBack.onRotate(270)
        assertTrue(sender.release)
        assertEquals(2400 to 1080, sender().size())
        // A second tap ends the share: the newest sender is released and the label returns.
        tap(R.id.board_cast_btn_bottom_view)
        assertTrue(sender().release)
        assertEquals("屏幕共享", label())
    }

    @Test fun incompatibleEncoderSharesAtTheStandardSize() {
        start()
        // Stored after the screen is built and before the share is granted. With it the share is
        // 1080 × 1920, not the 1080 × 2400 of the test above, and a 90-degree turn leaves that
        // size unswapped.
        SPStaticUtils.put("IS_COMPATIBLE", 2)
        grantShare()
        assertEquals(1080 to 1920, sender().size())
        MediaProjectionPushService.mRotationChangeCallBack.onRotate(90)
        assertEquals(1080 to 1920, sender().size())
    }

    @Test fun permissionAnswerOpensAndDetachCloses() {
        start()
        // Nothing granted permission, so opening the USB type only shows the refusal toast.
        assertEquals("没有权限", TestEnv.lastToast())
        val before = received(3)
        UsbAccessoryHelper.instance.send(byteArrayOf(1, 2, 3))
        assertArrayEquals(before, received(3))
        // The permission answer arrives as this broadcast; after it, a send lands at the start of
        // the file.
        app.sendBroadcast(Intent("com.cdx.yibo.accessory").putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        TestEnv.idle()
        UsbAccessoryHelper.instance.send(byteArrayOf(4, 5, 6))
        assertArrayEquals(byteArrayOf(4, 5, 6), received(3))

        // Detaching shows a toast, and the later 7, 7, 7 send leaves 4, 5, 6 in place.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED))
        TestEnv.idle()
        assertEquals("usb 已经拔出", TestEnv.lastToast())
        UsbAccessoryHelper.instance.send(byteArrayOf(7, 7, 7))
        assertArrayEquals(byteArrayOf(4, 5, 6), received(3))

        // A new intent carrying the accessory reopens it without another permission broadcast, and
        // 8, 8, 8 overwrites 4, 5, 6.
        controller.newIntent(Intent().putExtra(UsbManager.EXTRA_ACCESSORY, accessory))
        UsbAccessoryHelper.instance.send(byteArrayOf(8, 8, 8))
        assertArrayEquals(byteArrayOf(8, 8, 8), received(3))
        // the new connection is read again: the station's bytes follow what was sent
        file().appendBytes(byteArrayOf(9, 9))
        val read = LinkedBlockingQueue<ByteArray>()
        UsbAccessoryHelper.instance.startRead { read.add(it) }
        assertArrayEquals(byteArrayOf(9, 9), read.poll(5, TimeUnit.SECONDS))
    }

    @Test @Config(shadows = [PushServiceTest.InputSurfaceCodec::class])
    fun cameraAsksPermissionThenPreviewsAndItsFramesAreFramed() {
        usb.grantPermission(accessory)
        start()
        tap(R.id.camera_connect_btn_bottom_view)
        // The camera button asks for the camera permission with code 101 and keeps the preview
        // hidden until the answer.
        assertEquals(101, shadowOf(main).lastRequestedPermission.requestCode)
        val overlay = main.findViewById<View>(R.id.mCameraPreviewLayout)
        assertEquals(View.GONE, overlay.visibility)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric shows no dialog, so the shadow grants the permission and the result is
        // handed to the activity directly.
        main.onRequestPermissionsResult(101, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(View.VISIBLE, overlay.visibility)

        // The preview keeps the camera's shape in its box when the camera gives another size.
        val helper = CameraPreviewLayout::class.java.getDeclaredField("camera3Helper").apply { isAccessible = true }.get(overlay)
        val camera = Camera3Helper::class.java.getDeclaredField("preViewCallBack").apply { isAccessible = true }
            .get(helper) as Camera3Helper.PreViewCallBack
        val texture = overlay.findViewById<View>(R.id.textureView)
        // requestLayout makes each call measure anew even with an unchanged box.
        fun box(w: Int, h: Int): Pair<Int, Int> {
            overlay.requestLayout()
            overlay.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            overlay.layout(0, 0, w, h)
            return texture.layoutParams.width to texture.layoutParams.height
        }
        // The camera's long side runs along the box's height, and sizes round down. For 1920 ×
        // 1080 in 1000 × 1000, the height limits: 1000 × 1080 / 1920 = 562.5, giving 562 × 1000.
        camera.getPreView(1920, 1080)
        assertEquals(562 to 1000, box(1000, 1000))
        camera.getPreView(960, 720)
        assertEquals(750 to 1000, box(1000, 1000))
        // In a 1000 × 3000 box the width limits instead: 1000 × 960 / 720 = 1333.3 gives 1333, and
        // 1000 × 1920 / 1080 = 1777.7 gives 1777.
        assertEquals(1000 to 1333, box(1000, 3000))
        camera.getPreView(1920, 1080)
        assertEquals(1000 to 1777, box(1000, 3000))
        overlay.findViewById<View>(com.cdx.remote.control.R.id.iv_back).performClick()
        assertEquals(View.GONE, overlay.visibility)

        // TextureView never becomes available and MediaCodec gives no input surface here:
        // the sender the preview builds gets its encoder output directly
        CameraSender(1280, 720, 1280 * 720 * 3, 24).encoderListener!!.onH264(encoded(), 1, 0)
        assertArrayEquals(packet(1280, 720, h264), received(h264.size + 19))
    }
}
