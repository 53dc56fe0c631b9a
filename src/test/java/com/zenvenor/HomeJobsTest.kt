/*
 * Checks the home tab and the notice list for a guest and for the logged-in seed user. It covers
 * the banner and notice ticker, hot and recommended goods with their prices, adding to the cart
 * with the badge count, pull-to-refresh, and paging the notices and opening one. home() launches
 * MainActivity and waits until both lists are filled and the refresh spinner has stopped. The last
 * test feeds a reply that is not JSON to the app's Rx subscribe helpers and checks that their
 * error callbacks run and a toast appears.
 */
package com.zenvenor

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.superluo.textbannerlibrary.TextBannerView
import com.zenvenor.StartJobsTest.Companion.all
import com.zenvenor.hassan_food.MainActivity
import com.zenvenor.hassan_food.NoticeActivity
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.SearchActivity
import com.zenvenor.hassan_food.WebActivity
import com.zenvenor.hassan_food.login.LoginActivity
import com.zenvenor.hassan_food.sale.DetailActivity
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.utils.subscribeByNoErrorWithException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/** Home jobs: the home tab (banners, notices, hot and recommended goods, prices, add to cart, refresh, search) and NoticeActivity. */
class HomeJobsTest : AppTest() {
    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Consumes the next started intent, so consecutive checks see consecutive starts.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity

    private fun home(): MainActivity {
        val main = launch<MainActivity>().get()
        waitUntil("home lists") {
            // Waits for three hot goods, a bound first recommended row and the end of the refresh.
            main.list(R.id.one_hot).adapter?.itemCount == 3 && main.list(R.id.one_list).findViewHolderForAdapterPosition(0) != null &&
                !main.findViewById<SwipeRefreshLayout>(R.id.one_swipe).isRefreshing
        }
        return main
    }

    @Test
    fun guestHomeShowsAndOpens() {
        val main = home()
        val rec = main.list(R.id.one_list)
        // A guest gets four recommended goods.
        assertEquals(4, rec.adapter!!.itemCount)
        // a guest sees the original price only
        assertEquals("每日坚果", rec.row(0).text(R.id.item_three_name))
        assertEquals("¥ 119", rec.row(0).text(R.id.item_three_price))
        assertEquals(View.GONE, rec.row(0).findViewById<View>(R.id.item_three_orgin).visibility)
        assertEquals("手撕牛肉干", main.list(R.id.one_hot).row(0).text(R.id.item_one_name))
        val ticker = main.findViewById<TextBannerView>(R.id.one_notice)
        waitUntil("notice ticker") { ticker.count == 3 }
        assertTrue(all(ticker).any { it is TextView && it.text == "新品上架" })

        // The banner's ViewPager2 is found by walking the view tree with all().
        val banner = all(main.findViewById(R.id.one_banner)).filterIsInstance<ViewPager2>().first()
        assertEquals(3, banner.adapter!!.itemCount)
        // ViewPager2's first child is its internal RecyclerView; the test waits until page 0 is
        // bound.
        waitUntil("banner page") { (banner.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0) != null }
        (banner.getChildAt(0) as RecyclerView).row(0).performClick()
        // A banner tap opens DetailActivity with goods id "8".
        started(main).let { assertEquals(DetailActivity::class.java.name, it.component!!.className); assertEquals("8", it.getStringExtra("id")) }

        all(ticker).first { it is TextView && it.text == "新品上架" }.performClick()
        assertEquals(NoticeActivity::class.java.name, started(main).component!!.className)
        tap(main.findViewById(R.id.one_hint))
        assertEquals(SearchActivity::class.java.name, started(main).component!!.className)
        // A guest's add-to-cart opens login and leaves the cart table at two rows.
        rec.row(1).findViewById<View>(R.id.item_three_add).performClick()
        assertEquals(LoginActivity::class.java.name, started(main).component!!.className)
        assertEquals(2, server.rows("cart").size)
        // after login the shown rows switch to the member price with the struck-through original
        login(password = "abc123")
        waitUntil("member price") { rec.row(0).text(R.id.item_three_price) == "¥ 89" && rec.row(0).findViewById<View>(R.id.item_three_orgin).visibility == View.VISIBLE }
    }

