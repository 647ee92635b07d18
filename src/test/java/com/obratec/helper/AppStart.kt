/*
 * Drives a first launch end to end. TestEnv starts the local servers, SplashActivity shows its
 * privacy dialog, and a click on agree makes the splash start MainActivity. That started intent is
 * replayed into a new MainActivity. The main looper is idled between steps so fragment commits and
 * server answers are handled. texts and snapshot only read and draw the finished window.
 */
package com.obratec.helper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.obratec.helper.ui.MainActivity
import com.obratec.helper.ui.PrivacyDialogFragment
import com.obratec.helper.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: the stand-in servers, then the launcher under Robolectric (the app's host here),
 * through the privacy dialog to the main screen; prints the visible texts and writes target/start.png.
 * Not part of the test run (no *Test name): `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        TestEnv.setUp()
        println("API stand-in ${TestEnv.api.baseUrl}, push stand-in ${TestEnv.push.baseUrl}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Idling lets the dialog fragment's transaction commit, so the tag lookup below finds it.
        TestEnv.idle()
        // If the splash did not show the dialog under this tag, the cast of null fails here.
        val dialog = splash.supportFragmentManager.findFragmentByTag("PrivacyDialogFragment") as PrivacyDialogFragment
        val dialogView = dialog.dialog!!.window!!.decorView
        println("== privacy dialog ==\n" + texts(dialogView).joinToString("\n"))
        dialogView.findViewById<Button>(R.id.button_agree).performClick()
        TestEnv.idle()
        // Robolectric does not launch started activities by itself, so the intent the splash
        // started is taken from its shadow and built by hand.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // The condition holds on the first check, so this idles the main looper exactly once.
        TestEnv.waitFor { true }
        println("== main screen ==\n" + texts(main.window.decorView).joinToString("\n"))
        snapshot(main, File("target/start.png"))
        println("screenshot: target/start.png")
    }

    private fun texts(v: View): List<String> = when {
        // isShown also checks ancestors, so a hidden container drops its whole subtree.
        !v.isShown -> emptyList()
        // Buttons extend TextView, so their labels are printed too; blank texts are dropped.
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun snapshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        // Bitmap.createBitmap rejects a zero width or height, which a window not yet laid out
        // would give.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target folder must already exist, or opening the stream fails.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
