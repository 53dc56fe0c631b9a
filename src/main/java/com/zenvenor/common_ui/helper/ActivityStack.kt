/*
 * Keeps a process-wide list of Activities added by pushActivity, and finishes selected ones on
 * request. Each public call first drops finishing or destroyed entries through alive(). The pop
 * methods loop over that returned copy, so removing entries while finishing does not disturb the
 * loop.
 */
package com.zenvenor.common_ui.helper

import android.app.Activity
import java.util.Stack

/**
 * Activity 栈管理：创建时入栈，pop 时 finish；已销毁的在每次访问时移出
 */
class ActivityStack private constructor() {
    private val activityStack = Stack<Activity>()

    private fun alive(): List<Activity> {
        activityStack.removeAll { it.isFinishing || it.isDestroyed }
        return activityStack.toList()
    }

    fun pushActivity(activity: Activity) {
        alive()
        if (!activityStack.contains(activity)) activityStack.push(activity)
    }

    // 结束栈中属于这些类的 Activity
    fun popActivities(vararg cls: Class<*>) {
        // javaClass in cls matches exact classes only, so subclasses are not finished.
        alive().filter { it.javaClass in cls }.forEach { activityStack.remove(it); it.finish() }
    }

    // 结束除该类以外的所有 Activity
    fun popAllActivityExceptOne(cls: Class<*>) {
        alive().filter { it.javaClass != cls }.forEach { activityStack.remove(it); it.finish() }
    }

    fun popAllActivityExcept(cls: Class<*>) = popAllActivityExceptOne(cls)

    companion object {
        @JvmField
        val screenManager = ActivityStack()

        @JvmStatic
        fun getScreenManager() = screenManager
    }
}
