/*
 * An activity that loads the URL from the "linkUrl" extra into a WebView placed inside a
 * ScrollView and shows the "title" extra as its heading. It pushes itself onto ActivityStack in
 * onCreate and removes itself in onDestroy. Both the on-screen back icon and the hardware back key
 * step back through the WebView history first and leave the screen only when no history remains.
 */
package com.galrenex.remotegateway.business.common

import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.log.FileLogger
import com.galrenex.remotegateway.R
import com.galrenex.remotegateway.business.ActivityStack

class WebViewScreen : AppCompatActivity() {

    /**
     * Set in onCreate; both back handlers depend on it.
     */
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webview_layout)
        ActivityStack.instanceLazy.push(this)
        val container = findViewById<ScrollView>(R.id.container)
        // Built in code and sized to fill the container.
        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val titleText: TextView = findViewById(R.id.webview_title)
        val backPress: ImageView = findViewById(R.id.webview_back_press)
        backPress.setOnClickListener {
            if (webView!!.canGoBack()) {
                webView!!.goBack()
            } else {
                finish()
            }
        }

        container.addView(webView)
        // Both extras are required, and a missing one throws here.
        val linkUrl: String = intent.getStringExtra("linkUrl")!!
        val title: String = intent.getStringExtra("title")!!
        titleText.text = title
        FileLogger.info("WebViewActivity", "linkUrl:$linkUrl")
        webView!!.loadUrl(linkUrl)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the push made in onCreate so ActivityStack stays in sync.
        ActivityStack.instanceLazy.remove(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When history exists, returning true consumes the key; otherwise the default handling
        // runs.
        if (keyCode ==  KeyEvent.KEYCODE_BACK) {
            if (webView!!.canGoBack()) {
                webView!!.goBack()
                return true;
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
