// Stand-in for the code the retired Kotlin Android Extensions plugin generated for
// res/layout/activity_login.xml (`import kotlinx.android.synthetic.main.activity_login.*`):
// one extension property per view id, looked up in the activity, typed as in the layout.

package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obratec.helper.R

val Activity.iv_main_back: ImageView get() = findViewById(R.id.iv_main_back)
val Activity.edit_phone: EditText get() = findViewById(R.id.edit_phone)
val Activity.iv_clear: ImageView get() = findViewById(R.id.iv_clear)
val Activity.group_pwd: LinearLayout get() = findViewById(R.id.group_pwd)
val Activity.edit_psd: EditText get() = findViewById(R.id.edit_psd)
val Activity.group_verify: LinearLayout get() = findViewById(R.id.group_verify)
val Activity.edit_code: EditText get() = findViewById(R.id.edit_code)
val Activity.btn_send_code: Button get() = findViewById(R.id.btn_send_code)
val Activity.tv_login_by_other: TextView get() = findViewById(R.id.tv_login_by_other)
val Activity.tv_forget: TextView get() = findViewById(R.id.tv_forget)
val Activity.btn_login: Button get() = findViewById(R.id.btn_login)
val Activity.cb_policy: CheckBox get() = findViewById(R.id.cb_policy)
val Activity.tv_protocol: TextView get() = findViewById(R.id.tv_protocol)
