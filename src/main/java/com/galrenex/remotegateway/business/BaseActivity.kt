package com.galrenex.remotegateway.business

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.device.AppPrefs
import com.galrenex.remotegateway.R
import com.galrenex.remotegateway.business.common.DialogBuilder
import com.galrenex.remotegateway.business.common.DialogHelper
import com.galrenex.remotegateway.business.login.LoginScreen

/**
 * A screen of a logged-in session: it is on ActivityStack while it exists, and shows the
 * session-expired dialog, at once or, when the session ended in the background, once it is back.
 */
open class BaseActivity : AppCompatActivity() {
    val presenter: AppPrefs by lazy { AppPrefs(this) }

    private var sessionExpired = false

    fun setSessionExpired(expired: Boolean) {
        sessionExpired = expired
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStack.instanceLazy.push(this)
    }

    override fun onResume() {
        super.onResume()
        if (sessionExpired) {
            sessionExpired = false
            showSessionExpireDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.instanceLazy.remove(this)
    }

    /**
     * Its button logs out: the login is cleared, every screen finished and the login screen opened.
     */
    fun showSessionExpireDialog() {
        DialogHelper(this).showMessageDialog(
            getString(R.string.app_name),
            getString(R.string.session_expired),
            getString(R.string.dialog_submit_message),
            object : DialogBuilder.DialogListener {
                override fun onConfirm() {
                    presenter.setLogin(false)
                    ActivityStack.instanceLazy.finishAll()
                    startActivity(Intent(this@BaseActivity, LoginScreen::class.java))
                }

                override fun cancel() {
                }
            })
    }
}
