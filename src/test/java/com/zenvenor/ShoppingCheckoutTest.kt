/*
 * Covers the cart on the third tab, the confirm-order screen, payment and the done screen, with
 * the server's cart, orders, addresses and users rows checked after each action. cartTab() logs in
 * and waits for a seed cart of goods 2 ×3 at 89 each and package 8 ×1 at 128, for 395.00 in all.
 * Buttons that were tapped before are tapped through again(), which sleeps past the throttle
 * window. Payment tests launch ConfirmPayActivity directly with order 1's extras from payScreen().
 */
package com.zenvenor

import android.app.Activity
import android.os.Looper
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.zenvenor.hassan_food.MainActivity
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.mine.AddressActivity
import com.zenvenor.hassan_food.mine.OrderDetailActivity
import com.zenvenor.hassan_food.mine.RealActivity
import com.zenvenor.hassan_food.sale.ConfirmActivity
import com.zenvenor.hassan_food.sale.ConfirmDoneActivity
import com.zenvenor.hassan_food.sale.ConfirmPayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Cart (tab three), confirm order, payment and the done screen. */
class ShoppingCheckoutTest : AppTest() {
    /**
     * A 20000-pixel-tall layout binds every row, so holders exist even for grids and rows below
     * the fold.
     */
    private fun RecyclerView.row(i: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun View.at(id: Int) = findViewById<View>(id)
    /** Taps a view tapped before: rxbinding's throttleFirst gate reopens only after real time. */
    private fun again(v: View, ms: Long = 1000) { Thread.sleep(ms + 200); tap(v) }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Maps goodsid to quantity for user 1's cart, read from the server after each action.
     */
    private fun cart() = server.rows("cart").filter { it["userid"] == "1" }.associate { it["goodsid"].toString() to it["num"].toString() }
    private fun sure() = tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure))

    /** Logs in, opens the cart tab and waits for the seed cart (goods 2 ×3, package 8 ×1). */
    private fun cartTab(): Pair<Activity, RecyclerView> {
        login()
        val main = launch<MainActivity>().get()
        tap(main.findViewById(R.id.main_check3))
        val list = main.findViewById<RecyclerView>(R.id.three_list)
        // 3 × 89 + 128 = 395.00.
        waitUntil("cart") { list.adapter?.itemCount == 2 && main.text(R.id.three_total) == "¥ 395.00" }
        return main to list
    }

    @Test
    fun cartChangesQuantitiesDeletesClearsAndAddsRecommended() {
        val (main, list) = cartTab()
        // The resale total is 525.00: 3 × 119 for goods 2 plus 168 for the package.
        assertEquals("¥ 525.00", main.text(R.id.three_resale))
        tap(list.row(0).at(R.id.item_three_add))
        // Adding one more of goods 2 raises the total by its unit price: 395 + 89 = 484.
        waitUntil("plus") { cart()["2"] == "4" && main.text(R.id.three_total) == "¥ 484.00" }
        // item_three_plus lowers the quantity here, taking goods 2 back to 3.
        tap(list.row(0).at(R.id.item_three_plus))
        waitUntil("minus") { cart()["2"] == "3" }
        // The package is at 1, so lowering it only shows a toast and the server keeps 1.
        tap(list.row(1).at(R.id.item_three_plus))
        assertEquals("最少购买一件商品！", lastToast())
        assertEquals("1", cart()["8"])
        val grid = main.findViewById<RecyclerView>(R.id.three_list1)
        waitUntil("recommended") { grid.adapter?.itemCount == 3 }
        tap(grid.row(0).at(R.id.item_three_add))
        // The first recommended item is goods 5; adding it creates a third cart row.
        waitUntil("recommended added") { cart()["5"] == "1" && list.adapter?.itemCount == 3 }
        // A long press on a row asks to delete it, and the dialog is confirmed next.
        list.row(1).at(R.id.item_three).performLongClick()
        sure()
        waitUntil("deleted") { !cart().containsKey("8") && list.adapter?.itemCount == 2 }
        tap(main.findViewById(R.id.three_clear))
        sure()
        waitUntil("cleared") { cart().isEmpty() && main.text(R.id.three_total) == "¥ 0.00" }
    }

    @Test
    fun cartSelectionTotalsAndSixItemCheckoutRule() {
        val (main, list) = cartTab()
        tap(list.row(1).at(R.id.item_three_check))
        // Without the package only goods 2 counts: 3 × 89 = 267 and 3 × 119 = 357.
        waitUntil("package unchecked") { main.text(R.id.three_total) == "¥ 267.00" }
        assertEquals("¥ 357.00", main.text(R.id.three_resale))
        assertEquals("去结算(1)", main.text(R.id.three_done))
        assertEquals(false, main.findViewById<CheckBox>(R.id.three_check).isChecked)
        tap(main.findViewById(R.id.three_done))
        // Only three non-package items are checked, fewer than the six needed, so checkout is
        // refused.
        waitUntil("six rule") { lastToast() == "非套餐类商品至少购满6件才可结算！" }
        tap(list.row(0).at(R.id.item_three_check))
        waitUntil("none") { main.text(R.id.three_done) == "去结算(0)" && main.text(R.id.three_total) == "¥ 0.00" }
        again(main.findViewById(R.id.three_done))
        waitUntil("none checked") { lastToast() == "请选择要结算的商品！" }
        // Neither refused checkout started an activity.
        assertEquals(null, shadowOf(main).nextStartedActivity)
        tap(main.findViewById(R.id.three_check))
        waitUntil("all") { main.text(R.id.three_done) == "去结算(2)" && main.text(R.id.three_total) == "¥ 395.00" }
        // With everything checked, unchecking goods 2 leaves only the package, which the six-item
        // rule does not block.
        tap(list.row(0).at(R.id.item_three_check))
        again(main.findViewById(R.id.three_done))
        waitUntil("checkout") { shadowOf(main).peekNextStartedActivity() != null }
        val i = shadowOf(main).nextStartedActivity
        assertEquals(ConfirmActivity::class.java.name, i.component!!.className)
        // The json extra lists only the checked package with its quantity.
        assertEquals("[{\"goodsid\":\"8\",\"num\":\"1\"}]", i.getStringExtra("json"))
        assertEquals(1, (i.getSerializableExtra("data") as List<*>).size)
    }

    @Test
    fun confirmPicksAddressAddsFreightAndSubmits() {
        // Adds a third address for user 1 with type "0" in a region where the freight below is
        // higher.
        server.rows("addresses").add(linkedMapOf("id" to "5", "userid" to "1", "receiver" to "王小明", "phone" to "13800138000",
            "pro" to "新疆维吾尔自治区", "city" to "乌鲁木齐市", "area" to "天山区", "address" to "解放北路9号", "type" to "0"))
        val (main, list) = cartTab()
        tap(list.row(0).at(R.id.item_three_check))
        tap(main.findViewById(R.id.three_done))
        waitUntil("checkout") { shadowOf(main).peekNextStartedActivity() != null }
        val c = next(main)
        // The default address gives 10 freight: 128 + 10 = 138.00.
        waitUntil("default address and freight") { c.text(R.id.confirm_name) == "王小明" && c.text(R.id.confirm_total) == "¥ 138.00" }
        assertEquals("¥ 128.00", c.text(R.id.confirm_zong))
        assertEquals("北京市北京市朝阳区建国路88号", c.text(R.id.confirm_adress))
        tap(c.findViewById(R.id.confirm_has))
        val addr = next(c)
        assertEquals(AddressActivity::class.java, addr.javaClass)
        val rows = addr.findViewById<RecyclerView>(R.id.recycle_list)
        waitUntil("addresses") { rows.adapter?.itemCount == 3 }
        // Picking address 5 on the address screen returns it to the confirm screen.
        tap(rows.row(2).at(R.id.item_adress))
        // The remote address raises the freight to 25: 128 + 25 = 153.00.
        waitUntil("remote freight") { c.text(R.id.confirm_total) == "¥ 153.00" }
        assertEquals("新疆维吾尔自治区乌鲁木齐市天山区解放北路9号", c.text(R.id.confirm_adress))
        c.findViewById<EditText>(R.id.confirm_msg).setText("请尽快发货")
        tap(c.findViewById(R.id.bt_submit))
        waitUntil("order") { shadowOf(c).peekNextStartedActivity() != null }
        val o = server.rows("orders").last()
        // The new order, the last row, stores the chosen address, the message, the goods total and
        // the freight, in state "0".
        assertEquals(listOf("5", "请尽快发货", "128.00", "25.00", "0"), listOf("addressid", "remarks", "paytotal", "expressfee", "state").map { o[it] })
        val pay = shadowOf(c).nextStartedActivity
        assertEquals(ConfirmPayActivity::class.java.name, pay.component!!.className)
        assertEquals(listOf(o["orderno"], "128.00", o["id"], "25.00"), listOf("orderNo", "price", "orderId", "express").map { pay.getStringExtra(it) })
        // Ordering takes the package out of the server cart.
        assertEquals(null, cart()["8"])
        // an address deleted on the address screen: another one leaves the choice as it is, the chosen one falls back to one left
        LiveEventBus.get<String>("adressConfirm").post("delete,1")
        // Idling delivers the posted event before the address is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("新疆维吾尔自治区乌鲁木齐市天山区解放北路9号", c.text(R.id.confirm_adress))
        LiveEventBus.get<String>("adressConfirm").post("delete,5")
        waitUntil("fallback") { c.text(R.id.confirm_adress) == "上海市上海市浦东新区世纪大道100号" }
    }

    /**
     * Launches the pay screen directly with order 1's number, total, id and freight, as the list
     * and confirm screens pass them.
     */
    private fun payScreen(): Activity {
        val o = server.rows("orders").first { it["id"] == "1" }
        return launch<ConfirmPayActivity>(Intent(app, ConfirmPayActivity::class.java).putExtra("orderNo", o["orderno"].toString())
            .putExtra("price", o["paytotal"].toString()).putExtra("orderId", "1").putExtra("express", o["expressfee"].toString())).get()
    }
    private fun enterPayPassword(a: Activity, pwd: String) {
        // Opens the password dialog through again(), because the pay button may have been tapped
        // in the same test.
        again(a.findViewById(R.id.bt_pay))
        val grid = ShadowDialog.getLatestDialog().findViewById<android.view.ViewGroup>(R.id.dialog_pwd)
        (grid.getChildAt(0) as EditText).setText(pwd)
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
    }

    @Test
    fun payByBalanceChecksPayPasswordAndOpensDone() {
        login()
        val a = payScreen()
        // The wait for the balance shows the user's data has loaded before payment is tried.
        waitUntil("balance") { a.text(R.id.pay_balance) == "可用余额520.00元" }
        assertEquals("确认支付 ¥ 239.40", a.text(R.id.bt_pay))
        a.findViewById<View>(R.id.pay_check1).performClick()
        enterPayPassword(a, "111111")
        waitUntil("wrong password msg") { lastToast() == "支付密码错误" }
        enterPayPassword(a, "666666")
        waitUntil("paid") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("1", server.rows("orders").first { it["id"] == "1" }["state"])
        // A balance payment takes the order total off the balance: 520.00 − 239.40 = 280.60.
        assertEquals("280.60", server.rows("users").first { it["id"] == "1" }["balance"])
        val done = shadowOf(a).nextStartedActivity
        assertEquals(ConfirmDoneActivity::class.java.name, done.component!!.className)
        assertEquals("1", done.getStringExtra("orderId"))
    }

    @Test
    fun payByWeChatOrAlipayFailsAndBalanceNeedsRealName() {
        // A blank realname makes the balance payment ask for real-name verification first.
        server.rows("users").first { it["id"] == "1" }["realname"] = ""
        login()
        val a = payScreen()
        waitUntil("balance") { a.text(R.id.pay_balance) == "可用余额520.00元" }
        for (way in listOf(R.id.pay_check2, R.id.pay_check3)) {
            // Resetting toasts makes each pass wait for its own failure message, not the one left
            // by the previous pass.
            ShadowToast.reset()
            a.findViewById<View>(way).performClick()
            again(a.findViewById(R.id.bt_pay))
            waitUntil("payment failed") { lastToast() == "支付失败，请重试！" }
        }
        // Neither failed payment changed order 1 from state "0".
        assertEquals("0", server.rows("orders").first { it["id"] == "1" }["state"])
        a.findViewById<View>(R.id.pay_check1).performClick()
        again(a.findViewById(R.id.bt_pay))
        assertEquals("您还未进行实名认证，是否现在去认证？", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_hint).text.toString())
        sure()
        assertEquals(RealActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun doneOpensOrderDetailOrGoesHome() {
        login()
        val main = launch<MainActivity>().get()
        // Moving MainActivity to another tab first lets the done screen's home button be seen to
        // select tab one again.
        tap(main.findViewById(R.id.main_check2))
        val intent = Intent(app, ConfirmDoneActivity::class.java).putExtra("orderId", "1")
        val d = launch<ConfirmDoneActivity>(intent).get()
        tap(d.findViewById(R.id.confirm_detail))
        val i = shadowOf(d).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, i.component!!.className)
        assertEquals("1", i.getStringExtra("id"))
        // Opening the order detail also finishes the done screen.
        assertTrue(d.isFinishing)
        val h = launch<ConfirmDoneActivity>(intent).get()
        tap(h.findViewById(R.id.confirm_home))
        assertTrue(h.isFinishing)
        // The home button finishes the done screen and selects the first tab of the running
        // MainActivity, which stays open.
        assertTrue(main.findViewById<android.widget.RadioButton>(R.id.main_check1).isChecked)
        assertTrue(!main.isFinishing)
    }
}
