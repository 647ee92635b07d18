/*
 * Reads the "agreed" flag from this activity's private preferences on every create. When it is
 * set, the activity moves straight on to MainActivity and finishes. When it is not set, the
 * activity shows the privacy dialog, or takes up one the system restored, and its agree callback
 * does the same move on.
 */
package com.obratec.helper.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obratec.helper.R

class SplashActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.layout_activity_splash)

    showPrivacyDialog()
  }

  private fun showPrivacyDialog() {
    val preferences = getPreferences(MODE_PRIVATE)
    val agreed = preferences.getBoolean("agreed", false)
    if (!agreed) {
      // After a recreation the restored dialog is taken up again instead of showing a second one.
      val dialogFragment = supportFragmentManager.findFragmentByTag("PrivacyDialogFragment") as PrivacyDialogFragment?
        ?: PrivacyDialogFragment().also { it.show(supportFragmentManager, "PrivacyDialogFragment") }
      // The callback is set again on every create because the restored fragment does not keep the
      // lambda.
      dialogFragment.setOnAgreeCallback {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
      }
    }else{
      startActivity(Intent(this, MainActivity::class.java))
      finish()
    }

  }
}
