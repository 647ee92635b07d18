/*
 * Starts PlayVideoActivity with a videoUrl extra and checks that its VideoView holds that URL and
 * a controller. It then walks the activity through its lifecycle and expects the player state to
 * follow. The player is playing after idle, paused on pause and playing again on resume. After
 * back, pause, stop and destroy it ends idle. Private BaseVideoView fields are read by reflection.
 */
package com.obratec.helper.ui

import android.content.Intent
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import xyz.doikki.videoplayer.player.BaseVideoView
import xyz.doikki.videoplayer.player.VideoView

/** PlayVideoActivity plays the videoUrl it is started with. */
@RunWith(RobolectricTestRunner::class)
class PlayVideoTest {
    @Test fun playsTheUrlWithItsControllerAndFollowsTheLifecycle() {
        TestEnv.setUp()
        val url = "http://127.0.0.1:1/clip.mp4"
        // ShadowMediaPlayer plays only sources it is told about
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity::class.java).putExtra("videoUrl", url)
        val controller = Robolectric.buildActivity(PlayVideoActivity::class.java, intent).setup()
        val player = controller.get().findViewById<VideoView>(R.id.player)
        // The lookup uses BaseVideoView because the field is declared in that base class, and
        // getDeclaredField would not find it through VideoView.
        assertEquals(url, BaseVideoView::class.java.getDeclaredField("mUrl").apply { isAccessible = true }.get(player))
        assertNotNull(BaseVideoView::class.java.getDeclaredField("mVideoController").apply { isAccessible = true }.get(player))
        // Idling lets the shadow player finish preparing and start.
        TestEnv.idle()
        assertEquals(VideoView.STATE_PLAYING, player.currentPlayState)
        controller.pause()
        assertEquals(VideoView.STATE_PAUSED, player.currentPlayState)
        controller.resume()
        assertEquals(VideoView.STATE_PLAYING, player.currentPlayState)
        // Back alone finishes the activity; the remaining lifecycle steps are driven by the
        // controller.
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        // Tearing the activity down leaves the player idle.
        assertEquals(VideoView.STATE_IDLE, player.currentPlayState)
    }
}
