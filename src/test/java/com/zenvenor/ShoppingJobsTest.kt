/*
 * Drives the category tab of MainActivity, then SearchActivity and DetailActivity, against the
 * seed rows of the test server. Each job is checked both on screen and in the server's cart rows.
 * Small helpers lay a RecyclerView out so that its rows get view holders, read one user's cart as
 * a goods-to-count map, and repeat taps on throttled views. Each test logs in, or stays a guest,
 * before launching its screen, and waits for asynchronous loads instead of asserting at once.
 */
package com.zenvenor

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvenor.hassan_food.MainActivity
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.SearchActivity
import com.zenvenor.hassan_food.sale.ConfirmActivity
import com.zenvenor.hassan_food.sale.DetailActivity
import com.zhpan.bannerview.BannerViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Browse (tab two), search and goods detail jobs. */
class ShoppingJobsTest : AppTest() {
    private fun Activity.rv(id: Int) = findViewById<RecyclerView>(id)
    /**
     * The list is laid out at 1080 by 20000 pixels so that rows far past a normal screenful are
     * bound. Without a layout pass, findViewHolderForAdapterPosition returns null and the !!
     * throws.
     */
    private fun RecyclerView.row(i: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }
    /**
     * Maps goods id to quantity, both as strings, for the given user's cart rows. A repeated goods
     * id keeps only its last row, because associate overwrites earlier keys.
     */
    private fun cart(uid: String = "1") = server.rows("cart").filter { it["userid"] == uid }.associate { it["goodsid"].toString() to it["num"].toString() }
    /** Taps a view tapped before: rxbinding's throttleFirst gate reopens only after real time. */
    private fun again(v: View, ms: Long = 1000) { Thread.sleep(ms + 200); tap(v) }
    private fun detail(id: String) = android.content.Intent(app, DetailActivity::class.java).putExtra("id", id)
    /**
     * Reads the HTML that the detail screen passed to loadDataWithBaseURL, as recorded by
     * Robolectric's WebView shadow.
     */
    private fun web(a: Activity) = shadowOf(a.findViewById<WebView>(R.id.detail_web)).lastLoadDataWithBaseURL.data
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun browseCategoriesPagedAndAddToCart() {
        // Three copies of the first goods row, with ids 10 to 12, are added so that the category
        // list runs past one page. Page 1 shows 10 rows, and scrolling must bring the count to 12.
        for (id in 10..12) server.rows("goods").add(LinkedHashMap(server.rows("goods")[0]).apply { put("id", "$id") })
        login()
        val main = launch<MainActivity>().get()
        tap(main.findViewById(R.id.main_check2))
        val types = main.rv(R.id.two_list)
        val goods = main.rv(R.id.recycle_list)
        // Both lists must be filled before anything is scrolled: five categories, the first of
        // which is asserted below, and a first page of ten goods.
        waitUntil("categories and page 1") { types.adapter?.itemCount == 5 && goods.adapter?.itemCount == 10 }
        // This short 600-pixel layout leaves rows off screen, so the large scroll can reach the
        // end of the list, where page 2 is expected to load. With the tall layout used by row(),
        // there would be nothing to scroll.
        goods.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        goods.layout(0, 0, 1080, 600)
        goods.scrollBy(0, 20000)
        waitUntil("page 2") { goods.adapter?.itemCount == 12 }
        assertEquals("全部", (types.row(0).findViewById<TextView>(R.id.item_two_title)).text.toString())
        // Tapping the fifth category's title replaces the goods list with that category's goods,
        // expected to be two.
        tap(types.row(4).findViewById(R.id.item_two_title))
        waitUntil("package goods") { goods.adapter?.itemCount == 2 }
        // This is the add button on the first row of the category. Success is judged by the
        // server's cart row for goods 8 reaching quantity 2, not by anything on screen.
        tap(goods.row(0).findViewById(R.id.item_two_add))
        waitUntil("added") { cart()["8"] == "2" }
    }

