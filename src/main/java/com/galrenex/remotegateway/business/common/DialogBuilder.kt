/*
 * Builds a modal dialog from a caller-supplied layout that must hold views with the ids title,
 * content, confirm and cancel. The setters only store text and a listener. build reads those
 * stored values once, fills in or hides the views, wires the buttons and creates the Dialog with
 * the given theme. Call the setters, then build, then show: show and dismiss do nothing until
 * build has set the dialog.
 */
package com.galrenex.remotegateway.business.common

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.galrenex.remotegateway.R

/**
 * 弹窗。
 */
class DialogBuilder(context: Context?) {
    private var title: String? = null
    private var content: String? = null
    private var confirmText: String? = null
    private var cancelText: String? = null
    private var listener: DialogListener? = null
    /**
     * Null until build runs; each later build call replaces it, so show and dismiss act on the
     * newest dialog.
     */
    private var dialog: Dialog? = null

    /**
     * A callback is attached to a button only when both the listener and that button's text are
     * set.
     */
    interface DialogListener {
        fun onConfirm()
        fun cancel()
    }

    /**
     * Values are read at call time, so setter calls made after build change nothing unless build
     * is called again.
     */
    fun build(context: Context?, layout: Int, style: Int): DialogBuilder {
        val inflater: LayoutInflater =
            context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(layout, null)
        // A null title hides the view with GONE, while an empty string still leaves it visible;
        // content follows the same rule.
        if (title != null) {
            val titleView: TextView = view.findViewById<TextView>(R.id.title)
            titleView.text = title
        } else {
            val titleView: TextView = view.findViewById<TextView>(R.id.title)
            titleView.visibility = View.GONE
        }
        if (content != null) {
            val contentView: TextView = view.findViewById(R.id.content) as TextView
            contentView.text = content
        } else {
            val contentView: TextView = view.findViewById(R.id.content) as TextView
            contentView.visibility = View.GONE
        }
        // A null button text keeps the layout's own label.
        if (confirmText != null) {
            val confirmTextView: Button = view.findViewById(R.id.confirm) as Button
            confirmTextView.text = confirmText
        }
        if (cancelText != null) {
            val cancelTextView: Button = view.findViewById(R.id.cancel) as Button
            cancelTextView.text = cancelText
        }
        // For example, with a listener set but confirmText null, the confirm button keeps its
        // layout text and gets no click handler.
        if (listener != null && confirmText != null) {
            view.findViewById<Button>(R.id.confirm).setOnClickListener { listener!!.onConfirm() }
        }
        if (listener != null && cancelText != null) {
            view.findViewById<Button>(R.id.cancel).setOnClickListener { listener!!.cancel() }
        }
        dialog = Dialog(context, style).apply {

            setContentView(view)
        }
        // The back key and outside taps cannot close it, so it closes only through dismiss,
        // usually called from the listener.
        dialog!!.setCancelable(false)
        return this
    }

    /**
     * cancel also closes the dialog.
     */
    fun dismiss() {
        dialog?.cancel()
    }

    /**
     * Each setter returns this so that calls can be chained before build.
     */
    fun setCancelText(cancelText: String?): DialogBuilder {
        this.cancelText = cancelText
        return this
    }

    fun setConfirmText(confirmText: String?): DialogBuilder {
        this.confirmText = confirmText
        return this
    }

    fun setContent(content: String?): DialogBuilder {
        this.content = content
        return this
    }

    fun setListener(listener: DialogListener?): DialogBuilder {
        this.listener = listener
        return this
    }

    fun setTitle(title: String?): DialogBuilder {
        this.title = title
        return this
    }

    fun show() {
        dialog?.show()
    }

}
