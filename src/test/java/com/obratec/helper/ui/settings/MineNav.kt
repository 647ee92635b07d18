package com.obratec.helper.ui.settings

import android.app.Activity
import android.view.View
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app from its start to the Mine tab, and the screens it opens by intent. */
object MineNav {
    lateinit var main: ActivityController<MainActivity>

    /** Starts MainActivity and taps the fourth tab; returns the Mine fragment. */
    fun openMine(): MineFragment {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestEnv.idle()
        main.get().findViewById<View>(R.id.llc_4).performClick()
        TestEnv.idle()
        return main.get().supportFragmentManager.fragments.first { it is MineFragment } as MineFragment
    }

    /** Mine's Settings row; returns the Settings fragment it adds. */
    fun openSettings(mine: MineFragment): SettingFragment {
        mine.requireView().findViewById<View>(R.id.system_set).performClick()
        TestEnv.idle()
        return mine.childFragmentManager.fragments.first { it is SettingFragment } as SettingFragment
    }

    /** Builds the activity the app last started, with its intent. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(type: Class<T>): ActivityController<T> {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        check(intent.component!!.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Main comes back to the front after a screen it started has closed. */
    fun backToMain() {
        main.pause().stop().restart().start().resume()
        TestEnv.idle()
    }
}
