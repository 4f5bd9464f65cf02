package com.galrenex.remotegateway.business

import android.app.Activity

/**
 * The app's open screens, the newest last. Each screen pushes itself when created and removes
 * itself when destroyed.
 */
class ActivityStack private constructor() {
    private val activities = ArrayList<Activity>()

    fun push(activity: Activity) {
        activities.add(activity)
    }

    fun remove(activity: Activity) {
        activities.remove(activity)
    }

    /**
     * The screen on top, or null when none is open.
     */
    fun peek(): Activity? = activities.lastOrNull()

    fun finishAll() {
        activities.toList().forEach { it.finish() }
        activities.clear()
    }

    companion object {
        val instanceLazy: ActivityStack by lazy { ActivityStack() }
    }
}
