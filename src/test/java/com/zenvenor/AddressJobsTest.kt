/*
 * Exercises the address list and the add and edit screen for the seed user. It covers listing with
 * the default marker, adding with the region wheel, making an edited address the default, deleting
 * after confirmation, and the order in which incomplete input is refused. The row helpers force a
 * 1080×5000 layout on the RecyclerView so every row gets a bound view holder. pickRegion drives
 * the province wheel of the region dialog with synthetic touch events. Assertions compare the
 * screen text with user 1's rows in the server's "addresses" table.
 */
package com.zenvenor

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weigan.loopview.LoopView
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.mine.*
import com.zenvenor.utils.CityDialog
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Address jobs: AddressActivity's list, AddressAddActivity's add, edit, default and delete.
 *  Select mode (a tap returns the address to ConfirmActivity) is run by ShoppingCheckoutTest.confirmPicksAddressAddsFreightAndSubmits. */
class AddressJobsTest : AppTest() {
    private fun mine() = server.rows("addresses").filter { it["userid"] == "1" }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    /**
     * The selected region text is the area row's child at index 2.
     */
    private fun Activity.area() = (findViewById<ViewGroup>(R.id.adress_area).getChildAt(2) as TextView).text.toString()
    private fun RecyclerView.row(i: Int): View {
        // Measuring and laying out by hand makes the RecyclerView bind its rows; 5000 px is tall
        // enough for the few rows used here. The !! fails if the position is not bound.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 5000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun RecyclerView.text(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()
    private fun list(): Pair<Activity, RecyclerView> {
        login()
        val a = launch<AddressActivity>().get()
        val list = a.findViewById<RecyclerView>(R.id.recycle_list)
        // The seed data gives user 1 two addresses.
        waitUntil("addresses") { list.adapter?.itemCount == 2 }
        return a to list
    }
    /** Opens the region picker and drags the province wheel [steps] rows down, then confirms. */
    private fun Activity.pickRegion(steps: Int) {
        tap(findViewById(R.id.adress_area))
        waitUntil("city dialog") { ShadowDialog.getLatestDialog() is CityDialog }
        val d = ShadowDialog.getLatestDialog() as CityDialog
        val wheel = d.loopProvince
        // One wheel row is taken as twice the text size. With scaledDensity 1 and two steps, that
        // is 14 × 2 × 2 + 1 = 57 px.
        val h = wheel.textSizeForTest() * 2 * steps + 1
        val t = SystemClock.uptimeMillis()
        // The gesture is a down at y 500, a move up by h and a release there, all with the same
        // timestamp.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 500f, MotionEvent.ACTION_MOVE to 500f - h, MotionEvent.ACTION_UP to 500f - h))
            wheel.onTouchEvent(MotionEvent.obtain(t, t, action, 10f, y, 0))
        tap(d.findViewById(R.id.tv_dialog_select_ok))
    }
    /**
     * The wheel's text size is taken as 14 sp, converted to pixels.
     */
    private fun LoopView.textSizeForTest() = 14f * resources.displayMetrics.scaledDensity

    @Test
    fun listAndAddWithRegionPicker() {
        val (a, list) = list()
        assertEquals(listOf("王小明", "13800138000", "北京市北京市朝阳区建国路88号"),
            listOf(R.id.item_adress_name, R.id.item_adress_phone, R.id.item_adress_addr).map { list.text(0, it) })
        assertEquals(View.VISIBLE, list.row(0).findViewById<View>(R.id.item_adress_default).visibility)
        assertEquals(View.GONE, list.row(1).findViewById<View>(R.id.item_adress_default).visibility)
        tap(a.findViewById(R.id.adress_add))
        val add = next(a)
        add.type(R.id.adress_name, "张三"); add.type(R.id.adress_phone, "13700137000"); add.type(R.id.adress_detail, "体育东路5号")
        // Two steps down select the province shown below, together with its first city and area.
        add.pickRegion(2)
        assertEquals("广东省 广州市 越秀区", add.area())
        tap(add.findViewById(R.id.bt_save))
        waitUntil("saved") { add.isFinishing }
        val r = mine().last()
        // The new row keeps type "0" because the default box was not checked.
        assertEquals(listOf("张三", "13700137000", "广东省", "广州市", "越秀区", "体育东路5号", "0"),
            listOf("receiver", "phone", "pro", "city", "area", "address", "type").map { r[it] })
        waitUntil("list refreshed") { list.adapter?.itemCount == 3 }
        // The new address is the third row, with province, city, area and detail joined without
        // spaces.
        assertEquals("广东省广州市越秀区体育东路5号", list.text(2, R.id.item_adress_addr))
    }

    @Test
    fun editSetsDefaultThenDeleteAfterDialog() {
        val (a, list) = list()
        // Row 1 is the non-default address (id 2).
        tap(list.row(1).findViewById(R.id.item_adress_edit))
        val e = next(a)
        assertEquals("编辑收货地址", e.text(R.id.tv_nav_title))
        assertEquals(listOf("王小明", "世纪大道100号"), listOf(e.text(R.id.adress_name), e.text(R.id.adress_detail)))
        assertEquals("上海市 上海市 浦东新区", e.area())
        e.type(R.id.adress_name, "王大明")
        e.findViewById<CheckBox>(R.id.adress_check).isChecked = true
        tap(e.findViewById(R.id.tv_nav_right))
        waitUntil("edited") { e.isFinishing }
        // Making address 2 the default moves type "1" to it, so only one address stays the
        // default.
        assertEquals(listOf("1" to "0", "2" to "1"), mine().map { it["id"] to it["type"] })
        assertEquals("王大明", mine().first { it["id"] == "2" }["receiver"])
        // The list puts the default address first, so the edited one moves to row 0.
        waitUntil("default first") { list.adapter?.itemCount == 2 && list.text(0, R.id.item_adress_name) == "王大明" }
        assertEquals(View.VISIBLE, list.row(0).findViewById<View>(R.id.item_adress_default).visibility)
        // Row 1 is now address 1.
        tap(list.row(1).findViewById(R.id.item_adress_edit))
        val d = next(a)
        tap(d.findViewById(R.id.adress_del))
        assertEquals("确定要删除当前收货地址？", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_hint).text.toString())
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure))
        waitUntil("deleted") { d.isFinishing }
        // Only address 2 remains on the server.
        assertEquals(listOf("2"), mine().map { it["id"] })
        waitUntil("list refreshed") { list.adapter?.itemCount == 1 }
    }

    @Test
    fun addRefusesIncompleteInputInItsOrder() {
        login()
        val add = launch<AddressAddActivity>().get()
        val save = add.findViewById<View>(R.id.bt_save)
        // Each step fills one more field, and the toast then names the next problem. The name " "
        // counts as empty. The 10-digit phone is only refused last, after the detail address is
        // filled.
        for ((step, msg) in listOf<Pair<() -> Unit, String>>({ add.type(R.id.adress_name, " ") } to "请填写收货人",
                { add.type(R.id.adress_name, "张三") } to "请填写收货人电话",
                { add.type(R.id.adress_phone, "1370013700") } to "请选择所在地区",
                { add.pickRegion(0) } to "请输入详细地址信息",
                { add.type(R.id.adress_detail, "体育东路5号") } to "请输入正确的手机号码")) {
            // These checks run without a request, so the toast is read right after the click.
            step(); save.performClick()
            assertEquals(msg, lastToast())
        }
        // No refused attempt added a row.
        assertEquals(2, mine().size)
    }
}