    @Test
    fun searchListsAddsClearsAndOpensDetail() {
        login()
        val a = launch<SearchActivity>().get()
        val edit = a.findViewById<EditText>(R.id.search_edit)
        val list = a.rv(R.id.recycle_list)
        // With the field still empty, the search tap only produces the prompt toast checked next.
        tap(a.findViewById(R.id.search_right))
        assertEquals("请输入关键字", lastToast())
        edit.setText("牛")
        // Search was tapped a moment ago, so again() waits out the throttle before the real
        // search. A plain tap here would be swallowed.
        again(a.findViewById(R.id.search_right))
        waitUntil("results") { list.adapter?.itemCount == 2 }
        // The second result is goods 4. After the success toast, the server cart must hold one of
        // it.
        tap(list.row(1).findViewById(R.id.item_three_add))
        waitUntil("added") { lastToast() == "添加商品成功！" }
        assertEquals("1", cart()["4"])
        // Tapping the first row's body, not its button, starts DetailActivity with goods id 1 as
        // the id extra. The Intent is read from the shadow, and the activity is never launched.
        tap(list.row(0))
        val i = shadowOf(a).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, i.component!!.className)
        assertEquals("1", i.getStringExtra("id"))
        tap(a.findViewById(R.id.search_close))
        waitUntil("cleared") { list.adapter?.itemCount == 0 }
    }

    @Test
    fun detailShowsGoodsAddsWithQuantityAndBuysNow() {
        // The screen opens as a guest first: it shows the plain price and hides the original-price
        // line.
        val g = launch<DetailActivity>(detail("2")).get()
        waitUntil("guest detail") { g.text(R.id.detail_name) == "每日坚果" }
        assertEquals("¥ 119", g.text(R.id.detail_price))
        assertEquals(View.GONE, g.findViewById<View>(R.id.detail_yuan).visibility)
        assertTrue(web(g).contains("<img src=\"https://img.example.com/goods/2-d.jpg\"/>"))
        // Logging in while this guest screen is open must refresh the same screen to the member
        // price, without a relaunch.
        login()
        waitUntil("member price after login") { g.text(R.id.detail_price) == "¥ 89" }
        val a = launch<DetailActivity>(detail("1")).get()
        waitUntil("detail") { a.text(R.id.detail_name) == "手撕牛肉干" }
        assertEquals(listOf("https://img.mall.example/goods/1-1.jpg", "https://img.mall.example/goods/1-2.jpg"),
            a.findViewById<BannerViewPager<String, *>>(R.id.detail_banner).adapter.data)
        assertTrue(web(a).contains("<p>草原风干牛肉，肉质紧实，越嚼越香。</p>"))
        assertEquals("¥ 39.9", a.text(R.id.detail_price))
        assertEquals("原价 ¥ 49.9", a.text(R.id.detail_yuan))
        assertEquals("规格：200g/袋", a.text(R.id.detail_weight))
        assertEquals("配料表，净含量，保质期，储存条件，生产日期，保存方法，食用方法，生产许可，执行标准，销售商，生产商，地址", a.text(R.id.detail_option))
        // The option row opens a dialog listing the goods' twelve parameters. row(4) lays out that
        // dialog's list so the fifth entry can be reached.
        tap(a.findViewById(R.id.detail_option_ll))
        val params = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.dialog_list)
        assertEquals(12, params.adapter!!.itemCount)
        assertEquals("2024-05-01", params.row(4).findViewById<TextView>(R.id.item_param_content).text.toString())
        // The first bottom button opens the quantity dialog. Two plus taps take the count from 1
        // to 3 before joining the cart; the second tap waits 300 ms, which this dialog's throttle
        // allows.
        tap(a.findViewById(R.id.detail_bt01))
        var d = ShadowDialog.getLatestDialog()
        tap(d.findViewById(R.id.dialog_add)); again(d.findViewById(R.id.dialog_add), 300)
        tap(d.findViewById(R.id.bt_join))
        waitUntil("added 3") { cart()["1"] == "3" }
        waitUntil("toast") { lastToast() == "添加购物车成功！" }
        // The second bottom button opens the quantity dialog again, starting at 1. Joining at that
        // count is refused with the minimum-quantity toast.
        tap(a.findViewById(R.id.detail_bt02))
        d = ShadowDialog.getLatestDialog()
        tap(d.findViewById(R.id.bt_join))
        assertEquals("非套餐类商品至少购买满6件才可下单！", lastToast())
        // Five plus taps take the count from 1 to 6, which is then accepted. bt_join was tapped
        // just before, so it too waits out its throttle.
        repeat(5) { again(d.findViewById(R.id.dialog_add), 300) }
        again(d.findViewById(R.id.bt_join))
        waitUntil("confirm opened") { shadowOf(a).peekNextStartedActivity() != null }
        val confirm = next(a)
        assertEquals(ConfirmActivity::class.java, confirm.javaClass)
        // The confirm screen receives the order as a JSON array of goods id and count, both as
        // strings.
        assertEquals("[{\"goodsid\":\"1\",\"num\":\"6\"}]", confirm.intent.getStringExtra("json"))
    }
}
