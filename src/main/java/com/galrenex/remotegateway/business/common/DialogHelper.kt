/*
 * Builds the app's dialogs from three layouts through the private show(). It fills a DialogBuilder
 * with the title, the content and one or two button texts, then swaps the caller's listener for a
 * wrapper. Because of the wrapper, callers never dismiss dialogs themselves, and passing a null
 * listener gives a dialog that only closes. showToast and hideLoading do not use DialogBuilder;
 * they drive LoadingDialog instead.
 */
package com.galrenex.remotegateway.business.common

import android.content.Context
import com.galrenex.remotegateway.R

/**
 * The app's dialogs. Each button closes its dialog, then calls the listener, if any.
 */
class DialogHelper(private val context: Context) {

    /**
     * Shows the loading dialog with this text until hideLoading.
     */
    fun showToast(text: String) {
        LoadingDialog.show(context, text, false)
    }

    fun hideLoading() {
        LoadingDialog.dismiss()
    }

    fun showWarningConfirmDialog(text: String, button: String) {
        // Uses the single-button layout with no title and no listener, so its button only closes
        // the dialog.
        show(R.layout.dialog_single_layout, null, text, button, null, null)
    }

    fun showPrivacyDialog(title: String, content: String, agree: String, disagree: String,
                          listener: DialogBuilder.DialogListener) {
        // Agree maps to onConfirm and disagree maps to cancel on the caller's listener.
        show(R.layout.dialog_privacy_layout, title, content, agree, disagree, listener)
    }

    /**
     * Tells the user where accounts are made.
     */
    fun showDownloadDialog() {
        show(R.layout.dialog_single_layout, null, context.getString(R.string.register_tips),
            context.getString(R.string.dialog_submit_message), null, null)
    }

    /**
     * The first button calls onConfirm, the second cancel.
     */
    fun showConfirmDialog(content: String, first: String, second: String,
                          listener: DialogBuilder.DialogListener) {
        show(R.layout.dialog_layout, null, content, first, second, listener)
    }

    fun showMessageDialog(title: String, content: String, button: String,
                          listener: DialogBuilder.DialogListener?) {
        show(R.layout.dialog_single_layout, title, content, button, null, listener)
    }

    fun showTipDialog() {
        show(R.layout.dialog_single_layout, context.getString(R.string.tip_title),
            context.getString(R.string.tip_content), context.getString(R.string.dialog_submit_message), null, null)
    }

    /**
     * Null title or cancel text is passed through to DialogBuilder unchanged. The callers in this
     * class pass a null cancel only with the single-button layout.
     */
    private fun show(layout: Int, title: String?, content: String, confirm: String, cancel: String?,
                     listener: DialogBuilder.DialogListener?) {
        val builder = DialogBuilder(context)
        // The wrapper listener below captures builder, so each button dismisses the same dialog
        // that this call built.
        builder.setTitle(title)
            .setContent(content)
            .setConfirmText(confirm)
            .setCancelText(cancel)
            .setListener(object : DialogBuilder.DialogListener {
                override fun onConfirm() {
                    // The dialog is dismissed before the caller's listener runs. A listener that
                    // finishes every screen, as BaseActivity's session dialog does, therefore does
                    // so with this dialog already closed.
                    builder.dismiss()
                    listener?.onConfirm()
                }

                override fun cancel() {
                    builder.dismiss()
                    listener?.cancel()
                }
            })
            .build(context, layout, R.style.dialog)
            .show()
    }
}
