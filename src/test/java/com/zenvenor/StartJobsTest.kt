/*
 * Checks what GuideActivity does on each kind of start, chosen by the guideFlag preference. An
 * empty flag shows the policy dialog; policy skips the dialog but still shows the four guide
 * pages; normal goes straight to MainActivity after the start image's wait. The file also covers
 * WebActivity's content by title, MainActivity's tab switching, the guest login gate on member
 * tabs, the double back press to exit, and the cart badge after login. Helpers read a
 * WebActivity's WebView through Robolectric's shadow, click links inside spanned text, and move
 * the main looper clock past the app's timed steps. The companion's view walk and touch helper are
 * shared with StartApp.
 */
package com.zenvenor

import android.Manifest
import android.app.Activity
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.hassan_food.GuideActivity
import com.zenvenor.hassan_food.MainActivity
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.WebActivity
import com.zenvenor.hassan_food.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Start jobs: GuideActivity's first run and later starts, WebActivity's pages, MainActivity's tabs, login gate, badge and exit. */
class StartJobsTest : AppTest() {
    /**
     * Grants the four permissions that the start asks for, so these tests need not answer a
     * permission screen. skipLaterStartAndCancel later denies CAMERA to reach that screen.
     */
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)

    /**
     * Moves the main looper's clock forward and runs whatever became due. The 2100 ms used below
     * covers the start image's two seconds.
     */
    private fun later(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** What the WebView of a WebActivity shows: its loaded HTML or its address. */
    private fun web(a: Activity): String {
        // Takes the first WebView found in the window. HTML loaded as data wins over a loaded
        // address, and a view that loaded neither reads as empty.
        val w = all(a.window.decorView).filterIsInstance<WebView>().first()
        return shadowOf(w).lastLoadDataWithBaseURL?.data ?: shadowOf(w).lastLoadedUrl ?: ""
    }

    private fun waitWeb(a: Activity, text: String) = waitUntil("web page with $text") { web(a).contains(text) }

    /**
     * Finds the clickable span whose covered text equals phrase exactly, brackets included, and
     * calls its onClick directly. first throws if no span matches.
     */
    private fun tapSpan(tv: TextView, phrase: String) {
        val s = tv.text as Spanned
        s.getSpans(0, s.length, ClickableSpan::class.java).first { s.subSequence(s.getSpanStart(it), s.getSpanEnd(it)).toString() == phrase }.onClick(tv)
    }

    @Test
    fun firstRunPolicyLinksSureGuideAndLastPageTap() {
        grant()
        val guide = launch<GuideActivity>().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val hint = dialog.findViewById<TextView>(R.id.dialog_hint)
        // Each policy link starts a WebActivity from the guide. next(guide) takes that started
        // screen so its title extra and page can be checked.
        tapSpan(hint, "《服务协议》")
        val agreement = next(guide)
        assertEquals("用户协议", agreement.intent.getStringExtra("title"))
        waitWeb(agreement, "欢迎使用本平台")
        tapSpan(hint, "《隐私政策》")
        waitWeb(next(guide), "我们仅收集提供服务所必需的信息")

        // Accepting stores policy in guideFlag and closes the dialog. The pager fills only after
        // 2100 ms of looper time.
        tap(dialog.findViewById(R.id.dialog_sure))
        assertFalse(dialog.isShowing)
        assertEquals("policy", PreferencesHelper.get(app, "guideFlag", ""))
        later(2100)
        val pager = all(guide.window.decorView).filterIsInstance<ViewPager2>().first()
        waitUntil("four guide pages") { pager.adapter?.itemCount == 4 }
        // Nothing is started while the guide pages show; only the last page's click moves on.
        assertNull(shadowOf(guide).nextStartedActivity)
        // The page changes without a smooth scroll. The last page's holder exists only after the
        // inner RecyclerView lays it out, hence the wait.
        pager.setCurrentItem(3, false)
        val list = pager.getChildAt(0) as RecyclerView
        waitUntil("last page shown") { list.findViewHolderForAdapterPosition(3) != null }
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        // The last-page click moves the flag from policy to normal, starts MainActivity and
        // finishes the guide.
        assertEquals("normal", PreferencesHelper.get(app, "guideFlag", ""))
        assertEquals(MainActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
        assertTrue(guide.isFinishing)
    }

    @Test
    fun skipLaterStartAndCancel() {
        grant()
        // With the flag at policy, the dialog is skipped but the guide pages still show after the
        // start image.
        PreferencesHelper.put(app, "guideFlag", "policy")
        val g1 = launch<GuideActivity>().get()
        later(2100)
        // The skip text is found by its label across the whole window, and its visibility is
        // checked once the last page is current.
        val skip = all(g1.window.decorView).filterIsInstance<TextView>().first { it.text == "跳过" }
        all(g1.window.decorView).filterIsInstance<ViewPager2>().first().setCurrentItem(3, false)
        assertEquals(View.VISIBLE, skip.visibility)
        skip.performClick()
        assertEquals("normal", PreferencesHelper.get(app, "guideFlag", ""))
        assertEquals(MainActivity::class.java.name, shadowOf(g1).nextStartedActivity.component!!.className)

        // a later start shows no dialog and no guide: straight to MainActivity
        val g2 = launch<GuideActivity>().get()
        // getLatestDialog can still return a dialog from an earlier launch, so only a dialog that
        // is showing counts.
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        later(2100)
        assertEquals(MainActivity::class.java.name, shadowOf(g2).nextStartedActivity.component!!.className)
        assertTrue(g2.isFinishing)

        // first run, cancel: the app is left
        PreferencesHelper.put(app, "guideFlag", "")
        val g3 = launch<GuideActivity>().get()
        // Cancel on the first-run dialog finishes the guide without starting anything.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel))
        assertTrue(g3.isFinishing)
        assertNull(shadowOf(g3).nextStartedActivity)

        // permissions refused: the app is left as well
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // With CAMERA denied, the start goes through a started permission screen. Answering every
        // permission with -1, which is PackageManager.PERMISSION_DENIED, must end in the refusal
        // toast and a finishing guide.
        PreferencesHelper.put(app, "guideFlag", "policy")
        val g4 = launch<GuideActivity>().get()
        waitUntil("permission screen") { shadowOf(g4).peekNextStartedActivity() != null }
        val ask = next(g4)
        val request = shadowOf(ask).lastRequestedPermission
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
        waitUntil("refused") { lastToast() == "请求权限被拒绝！" }
        assertTrue(g4.isFinishing)
    }

    @Test
    fun webPagesByType() {
        // WebActivity picks its content from the title extra. One title loads HTML that contains
        // the minimum-amount text; the other title loads an outside chat address.
        val wallet = launch<WebActivity>(android.content.Intent(app, WebActivity::class.java).putExtra("title", "提现说明")).get()
        waitWeb(wallet, "提现金额须不低于1元")
        val cs = launch<WebActivity>(android.content.Intent(app, WebActivity::class.java).putExtra("title", "在线客服")).get()
        assertTrue(web(cs).startsWith("https://cschat-ccs.aliyun.com/index.htm"))
    }

    @Test
    fun mainTabsGuestGateAndBackTwice() {
        val main = launch<MainActivity>().get()
        // The home tab's hint becoming visible marks the home fragment as loaded. Switching to the
        // second tab must hide it.
        waitUntil("home tab") { main.findViewById<View>(R.id.one_hint)?.isShown == true }
        main.findViewById<View>(R.id.main_check2).performClick()
        waitUntil("category tab") { main.findViewById<View>(R.id.two_hint)?.isShown == true }
        assertFalse(main.findViewById<View>(R.id.one_hint).isShown)
        // Tabs three to five are for members. A guest's touch starts LoginActivity and leaves the
        // radio button unchecked, so the shown tab stays the same. touchUp is used because these
        // tabs react to touch events, not to performClick.
        for (id in listOf(R.id.main_check3, R.id.main_check4, R.id.main_check5)) {
            touchUp(main.findViewById(id))
            assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
            assertFalse(main.findViewById<android.widget.RadioButton>(id).isChecked)
        }
        // The first back press only toasts and keeps the activity. The second, with no clock
        // advanced in between, finishes it.
        main.onBackPressed()
        assertEquals("再按一次退出程序", lastToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun cartBadgeFollowsServerAfterLogin() {
        val main = launch<MainActivity>().get()
        val badge = main.findViewById<TextView>(R.id.main_num)
        // Before login the badge is INVISIBLE, not GONE. After login its count comes from the
        // server's cart, 2 for the seed user.
        assertEquals(View.INVISIBLE, badge.visibility)
        login(password = "abc123")
        waitUntil("badge") { badge.text == "2" && badge.visibility == View.VISIBLE }
        // As a member, the cart tab opens in place instead of the login screen.
        main.findViewById<View>(R.id.main_check3).performClick()
        waitUntil("cart tab") { main.findViewById<View>(R.id.three_done)?.isShown == true }
    }

    companion object {
        /** A finger's tap: down, then up (what the tabs' touch listeners see). */
        fun touchUp(v: View) {
            // Both events share the down time t, and the up event comes 50 ms later. The looper is
            // idled afterwards so that work posted by the listeners runs before the caller checks.
            val t = SystemClock.uptimeMillis()
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }

        /**
         * Walks the tree depth-first in pre-order: the view itself, then each child's subtree in
         * child order. A view that is not a ViewGroup yields only itself.
         */
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    }
}
