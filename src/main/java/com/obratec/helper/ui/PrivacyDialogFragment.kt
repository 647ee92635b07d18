/*
 * Builds a consent dialog from the dialog_privacy layout and turns three fixed phrases in its text
 * into links that open pages in H5WebActivity. Agree stores "agreed" as true in the host
 * activity's private preferences, dismisses, and runs the callback from setOnAgreeCallback.
 * Disagree stores false, dismisses and finishes the host activity. The callback is read only when
 * agree is tapped, so setting it any time before then is enough.
 */
package com.obratec.helper.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.obratec.helper.R
import com.obratec.helper.common.HttpReqUrl
import com.obratec.helper.ui.web.H5WebActivity

class PrivacyDialogFragment : DialogFragment() {

  /**
   * The callback lives only in this instance and is not saved with the fragment state, so after a
   * recreation the host has to set it again.
   */
  private var onAgreeCallback: (() -> Unit)? = null

  fun setOnAgreeCallback(callback: () -> Unit) {
    onAgreeCallback = callback
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(requireActivity())
    val inflater = requireActivity().layoutInflater
    val view = inflater.inflate(R.layout.dialog_privacy, null)
    val contentTextView = view.findViewById<TextView>(R.id.text_content)

    val content = contentTextView.text
    val spannableString = SpannableString(content)

//  隐私权政策
    val privacyClickableSpan = object : ClickableSpan() {
      override fun onClick(widget: View) {
        H5WebActivity.start("https://privacy.qq.com/document/preview/fc748b3d96224fdb825ea79e132c1a56", 1)
      }

      override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.BLUE
        ds.isUnderlineText = false
      }
    }

//  隐私协议
    val privacyProtocolClickableSpan = object : ClickableSpan() {
      override fun onClick(widget: View) {
        H5WebActivity.start(HttpReqUrl.PRIVACY_PROTOCOL, 1)
      }

      override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.BLUE
        ds.isUnderlineText = false
      }
    }

//  用户协议
    val userProtocolClickableSpan = object : ClickableSpan() {
      override fun onClick(widget: View) {
        H5WebActivity.start(HttpReqUrl.USER_PROTOCOL, 1)
      }

      override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.BLUE
        ds.isUnderlineText = false
      }
    }

    // The layout text must contain each phrase, because indexOf gives -1 when it is missing and
    // setSpan then rejects the negative start. For example, a start of 10 gives an end of 16,
    // since the bracketed phrase has six characters.
    val privacyProtocolStartIndex = content.indexOf("《隐私协议》")
    val privacyProtocolEndIndex = privacyProtocolStartIndex + "《隐私协议》".length
    spannableString.setSpan(
      privacyProtocolClickableSpan,
      privacyProtocolStartIndex,
      privacyProtocolEndIndex,
      Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    val userProtocolStartIndex = content.indexOf("《用户协议》")
    val userProtocolEndIndex = userProtocolStartIndex + "《用户协议》".length
    spannableString.setSpan(
      userProtocolClickableSpan,
      userProtocolStartIndex,
      userProtocolEndIndex,
      Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )


    // The address to make clickable is searched for in the same text, so the literal here has to
    // match the one passed to H5WebActivity above character for character.
    val privacyStartIndex = spannableString.indexOf("https://privacy.qq.com/document/preview/fc748b3d96224fdb825ea79e132c1a56")
    val privacyEndIndex = privacyStartIndex + "https://privacy.qq.com/document/preview/fc748b3d96224fdb825ea79e132c1a56".length
    spannableString.setSpan(
      privacyClickableSpan,
      privacyStartIndex,
      privacyEndIndex,
      Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )


    contentTextView.text = spannableString
    // Without LinkMovementMethod the TextView does not send taps to ClickableSpans, and the links
    // would do nothing.
    contentTextView.movementMethod = LinkMovementMethod.getInstance()

    // Activity.getPreferences names its file after the activity class, so this flag is shared only
    // with code that reads getPreferences from that same activity.
    val preferences = requireActivity().getPreferences(Context.MODE_PRIVATE)
    // Both buttons write through this one editor. apply updates the in-memory value at once and
    // writes it to disk later.
    val editor = preferences.edit()

    view.findViewById<Button>(R.id.button_agree).setOnClickListener {
      editor.putBoolean("agreed", true)
      editor.apply()
      dismiss()
      onAgreeCallback?.invoke()
    }

    view.findViewById<Button>(R.id.button_disagree).setOnClickListener {
      editor.putBoolean("agreed", false)
      editor.apply()
      dismiss()
      activity?.finish()
    }

    builder.setView(view)
    return builder.create()
  }
}
