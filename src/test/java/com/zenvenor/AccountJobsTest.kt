/*
 * Drives the login, registration and forgotten-password screens under Robolectric against the test
 * server. The tests check what lands in the preferences, in the server's user rows, in toasts and
 * in the started activities. AccountBase adds shared helpers: preference and user-row lookups, and
 * Activity extensions that type, tap, read the next started screen and fetch an SMS code after the
 * button starts counting down. Each test launches real activities, steps from one to the next with
 * next(), and idles the main looper until the asynchronous requests finish.
 */
package com.zenvenor

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.isLogin
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.login.*
import com.zenvenor.hassan_food.mine.*
import com.jeremyliao.liveeventbus.LiveEventBus
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Account jobs: login, registration, password resets (login part); the settings jobs are in AccountSettingsTest. */
/** Helpers shared by AccountJobsTest and AccountSettingsTest. */
abstract class AccountBase : AppTest() {
    /**
     * Reads a stored preference as a string, with "" as the fallback argument, so cleared values
     * compare equal to "".
     */
    fun pref(k: String) = PreferencesHelper.get(app, k, "")
    /**
     * first throws when no row has that phone, so a registration that did not happen fails right
     * here.
     */
    fun user(phone: String) = server.rows("users").first { it["phone"] == phone }
    fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    fun Activity.click(id: Int) = tap(findViewById(id))
    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call sees a newer
     * start. It returns null when nothing was started.
     */
    fun Activity.started(): Class<*>? = shadowOf(this).nextStartedActivity?.component?.className?.let { Class.forName(it) }
    /** Taps the code button and waits until the code came back (the button then counts down from 60 s). */
    fun Activity.code(btn: Int, key: String): String {
        click(btn)
        // The countdown label only appears after the request succeeds, so it marks the code as
        // issued.
        waitUntil("code $key") { findViewById<Button>(btn).text.endsWith("s后重试") }
        assertFalse(findViewById<Button>(btn).isClickable)
        // A code key is the phone, a slash and a number that differs per screen in these tests: 1
        // for registration, 2 for the password screens and 3 for the phone change. The !! fails if
        // the server stored no code under that key.
        return server.codes[key]!!
    }
}

class AccountJobsTest : AccountBase() {
    @Test
    fun loginStoresProfilePostsEventsAndCloses() {
        val events = ArrayList<String>()
        // The observers are registered before the screen launches, so the list records every post
        // in the order it was sent.
        for (k in listOf("loginStatus", "mainLogin", "otherLogin")) LiveEventBus.get<String>(k).observeForever { events += "$k=$it" }
        val a = launch<LoginActivity>().get()
        a.type(R.id.login_account, "13800138000"); a.type(R.id.login_pwd, "abc123")
        a.click(R.id.bt_login)
        waitUntil("login") { isLogin(app) }
        // The seven preference keys must hold the seed user's profile values in this order.
        assertEquals(listOf("1", "小王", "小王的零食铺", "1", "520.00", "王小明", "https://img.mall.example/qrcode/HW8K2Q.png"),
            listOf("userId", "nickName", "shopName", "shopId", "balance", "realName", "shopCode").map { pref(it) })
        assertEquals(listOf("loginStatus=login", "mainLogin=refresh", "otherLogin=refresh"), events)
        assertTrue(a.isFinishing)
        // the next login screen pre-fills the phone
        assertEquals("13800138000", launch<LoginActivity>().get().findViewById<EditText>(R.id.login_account).text.toString())
    }

    @Test
    fun loginRefusesBadInputBeforeRequestingAndShowsServerMsg() {
        val a = launch<LoginActivity>().get()
        // Each triple is (phone, password, expected toast). The cases cover an empty phone, a
        // blank password, a wrong prefix, a wrong length, a digits-only password, a letters-only
        // password and a too-short password.
        for ((phone, pwd, msg) in listOf(Triple("", "abc123", "请输入手机号"), Triple("13800138000", " ", "请输入登录密码"),
                Triple("12800138000", "abc123", "请输入正确的手机号"), Triple("1380013800", "abc123", "请输入正确的手机号"),
                Triple("13800138000", "123456", "请输入6~20位字母加数字组合密码"), Triple("13800138000", "abcdef", "请输入6~20位字母加数字组合密码"),
                Triple("13800138000", "ab12", "请输入6~20位字母加数字组合密码"))) {
            a.type(R.id.login_account, phone); a.type(R.id.login_pwd, pwd)
            a.click(R.id.bt_login)
            // The assertion message names the failing pair.
            assertEquals(phone + "/" + pwd, msg, lastToast())
            assertNull(ShadowDialog.getLatestDialog()) // no loading dialog: no request went out
        }
        // The phone field still holds the valid number from the last triple, so only the password
        // changes here.
        a.type(R.id.login_pwd, "abc999")
        a.click(R.id.bt_login)
        waitUntil("server msg") { lastToast() == "账号或密码错误" }
        assertFalse(isLogin(app)); assertFalse(a.isFinishing)
        assertNotNull(ShadowDialog.getLatestDialog()) // a request does show the loading dialog
    }

