/*
 * Plays the video whose URL arrives in the videoUrl intent extra, using a VideoView with a
 * standard controller plus a VOD control component. Playback starts at the end of onCreate and
 * then follows the activity lifecycle through pause, resume and release.
 */
package com.obratec.helper.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.obratec.helper.R

import xyz.doikki.videocontroller.StandardVideoController
import xyz.doikki.videocontroller.component.VodControlView
import xyz.doikki.videoplayer.player.VideoView

class PlayVideoActivity : AppCompatActivity() {
    private lateinit var player: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_video)
        player = findViewById(R.id.player)
        // A missing extra passes null to setUrl.
        player.setUrl(intent.getStringExtra("videoUrl"))
        val controller = StandardVideoController(this)
        controller.addControlComponent(VodControlView(this))

        controller.setCanChangePosition(true)
        controller.setEnableInNormal(true)
        controller.setGestureEnabled(true)
        controller.setAdaptCutout(true)
        controller.setDoubleTapTogglePlayEnabled(true)
        player.setVideoController(controller)

        player.start()
    }

    override fun onPause() {
        super.onPause()
        player.pause()
    }

    override fun onResume() {
        super.onResume()
        player.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        player.release()
    }

    /**
     * Back goes to the player first; the activity handles it only when player.onBackPressed
     * returns false.
     */
    override fun onBackPressed() {
        if (!player.onBackPressed()) {
            super.onBackPressed()
        }
    }
}