    @Test
    fun loggedInPricesAddToCartAndRefresh() {
        login(password = "abc123")
        val main = home()
        val rec = main.list(R.id.one_list)
        // goods 2 is already in the seed user's cart, so it is not recommended
        assertEquals(3, rec.adapter!!.itemCount)
        assertEquals("柠檬茶", rec.row(0).text(R.id.item_three_name))
        assertEquals("¥ 52.5", rec.row(0).text(R.id.item_three_price))
        // The original price shows next to the member price when logged in.
        assertEquals("¥ 60", rec.row(0).text(R.id.item_three_orgin))
        assertEquals(View.VISIBLE, rec.row(0).findViewById<View>(R.id.item_three_orgin).visibility)
        val badge = main.findViewById<TextView>(R.id.main_num)
        // The badge shows the user's two cart items.
        waitUntil("badge") { badge.text == "2" }

        rec.row(0).findViewById<View>(R.id.item_three_add).performClick()
        waitUntil("added") { server.rows("cart").any { it["userid"] == "1" && it["goodsid"] == "5" && it["num"] == "1" } }
        // Each check first runs 100 ms of posted work, so delayed badge updates can land.
        waitUntil("badge follows") { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); badge.text == "3" }

        // pull to refresh reloads everything: goods 5 is now in the cart, and a new notice shows
        server.rows("notices").add(mutableMapOf<String, Any?>("id" to "9", "title" to "周末特惠", "content" to "全场八折", "create_date" to "${System.currentTimeMillis() / 1000}"))
        // The refresh listener is read from the private mListener field by reflection and called,
        // as a pull gesture would. A rename of that field breaks this.
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.one_swipe)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Recommended goods drop to two, and the ticker shows four notices.
        waitUntil("refreshed") { rec.adapter!!.itemCount == 2 && main.findViewById<TextBannerView>(R.id.one_notice).count == 4 }
    }

    @Test
    fun noticeListPagesAndOpensDetail() {
        val now = System.currentTimeMillis() / 1000
        // Adds twelve notices dated 30 days back, each one second older than the last.
        for (i in 1..12) server.rows("notices").add(mutableMapOf<String, Any?>("id" to "${10 + i}", "title" to "公告$i", "content" to "<p>内容$i</p>", "create_date" to "${now - 86400L * 30 - i}"))
        val a = launch<NoticeActivity>().get()
        val list = a.list(R.id.recycle_list)
        waitUntil("page 1") { list.adapter?.itemCount == 10 }
        // Each poll scrolls down 5000 px to trigger the next page; the list then holds the three
        // seed notices plus the twelve new ones.
        waitUntil("page 2") { list.scrollBy(0, 5000); list.adapter?.itemCount == 15 }
        list.scrollToPosition(0)
        waitUntil("first row") { list.findViewHolderForAdapterPosition(0) != null }
        // The expected time uses the seconds value × 1000, formatted with the same pattern in the
        // default time zone.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date((server.rows("notices").first { it["id"] == "1" }["create_date"] as String).toLong() * 1000))
        val row = list.row(0)
        assertEquals("新品上架", row.text(R.id.item_notice_name))
        assertEquals(time, row.text(R.id.item_notice_time))
        row.findViewById<View>(R.id.item_notice).performClick()
        val web = next(a)
        assertTrue(web is WebActivity && web.intent.getStringExtra("title") == "详情")
        // The page's HTML is read from the WebView shadow's last loadDataWithBaseURL call.
        val html = shadowOf(all(web.window.decorView).filterIsInstance<WebView>().first()).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("新品上架") && html.contains(time) && html.contains("每日坚果新包装上架，欢迎选购。"))
    }

    @Test
    fun repliesThatAreNotJsonTakeTheErrorPath() {
        val a = launch<LoginActivity>().get()
        val calls = ArrayList<String>()
        val page = io.reactivex.Single.just("<html>502 Bad Gateway</html>")
        page.bindLifeCycle(a).subscribeByNoError(a.viewModel, { calls += "ok" }, { calls += "error" }, { calls += "finally" })
        page.bindLifeCycle(a).subscribeByNoErrorWithException(a.viewModel, { calls += "ok" }, { calls += "error" }, { calls += "exception" }, { calls += "finally" })
        page.subscribeByNoError(a.viewModel, { calls += "ok" }, { calls += "error" })
        // The assertion runs right after subscribing, so these callbacks must have run
        // synchronously. Only the third call, which passes no finally block, adds no "finally".
        assertEquals(listOf("error", "finally", "error", "finally", "error"), calls)
        // The error toast is posted to the main looper, so the looper is idled before it is read.
        ShadowLooper.idleMainLooper()
        assertEquals("网络数据请求失败！", lastToast())
    }
}
