/*
 * Keeps at most one loading dialog open across the app, held in a companion field. show closes any
 * instance that is showing, then builds a new one with a fixed style and layout and an optional
 * message. dismiss closes it and clears the field. When the user cancels, the shared cancel
 * listener dismisses the held instance. Exceptions inside show and dismiss are logged instead of
 * thrown.
 */
package com.galrenex.remotegateway.business.common

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import app.log.FileLogger
import com.galrenex.remotegateway.R

/**
 * A null context throws here; show catches this and logs it.
 */
class LoadingDialog(context: Context?, style: Int) : Dialog(context!!, style) {
    /**
     * One shared object is used for every instance, and it always acts on whatever instance is
     * currently held.
     */
    object LoadingCancelListener: DialogInterface.OnCancelListener{
        override fun onCancel(di: DialogInterface?) {
            if (instance != null) {
                instance!!.dismiss()
            }
        }
    }

    companion object {
        /**
         * The dialog managed by show and dismiss; it is null when none is open.
         */
        private var instance: LoadingDialog? = null

        /**
         * Returns early when nothing is held, so repeated calls only write a log line.
         */
        fun dismiss() {
            FileLogger.warn("LoadingDialog", "dismissLoadingProgress")
            try {
                if (instance == null) {
                    return
                }
                instance!!.dismiss()
                instance = null
            } catch (e: Exception) {
                FileLogger.logException("LoadingDialog", e)
            }
        }

        fun show(context: Context?, message: CharSequence?, cancelable: Boolean) {
            try {
                FileLogger.warn("LoadingDialog", "showLoadingProgress")
                // Only an instance that is showing gets closed first; one that is held but hidden
                // is simply replaced by the next line.
                if (instance != null && instance!!.isShowing) {
                    FileLogger.warn("LoadingDialog", "LoadingDialog repeat message:$message")
                    instance!!.dismiss()
                    instance = null
                }

                instance = LoadingDialog(context, R.style.loading_dialog)

                instance!!.run {
                    setCanceledOnTouchOutside(false)
                    setTitle("")
                    setContentView(R.layout.loading_dialog_layout)
                    // The transparent window background leaves only the layout's own drawing
                    // visible.
                    window!!.setBackgroundDrawableResource(android.R.color.transparent)
                    // A null or empty message hides the text view instead of showing a blank line.
                    if (message == null || TextUtils.isEmpty(message)) {
                        findViewById<TextView>(R.id.loading_tv).visibility = View.GONE
                    } else {
                        val txt: TextView = findViewById(R.id.loading_tv)
                        txt.text = message
                    }
                    // cancelable decides whether the back key can close it; outside taps never
                    // can.
                    setCancelable(cancelable)
                    setOnCancelListener(LoadingCancelListener)
                    show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FileLogger.warn("LoadingDialog", "showLoadingProgress exception:${e.message}")
            }
        }
    }
}
