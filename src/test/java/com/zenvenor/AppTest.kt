package com.zenvenor

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import io.reactivex.schedulers.Schedulers
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Base of the job tests: the stand-in server with fresh seed data, Koin and the Rx threads stopped after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server get() = TestServer.server
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        TestServer.start()
        TestServer.reset()
    }

    @After
    fun stopApp() {
        stopKoin()
        // ends the screens' real-time countdowns: their 1 s ticks onto the main looper would otherwise reach the next test's start
        Schedulers.shutdown()
        Schedulers.start()
    }

    /** Idles the main looper until [cond] holds (the Rx calls run on IO threads). */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Runs what was posted for the next 1.1 s, then clicks (a throttled view needs 1 s of real time between taps). */
    fun tap(v: View) {
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS)
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    inline fun <reified A : Activity> launch(intent: Intent? = null): ActivityController<A> =
        (if (intent == null) Robolectric.buildActivity(A::class.java) else Robolectric.buildActivity(A::class.java, intent)).setup()

    /** The Activity the given one started last, created and shown. */
    fun next(from: Activity): Activity {
        val i = shadowOf(from).nextStartedActivity ?: error("no activity started")
        val cls = Class.forName(i.component!!.className)
        return Robolectric.buildActivity(cls as Class<Activity>, i).setup().get()
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Logs in through LoginActivity as the seed user (13800138000 / abc123), as a person would. */
    fun login(phone: String = "13800138000", password: String = "abc123") {
        val a = launch<com.zenvenor.hassan_food.login.LoginActivity>().get()
        a.findViewById<android.widget.EditText>(com.zenvenor.hassan_food.R.id.login_account).setText(phone)
        a.findViewById<android.widget.EditText>(com.zenvenor.hassan_food.R.id.login_pwd).setText(password)
        a.findViewById<View>(com.zenvenor.hassan_food.R.id.bt_login).performClick()
        waitUntil("login") { com.zenvenor.common_ui.helper.isLogin(app) }
    }
}
