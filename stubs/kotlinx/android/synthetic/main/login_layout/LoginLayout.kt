/*
 * Stand-in for the kotlin-android-extensions synthetic properties of login_layout, whose compiler
 * plugin no longer runs: each property looks its view up in the activity.
 */
package kotlinx.android.synthetic.main.login_layout

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.galrenex.remotegateway.R

val Activity.accountEd: EditText get() = findViewById(R.id.accountEd)
val Activity.passwordEd: EditText get() = findViewById(R.id.passwordEd)
val Activity.countryEd: EditText get() = findViewById(R.id.countryEd)
val Activity.ibPasswordVisibility: ImageView get() = findViewById(R.id.ibPasswordVisibility)
val Activity.ibClearAccount: ImageView get() = findViewById(R.id.ibClearAccount)
val Activity.login: Button get() = findViewById(R.id.login)
val Activity.user_privacy_cb: CheckBox get() = findViewById(R.id.user_privacy_cb)
val Activity.tvRegister: TextView get() = findViewById(R.id.tvRegister)