    @Test
    fun registrationCreatesUserAndLogsIn() {
        val login = launch<LoginActivity>().get()
        login.click(R.id.bt_register)
        val c = next(login)
        c.type(R.id.register_code, "HW5M7T")
        c.click(R.id.bt_next)
        // peekNextStartedActivity does not consume the intent, so next(c) can still read it.
        waitUntil("phone screen") { shadowOf(c).peekNextStartedActivity() != null }
        val p = next(c) as RegisterPhoneActivity
        p.type(R.id.register_account, "13700137000")
        val code = p.code(R.id.bt_yzm, "13700137000/1")
        p.type(R.id.register_yzm, code)
        p.click(R.id.bt_next)
        waitUntil("done screen") { shadowOf(p).peekNextStartedActivity() != null }
        val d = next(p)
        // The invitation code entered on the first screen is passed on to the final screen as the
        // "code" extra.
        assertEquals("HW5M7T", d.intent.getStringExtra("code"))
        d.type(R.id.register_pwd, "pass88"); d.type(R.id.register_confirm, "pass88"); d.type(R.id.register_name, "新店")
        d.click(R.id.bt_done)
        waitUntil("registered") { isLogin(app) }
        val u = user("13700137000")
        // The new server row must hold the chosen password and shop name and the inviter value the
        // code resolved to.
        assertEquals(listOf("pass88", "新店", "2"), listOf(u["password"], u["shopname"], u["inviter"]))
        assertEquals(listOf(u["id"], "新店", "13700137000"), listOf(pref("userId"), pref("shopName"), pref("phone")))
        // Every screen in the chain, including login, must finish once registration logs in.
        assertTrue(listOf(login, c, p, d).all { it.isFinishing })
    }

    @Test
    fun registrationRefusesBadCodeWrongSmsCodeAndUnmatchedPasswords() {
        val c = launch<RegisterCodeActivity>().get()
        c.type(R.id.register_code, "NOPE11")
        c.click(R.id.bt_next)
        waitUntil("invite refused") { lastToast() == "邀请码无效" }
        // A refused invitation code starts no next screen.
        assertNull(c.started())
        val p = launch<RegisterPhoneActivity>().get()
        p.type(R.id.register_account, "13700137000"); p.type(R.id.register_yzm, "123")
        // Pressing next before requesting a code is refused without a request, so the toast can be
        // checked at once.
        p.click(R.id.bt_next); assertEquals("请点击获取验证码", lastToast())
        p.type(R.id.register_account, "13800138000")
        p.click(R.id.bt_yzm)
        waitUntil("known phone refused") { lastToast() == "该手机号已注册" }
        p.type(R.id.register_account, "13700137000")
        val code = p.code(R.id.bt_yzm, "13700137000/1")
        // Picks a six-digit value that is certain to differ from the issued code.
        p.type(R.id.register_yzm, if (code == "000000") "000001" else "000000")
        p.click(R.id.bt_next) // the server checks the code: the app never gets it
        waitUntil("code refused") { lastToast() == "验证码错误" }
        p.type(R.id.register_yzm, code); p.type(R.id.register_account, "13700137009")
        // Changing the phone after the code was issued is refused on the device, so no new screen
        // starts.
        p.click(R.id.bt_next); assertEquals("手机号码不匹配，请重新获取验证码", lastToast())
        assertNull(p.started())
        val d = launch<RegisterDoneActivity>().get()
        d.type(R.id.register_name, "店")
        // The cases are a mismatched confirmation and a digits-only password; both are refused
        // before any request.
        for ((pwd, confirm, msg) in listOf(Triple("pass88", "pass89", "密码输入不一致，请重新输入"), Triple("888888", "888888", "密码应设置为6~20位字母加数字组合"))) {
            d.type(R.id.register_pwd, pwd); d.type(R.id.register_confirm, confirm)
            d.click(R.id.bt_done); assertEquals(msg, lastToast())
        }
    }

    @Test
    fun forgetResetsLoginPasswordAndNewOneLogsIn() {
        val login = launch<LoginActivity>().get()
        login.click(R.id.login_forget)
        val f = next(login) as ForgetActivity
        f.type(R.id.forget_account, "13800138000")
        val code = f.code(R.id.bt_yzm, "13800138000/2")
        f.type(R.id.forget_yzm, code); f.type(R.id.forget_pwd, "new123"); f.type(R.id.forget_confirm, "new124")
        // A mismatched confirmation is refused before the request, so the toast is read at once.
        f.click(R.id.bt_sure); assertEquals("密码输入不一致，请重新输入", lastToast())
        f.type(R.id.forget_confirm, "new123")
        f.click(R.id.bt_sure)
        waitUntil("reset") { lastToast() == "登录密码重置成功！" }
        assertTrue(f.isFinishing)
        assertEquals("new123", user("13800138000")["password"])
        // The login helper waits for isLogin, so a new password that does not work fails by
        // timeout.
        login("13800138000", "new123")
    }
}
