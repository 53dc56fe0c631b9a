/*
 * Drives the screens behind the "mine" tab against the test server. Each test logs in, opens
 * MainActivity on its fifth tab and taps one menu entry. It then acts on list rows and dialogs,
 * and checks both the shown text and the server's orders and users rows. The row helpers scroll a
 * RecyclerView and idle the main looper before reading a holder, because a row that is not bound
 * gives null. started() consumes the next started intent, so each check on an intent has to follow
 * the tap that launched it.
 */
package com.zenvenor

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zenvenor.hassan_food.MainActivity
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.WebActivity
import com.zenvenor.hassan_food.mine.*
import com.zenvenor.hassan_food.sale.ConfirmPayActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** Mine jobs: the "mine" menu and its order, after-sale, invite and shop screens. */
class MineJobsTest : AppTest() {
    private fun main(): MainActivity {
        login()
        // main_check5 is the tab that shows the mine menu; every test reaches its screens from
        // here.
        return launch<MainActivity>().get().also { tap(it.findViewById(R.id.main_check5)) }
    }
    /**
     * Taps the entry and returns the activity that the tap started, as next() gives it.
     */
    private fun mine(entry: Int) = main().let { tap(it.findViewById(entry)); next(it) }
    private fun Activity.list(id: Int = R.id.recycle_list) = findViewById<RecyclerView>(id)
    /**
     * Gives -1 while no adapter is set, so a wait for 0 rows cannot pass before the list is
     * filled.
     */
    private fun Activity.count(id: Int = R.id.recycle_list) = list(id).adapter?.itemCount ?: -1
    private fun Activity.row(i: Int, id: Int = R.id.recycle_list): View? {
        // Idling the looper for 20 ms lets the scroll lay out the row; otherwise
        // findViewHolderForAdapterPosition returns null for a row that is not bound.
        list(id).scrollToPosition(i); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        return list(id).findViewHolderForAdapterPosition(i)?.itemView
    }
    /**
     * Null-safe all the way down, so a missing row or view gives null instead of throwing; the
     * asserts then fail on the value itself.
     */
    private fun View?.text(id: Int) = this?.findViewById<TextView>(id)?.text?.toString()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The share screen and the order screens use different TabLayout ids, so the layout to tap is
     * chosen by the activity's type.
     */
    private fun Activity.tab(i: Int) = tap(findViewById<TabLayout>(if (this is ShareActivity) R.id.share_tab else R.id.order_tab).getTabAt(i)!!.view)
    private fun Activity.started() = shadowOf(this).nextStartedActivity
    /**
     * Confirms the dialog that was shown last, which is the one the previous tap opened.
     */
    private fun sure() = tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure))
    /**
     * Returns null once the order is deleted, which the delete waits check for.
     */
    private fun order(id: String) = server.rows("orders").firstOrNull { it["id"] == id }
    /**
     * The server keeps epoch seconds, so the value is multiplied by 1000 for Date. For example "1"
     * becomes 1000 ms, formatted in the JVM's default time zone.
     */
    private fun date(s: Any?) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(s.toString().toLong() * 1000))
    /**
     * Reads the status text of every row in adapter order, scrolling to each so that rows off
     * screen are bound too.
     */
    private fun OrderActivity.statuses() = (0 until count()).map { row(it).text(R.id.item_order_status) }

    @Test
    fun menuEntriesOpenTheirScreens() {
        val m = main()
        // Each entry gives the view id, the activity it must start and an optional string extra
        // with its expected value.
        for ((id, cls, extra) in listOf(Triple(R.id.five_head, InfoActivity::class, null), Triple(R.id.five_wallet, WalletActivity::class, null),
                Triple(R.id.five_all, OrderActivity::class, "index" to "1"), Triple(R.id.five_pay, OrderActivity::class, "index" to "2"),
                Triple(R.id.five_send, OrderActivity::class, "index" to "3"), Triple(R.id.five_get, OrderActivity::class, "index" to "4"),
                Triple(R.id.five_done, OrderActivity::class, "index" to "5"), Triple(R.id.five_reback, OrderRefundActivity::class, null),
                Triple(R.id.five_invite, ShareActivity::class, null), Triple(R.id.five_order, ShopActivity::class, null),
                Triple(R.id.five_addr, AddressActivity::class, "model" to "0"), Triple(R.id.five_service, WebActivity::class, "title" to "在线客服"),
                Triple(R.id.five_setting, SettingActivity::class, null), Triple(R.id.five_house, HouseKeepingServiceListActivity::class, null),
                Triple(R.id.five_register, ApplyIntegratedMarketActivity::class, null))) {
            tap(m.findViewById(id))
            // Peeks without consuming, so each branch below can still take the intent off the
            // queue.
            val i = shadowOf(m).peekNextStartedActivity()
            assertEquals(cls.java.name, i.component!!.className)
            extra?.let { (k, v) -> assertEquals(v, i.getStringExtra(k)) }
            // Only these three entries open the started screen and check what it shows. For
            // five_send, index "3" must select tab position 2.
            if (id == R.id.five_send) assertEquals(2, (next(m).findViewById<TabLayout>(R.id.order_tab)).selectedTabPosition)
            else if (id == R.id.five_house || id == R.id.five_register) assertEquals(if (id == R.id.five_house) "家政服务" else "申请入驻", next(m).text(R.id.tv_nav_title))
            else m.started()
        }
    }

    @Test
    fun orderListTabsPagesAndActions() {
        // Adds five copies of order 2 with ids 11 to 15. Order i is dated 40+i days ago, so id 11
        // is 51 days old.
        for (i in 11..15) server.rows("orders").add(LinkedHashMap(order("2")!!).apply {
            put("id", "$i"); put("createDate", (System.currentTimeMillis() / 1000 - 86400L * (40 + i)).toString()) })
        val o = mine(R.id.five_all) as OrderActivity
        // The first page holds 10 rows, and scrolling far down loads the second page, for 13 in
        // all.
        waitUntil("page 1") { o.count() == 10 }
        o.list().scrollBy(0, 100000)
        waitUntil("page 2") { o.count() == 13 }
        val r0 = o.row(0)
        assertEquals(listOf("待付款", "取消订单", "去支付", "手撕牛肉干", "共1件商品 合计: ¥ 239.40"),
            listOf(R.id.item_order_status, R.id.item_order_bt01, R.id.item_order_bt02, R.id.item_shop_name, R.id.item_order_total).map { r0.text(it) })
        tap(r0!!.findViewById(R.id.item_order_bt02))
        // Paying from the list must pass order 1's order number as the orderNo extra.
        o.started().let { assertEquals(ConfirmPayActivity::class.java.name, it.component!!.className); assertEquals(order("1")!!["orderno"], it.getStringExtra("orderNo")) }
        tap(r0.findViewById(R.id.item_order_bt01)); sure()
        // Cancelling sets the order's state to "7" on the server, and the row is refreshed in
        // place.
        waitUntil("cancelled") { order("1")!!["state"] == "7" && o.row(0).text(R.id.item_order_status) == "已取消" }
        assertEquals("删除订单", o.row(0).text(R.id.item_order_bt01))
        tap(o.row(0)!!.findViewById(R.id.item_order))
        assertEquals(OrderDetailActivity::class.java.name, o.started().component!!.className)
        // Row 5 is a refunded order; its tap opens the refund detail with id "5" instead of the
        // order detail.
        assertEquals("退款成功", o.row(5).text(R.id.item_order_status))
        tap(o.row(5)!!.findViewById(R.id.item_order))
        o.started().let { assertEquals(OrderRefundDetailActivity::class.java.name, it.component!!.className); assertEquals("5", it.getStringExtra("id")) }
        o.tab(3) // to receive: order 3
        waitUntil("to receive") { o.statuses() == listOf("待收货") }
        tap(o.row(0)!!.findViewById(R.id.item_order_bt01))
        assertEquals("SF1400000001", o.started().getStringExtra("num"))
        tap(o.row(0)!!.findViewById(R.id.item_order_bt02)); sure()
        // Confirming receipt sets state "99", which takes order 3 off this tab and leaves it
        // empty.
        waitUntil("received") { order("3")!!["state"] == "99" && o.count() == 0 }
        assertEquals(View.VISIBLE, o.findViewById<View>(R.id.empty_view).visibility)
        o.tab(4)
        waitUntil("done") { o.statuses() == listOf("已完成", "已完成", "已完成") }
        tap(o.row(0)!!.findViewById(R.id.item_order_bt01)); sure()
        // Deleting the first completed order, order 3, leaves two rows.
        waitUntil("deleted") { order("3") == null && o.count() == 2 }
        // The shop name of the row below is kept so the next delete can be checked against the row
        // that moves up.
        val below = o.row(1).text(R.id.item_shop_name)
        tap(o.row(0)!!.findViewById(R.id.item_order_bt01)); sure() // the row that moved up: its own row goes
        waitUntil("deleted next") { o.count() == 1 }
        assertEquals(below, o.row(0).text(R.id.item_shop_name))
        o.tab(1)
        waitUntil("to pay") { o.findViewById<View>(R.id.empty_view).visibility == View.VISIBLE && o.count() == 0 }
        o.tab(2)
        // Every order waiting to ship, including the five copies made above, shows on tab 2.
        waitUntil("to ship") { o.statuses() == List(7) { "待发货" } }
    }

    @Test
    fun orderDetailShowsOrderAndConfirmsReceipt() {
        val o = mine(R.id.five_get) as OrderActivity
        waitUntil("to receive") { o.statuses() == listOf("待收货") }
        tap(o.row(0)!!.findViewById(R.id.item_order))
        val d = next(o) as OrderDetailActivity
        // s is the same row map the server changes, so the later wait on s["state"] sees the
        // update without a new lookup.
        val s = order("3")!!
        waitUntil("trace") { d.text(R.id.order_step_hint1) == "快递员正在派送，请保持电话畅通" }
        assertEquals("零食大礼包", d.row(0, R.id.order_list).text(R.id.item_shop_name))
        // The amount paid is 128.00 plus the order's expressfee, formatted to two decimals.
        assertEquals(listOf("小王的零食铺", "王小明", "上海市上海市浦东新区世纪大道100号", "¥ 128.00", "¥ ${"%.2f".format(128.0 + s["expressfee"].toString().toDouble())}",
            "订单编号：${s["orderno"]}", "发货时间：${date(s["senddate"])}", "卖家已发货", "查看物流", "确认收货"),
            listOf(R.id.order_shop, R.id.order_name, R.id.order_adress, R.id.order_total, R.id.order_pay, R.id.order_code, R.id.order_time3,
                R.id.order_hint, R.id.order_bt01, R.id.order_bt02).map { d.text(it) })
        tap(d.findViewById(R.id.order_bt01))
        assertEquals(OrderExpressActivity::class.java.name, d.started().component!!.className)
        tap(d.findViewById(R.id.order_bt02)); sure()
        // Confirming from the detail screen sets state "99", updates the hint and adds the finish
        // time.
        waitUntil("received") { s["state"] == "99" && d.text(R.id.order_hint) == "交易完成" }
        assertEquals("成交时间：${date(s["finishdate"])}", d.text(R.id.order_time4))
        // The list screen below must drop the row as well, which shows the detail screen notifies
        // it.
        waitUntil("list row gone") { o.count() == 0 }
    }

    @Test
    fun expressShowsTraceLines() {
        val o = mine(R.id.five_done) as OrderActivity
        waitUntil("done") { o.count() == 2 }
        tap(o.row(0)!!.findViewById(R.id.item_order_bt02)) // order 4, signed for
        val e = next(o)
        // Order 4 has four trace lines.
        waitUntil("trace") { e.count(R.id.express_list) == 4 }
        assertEquals("运单号：SF1400000002", e.text(R.id.express_num))
        assertEquals(listOf("快件已签收，签收人：王小明", "快递员正在派送，请保持电话畅通", "快件已到达收件城市转运中心", "顺丰速运已揽收快件"),
            (0..3).map { e.row(it, R.id.express_list).text(R.id.item_express_content) })
        // The newest trace line, shown first, is stamped with the order's finishdate.
        assertEquals(date(order("4")!!["finishdate"]), e.row(0, R.id.express_list).text(R.id.item_express_time))
    }

    @Test
    fun refundsListedShownAndDeleted() {
        // Setting orders 6 and 4 to state "5" puts them next to order 5 on the refund list. The
        // rows come out as 6, 5 and 4.
        order("6")!!["state"] = "5"; order("4")!!["state"] = "5"
        val r = mine(R.id.five_reback)
        waitUntil("refunds") { r.count() == 3 }
        val o5 = order("5")!!
        // Order 5's refund shows as a whole number in the row but with two decimals on the detail
        // screen.
        assertEquals(listOf("订单编号：${o5["orderno"]}", "退款 ¥ 315元"), listOf(R.id.item_refund_num, R.id.item_refund_back).map { r.row(1).text(it) })
        tap(r.row(0)!!.findViewById(R.id.item_refund_del)); sure()
        waitUntil("first deleted from list") { order("6") == null && r.count() == 2 }
        tap(r.row(0)!!.findViewById(R.id.item_refund))
        val d = next(r)
        waitUntil("detail") { d.text(R.id.refund_order) == "订单编号：${o5["orderno"]}" }
        assertEquals(listOf("¥ 315.00", date(o5["applydate"]), "小王的零食铺"), listOf(R.id.refund_back, R.id.refund_time1, R.id.refund_shop).map { d.text(it) })
        assertEquals("柠檬茶", d.row(0, R.id.refund_list).text(R.id.item_shop_name))
        tap(d.findViewById(R.id.refund_del)); sure()
        // Deleting from the detail screen finishes it and also removes the row from the list
        // beneath.
        waitUntil("deleted") { order("5") == null && d.isFinishing && r.count() == 1 }
        assertEquals("订单编号：${order("4")!!["orderno"]}", r.row(0).text(R.id.item_refund_num))
        tap(r.row(0)!!.findViewById(R.id.item_refund_del)); sure()
        waitUntil("deleted from list") { order("4") == null && r.count() == 0 }
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.empty_view).visibility)
    }

    @Test
    fun shareListsInvitedByStateAndApproves() {
        val s = mine(R.id.five_invite) as ShareActivity
        waitUntil("confirmed") { s.count() == 2 && s.text(R.id.share_total) == "2" }
        // The badge on the pending tab holds the number of invited users still waiting for
        // approval.
        val badge = s.findViewById<TabLayout>(R.id.share_tab).getTabAt(1)!!.customView!!.findViewById<TextView>(R.id.item_tab_num)
        assertEquals("1" to View.VISIBLE, badge.text.toString() to badge.visibility)
        assertEquals(listOf("阿李", "13900139001"), listOf(R.id.item_share_name, R.id.item_share_tel).map { s.row(0).text(it) })
        assertEquals(View.GONE, s.row(0)!!.findViewById<View>(R.id.item_share_agree).visibility)
        // Keeps only the digits of the "added this month" text, so the count can be compared after
        // approval.
        val month = s.text(R.id.share_add).filter { it.isDigit() }.toInt()
        s.tab(1)
        waitUntil("pending") { s.count() == 1 && s.row(0).text(R.id.item_share_name) == "店主0003" }
        tap(s.row(0)!!.findViewById(R.id.item_share_agree))
        // Approval sets user 4's state to "1" on the server and moves the user off the pending
        // tab.
        waitUntil("approved") { server.rows("users").first { it["id"] == "4" }["state"] == "1" && s.count() == 0 }
        // After approval the total goes from 2 to 3, the month count grows by one and the badge
        // hides, since no one is pending.
        assertEquals(listOf("3", "本月新增 ${month + 1} 人", View.GONE), listOf(s.text(R.id.share_total), s.text(R.id.share_add), badge.visibility))
        s.tab(0)
        waitUntil("moved over") { s.count() == 3 }
    }

    @Test
    fun shopListsOrdersWithSettledSums() {
        val s = mine(R.id.five_order)
        waitUntil("shop orders") { s.count() == 3 }
        // The two sums come from the shop's orders waiting and done, and the two counts come from
        // the same orders.
        assertEquals(listOf("12.80", "79.00", "1", "2"), listOf(R.id.shop_waiting, R.id.shop_done, R.id.shop_num01, R.id.shop_num02).map { s.text(it) })
        val r = s.row(0)!!
        // The first child of the sums' parent holds a separate amount, read by position because
        // the code gives no id for it.
        val sums = r.findViewById<View>(R.id.item_shop_waiting).parent as ViewGroup
        assertEquals(listOf("订单编号：${order("3")!!["orderno"]}", "待收货", "姓名：王小明   电话：13800138000", "12.80"),
            listOf(R.id.item_shop_number, R.id.item_shop_status, R.id.item_shop_name, R.id.item_shop_waiting).map { r.text(it) })
        assertEquals("115.20", (sums.getChildAt(0) as TextView).text.toString())
        assertEquals("已完成", s.row(1).text(R.id.item_shop_status))
    }
}
