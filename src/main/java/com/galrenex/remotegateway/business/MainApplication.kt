/*
 * Sets up process-wide state when the app starts. It points FileLogger at gateway.log in the app's
 * files directory and registers a tracker that keeps the static isForeground flag current from
 * activity start and stop callbacks. It then requests the page URLs for the device's language and
 * saves them in AppPrefs. The log path is set first, so anything logged during the rest of
 * startup, including a failed URL request, reaches the file.
 */
package com.galrenex.remotegateway.business

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.device.AppPrefs
import app.device.LocaleInfo
import app.log.FileLogger
import app.net.api.ApiCallback
import app.net.api.ApiRequest
import org.json.JSONObject
import java.io.File

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        FileLogger.logFilePath = File(filesDir, "gateway.log").path
        registerActivityLifecycleCallbacks(ForegroundTracker())
        fetchPageUrls()
    }

    /**
     * Stores the privacy policy, user agreement and about page URLs for the device's language.
     */
    private fun fetchPageUrls() {
        val prefs = AppPrefs(this)
        ApiRequest.get(ApiRequest.buildCmsBatchUrl(LocaleInfo.instance.getLanguageCode()), object : ApiCallback {
            override fun onSuccess(response: JSONObject?) {
                // A null response, or one without a "data" object, leaves the saved URLs as they
                // were. A key missing inside data is saved as "", because optString returns the
                // empty string.
                val data = response?.optJSONObject("data") ?: return
                prefs.privacyUrl = data.optString("privacy")
                prefs.userAgreementUrl = data.optString("userAgreement")
                prefs.aboutUrl = data.optString("about")
            }

            override fun onFailure(e: Exception?) {
                FileLogger.warn("MainApplication", "cms batch fail " + e?.message)
            }
        })
    }

    /**
     * The app is in the foreground while at least one of its screens is started.
     */
    private class ForegroundTracker : ActivityLifecycleCallbacks {
        /**
         * Keeps a count rather than a single flag because during a switch between screens the new
         * one starts before the old one stops. For example, the count goes 1, then 2, then 1, so
         * the app never reads as backgrounded in between.
         */
        private var started = 0

        override fun onActivityStarted(activity: Activity) {
            started++
            isForeground = true
        }

        override fun onActivityStopped(activity: Activity) {
            started--
            isForeground = started > 0
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        /**
         * Stays false until the first screen starts.
         */
        var isForeground = false
    }
}
