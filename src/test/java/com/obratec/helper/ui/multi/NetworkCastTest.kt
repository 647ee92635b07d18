/*
 * Exercises the Cast tab in network mode. It covers screen share through ScreenRecorder's capture
 * request, the camera preview through the engine api and MyVideoRenderer, and the panel's clarity,
 * mic and cast-type buttons. setUp logs in, builds MainActivity and opens the third tab. share()
 * taps the share button and answers the capture request with the given result; tests use it to
 * reach a sharing state. The room, user id, capture and kick-out state are read back through the
 * api object to check what the fragment set. tearDown destroys whichever activity the controller
 * holds at the end.
 */
package com.obratec.helper.ui.multi

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alvivan.voiceengine.ScreenRecorder
import com.alvivan.voiceengine.api
import com.alvivan.voiceengine.video.SurfaceViewRenderer
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.elderix.libbase.http.utils.HttpUtil
import com.obratec.helper.App
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.manager.UserManager
import com.obratec.helper.model.UserData
import com.obratec.helper.model.event.LoginOutEvent
import com.obratec.helper.ui.MainActivity
import com.obratec.helper.usbpushlib.helper.MediaProjectionPushHelper
import com.obratec.helper.youmi.MyVideoRenderer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The Cast tab's network type shares the screen and the camera through YoumiManager and the SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1440dp-h3200dp-mdpi")
class NetworkCastTest {
    private lateinit var user: UserData
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private lateinit var cast: CastFragment

    @Before fun setUp() {
        TestEnv.setUp()
        user = TestEnv.loginAs()
        // Set to 0 before the activity is built, so every test starts MainActivity with the same
        // value in this static field.
        App.pW = 0
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        main.findViewById<View>(R.id.llc_3).performClick()
        TestEnv.idle()
        // single() fails unless the tab added exactly one CastFragment.
        cast = main.supportFragmentManager.fragments.filterIsInstance<CastFragment>().single()
    }

    @After fun tearDown() {
        controller.pause().stop().destroy()
    }

    private fun tap(id: Int) {
        Thread.sleep(310) // the fragment ignores taps within 300 ms of the last
        cast.requireView().findViewById<View>(id).performClick()
        TestEnv.idle()
    }

    private fun label() = cast.requireView().findViewById<TextView>(R.id.board_cast_label).text.toString()

    /** Taps "screen share" and answers the capture request with [result]. */
    private fun share(result: Int): Intent {
        tap(R.id.board_cast_btn_bottom_view)
        val ask = shadowOf(main).nextStartedActivityForResult
        assertEquals(ScreenRecorder.SCREEN_RECODER_REQUEST_CODE, ask.requestCode)
        // A granted request gets an empty data Intent; a refusal gets null data.
        shadowOf(main).receiveResult(ask.intent, result, if (result == Activity.RESULT_OK) Intent() else null)
        TestEnv.idle()
        return ask.intent
    }

    @Test fun screenShareJoinsTheUsersRoomAndEndsOnTheSecondTap() {
        tap(R.id.board_cast_btn_bottom_view)
        val ask = shadowOf(main).nextStartedActivityForResult
        assertEquals(ScreenRecorder.SCREEN_RECODER_REQUEST_CODE, ask.requestCode)
        // A dialog is showing while the capture request is pending.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(user.user.user_streaming_room_id, api.getRoomId())
        // The user id is the prefix plus the md5 of mobile and device id, so it depends on both
        // the mobile and the device.
        assertEquals("an_ybsj_" + HttpUtil.md5(user.user.mobile + DeviceUtils.getUniqueDeviceId()), api.getUserId())
        // 1440 x 3200 portrait is capped at 1080 wide, keeping the ratio
        assertEquals(1080, ScreenRecorder.getShareWidth())
        // 1080 / 1440 = 0.75, and 3200 × 0.75 = 2400.
        assertEquals(2400, ScreenRecorder.getShareHeight())

        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, Intent())
        TestEnv.idle()
        assertTrue(ScreenRecorder.isScreenRecording())
        // Granting closes the pending dialog, and the label switches to the end-share text.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("结束共享", label())

        // A second tap on the same button stops recording and restores the label.
        tap(R.id.board_cast_btn_bottom_view)
        assertFalse(ScreenRecorder.isScreenRecording())
        assertEquals("屏幕共享", label())
    }

    @Test fun refusedCaptureLeavesTheLabelAndTheNextTapAsksAgain() {
        share(Activity.RESULT_CANCELED)
        assertFalse(ScreenRecorder.isScreenRecording())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("屏幕共享", label())
        // share asserts the request code again, so the refused tap left nothing running and this
        // tap makes a new request.
        share(Activity.RESULT_OK)
        assertEquals("结束共享", label())
    }

    @Test fun logoutStopsTheShare() {
        share(Activity.RESULT_OK)
        // The logout event alone stops recording; the share can be started again afterwards.
        EventBus.getDefault().post(LoginOutEvent())
        TestEnv.idle()
        assertFalse(ScreenRecorder.isScreenRecording())
        assertEquals("屏幕共享", label())
        share(Activity.RESULT_OK)
        assertEquals("结束共享", label())
    }

    @Test fun cameraStopsTheShareAndDrawsEngineFramesUntilBack() {
        share(Activity.RESULT_OK)
        // Opening the camera ends the running screen share first.
        tap(R.id.camera_connect_btn_bottom_view)
        assertFalse(ScreenRecorder.isScreenRecording())
        assertEquals("屏幕共享", label())
        val overlay = main.findViewById<View>(R.id.mCameraPreviewYoumiLayout)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertTrue(api.isCapturing())
        // 300 ms of looper time lets the engine deliver camera frames to the overlay's renderer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val renderer = overlay.findViewById<SurfaceViewRenderer>(R.id.mSurfaceViewRenderer)
        assertTrue(renderer.frameCount > 0)
        // Frames arrive at the engine's camera width.
        assertEquals(api.CAMERA_WIDTH, renderer.lastFrame.width)

        val front = api.isFrontCamera()
        overlay.findViewById<View>(R.id.iv_turn_camera).performClick()
        // The turn button switches between the front and back camera.
        assertNotEquals(front, api.isFrontCamera())
        overlay.findViewById<View>(com.cdx.remote.control.R.id.iv_back).performClick()
        assertEquals(View.GONE, overlay.visibility)
        // Back hides the overlay and stops capture, after which screen share works again.
        assertFalse(api.isCapturing())
        share(Activity.RESULT_OK)
        assertEquals("结束共享", label())

        // Once the screen is gone its renderer gets no more frames.
        controller.pause().stop().destroy()
        // The count is read after the activity is destroyed, and then one frame is pushed straight
        // into the renderer singleton.
        val drawn = renderer.frameCount
        MyVideoRenderer.getInstance().onVideoFrameCallback("", ByteArray(6), 0, 2, 2, 6, 0)
        val after = renderer.frameCount
        // A fresh activity gives tearDown a live controller to destroy. Both counts were read
        // before it was built, so its renderer cannot affect them.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(drawn, after)
    }

    @Test fun kickedShowsOtherDeviceDialogAndOkLogsOut() {
        share(Activity.RESULT_OK)
        // The engine's kick-out reaches the fragment, which shows the other-device message.
        api.kickOut()
        TestEnv.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.login_in_other_device), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestEnv.idle()
        assertFalse(UserManager.getInstance().isLogin())
    }

    @Test fun panelClarityMicTypeAndProbe() {
        // setUp leaves a nonzero IS_COMPATIBLE stored.
        assertNotEquals(0, SPStaticUtils.getInt("IS_COMPATIBLE", 0))
        tap(R.id.clarity_btn_bottom_view)
        assertEquals(View.VISIBLE, cast.requireView().findViewById<View>(R.id.cast_clarity_group).visibility)
        tap(R.id.clarity_super_view)
        assertEquals("超清", cast.requireView().findViewById<TextView>(R.id.clarity_btn).text.toString())
        val lit = listOf(R.id.clarity_blue_view, R.id.clarity_super_view, R.id.clarity_high_view)
            .map { (cast.requireView().findViewById<View>(it).background as ColorDrawable).color != 0 }
        assertEquals(listOf(false, true, false), lit)

        val mic = cast.requireView().findViewById<android.widget.ImageView>(R.id.mic_imageView)
        tap(R.id.mic_btn_bottom_view)
        // Each mic tap toggles the icon, first to open, then back to closed.
        assertEquals(R.mipmap.casticon_open_mic, shadowOf(mic.drawable).createdFromResId)
        tap(R.id.mic_btn_bottom_view)
        assertEquals(R.mipmap.casticon_close_mic, shadowOf(mic.drawable).createdFromResId)

        // USB type: "screen share" now asks for the projection of the USB path
        tap(R.id.cast_style_btn)
        assertEquals("USB", cast.requireView().findViewById<TextView>(R.id.cast_style_btn).text.toString())
        tap(R.id.board_cast_btn_bottom_view)
        // In USB mode, the share tap asks for a media projection under the USB helper's request
        // code instead of ScreenRecorder's.
        assertEquals(MediaProjectionPushHelper.REQUEST_CODE, shadowOf(main).nextStartedActivityForResult.requestCode)
        // A second style tap switches back to network casting.
        tap(R.id.cast_style_btn)
        assertEquals("网络投屏", cast.requireView().findViewById<TextView>(R.id.cast_style_btn).text.toString())
    }
}
