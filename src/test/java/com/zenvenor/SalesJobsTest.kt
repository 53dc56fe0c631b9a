/*
 * Checks the sales tab's personal and team figures, the list of past months and one month's
 * detail, all computed from order pay dates that the tests set on the server. paid() stamps chosen
 * orders with the current time, or with a day in the previous month, before the app loads. Pay
 * dates are epoch seconds at local midnight, so the month a date falls in depends on the JVM's
 * default zone.
 */
package com.zenvenor

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.hassan_food.MainActivity
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.sale.HistoryActivity
import com.zenvenor.hassan_food.sale.HistoryDetailActivity
import com.zenvenor.model.CommonData
import org.junit.Assert.*
import org.junit.Test
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/** Sales jobs: MainFourFragment's sales figures, HistoryActivity's months and HistoryDetailActivity. */
class SalesJobsTest : AppTest() {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Epoch seconds at local midnight of the given day, the unit the server rows store.
     */
    private fun sec(d: LocalDate) = d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
    /**
     * The 2nd of the previous month at midnight, so the date stays inside that month, far from its
     * edges.
     */
    private val lastMonth get() = sec(LocalDate.now().withDayOfMonth(1).minusMonths(1).plusDays(1))
    /** Own orders 2, 3, 4, 10 and the team's 7, 8 paid now; own order 9 paid last month. */
    private fun paid(team: Long = System.currentTimeMillis() / 1000) {
        val now = "${System.currentTimeMillis() / 1000}"
        for (o in server.rows("orders")) when (o["id"]) {
            "2", "3", "4", "10", "8" -> o["paydate"] = now
            "7" -> o["paydate"] = "$team"
            "9" -> o["paydate"] = "$lastMonth"
        }
    }
    private fun salesTab(): MainActivity {
        login()
        val main = launch<MainActivity>().get()
        tap(main.findViewById(R.id.main_check4))
        return main
    }

    @Test
    fun salesTabShowsPersonalTeamBonusAndProgress() {
        paid()
        val main = salesTab()
        // four_lei shows 1447.00 once the paid orders are loaded, so the other figures are read
        // after this wait.
        waitUntil("sales") { main.text(R.id.four_lei) == "1447.00" }
        assertEquals(listOf("1191.00", "1191.00", "437.00", "437.00", "25.60", "13.11", "3%\n0", "5%\n5000", "还差4563.00元晋升到更高返点"),
            listOf(R.id.four_day, R.id.four_month, R.id.four_day1, R.id.four_month2, R.id.four_reward, R.id.four_reward1,
                R.id.four_percent, R.id.four_percent1, R.id.four_many).map { main.text(it) })
        assertEquals("上次奖金计算时间：${LocalDate.now().withDayOfMonth(1)}", main.text(R.id.four_time))
        // The progress value 8 matches 437 of the 5000 target, 8.74 percent, with the fraction
        // dropped; the text's 4563.00 is 5000 − 437.
        assertEquals(8, main.findViewById<ProgressBar>(R.id.four_progress).progress)
    }

    @Test
    fun historyListsMonthsAndOpensThatMonthsSales() {
        // Moves team order 7 into last month, so last month has both own and team sales.
        paid(team = lastMonth)
        // upgradedate falls on the 5th of the month two months back, and the history list shows
        // two months.
        server.rows("users").first { it["id"] == "1" }["upgradedate"] = "${sec(LocalDate.now().withDayOfMonth(1).minusMonths(2).plusDays(4))}"
        val main = salesTab()
        tap(main.findViewById(R.id.four_history))
        val h = next(main)
        val list = h.findViewById<RecyclerView>(R.id.recycle_list)
        waitUntil("months") { list.adapter?.itemCount == 2 }
        val ym = YearMonth.now().minusMonths(1)
        // Measuring and laying out the list by hand binds its rows, so position 0 has a holder to
        // read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 3000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("${ym.monthValue}月", row.findViewById<TextView>(R.id.item_history_title).text.toString())
        row.findViewById<View>(R.id.item_history).performClick()
        val d = next(h)
        assertEquals("${ym.year}年${ym.monthValue}月数据", d.text(R.id.history_hint))
        // Last month's detail shows 256.00 as its first total; the other figures are read after
        // this wait.
        waitUntil("month sales") { d.text(R.id.history_total1) == "256.00元" }
        assertEquals(listOf("199.00元", "25.60元", "5.97元"), listOf(R.id.history_total2, R.id.history_reward1, R.id.history_reward2).map { d.text(it) })
    }

    @Test
    fun historyMonthsRunFromSignUpToLastMonth() {
        login()
        fun months(signUp: Long): List<String> {
            // The months listed are taken from the sign-up time stored under createData, in epoch
            // seconds.
            PreferencesHelper.put(app, "createData", "$signUp")
            val h = launch<HistoryActivity>(Intent(app, HistoryActivity::class.java)).get()
            // The list is read only after the refresh spinner stops, when loading has ended.
            waitUntil("list") { !h.findViewById<View>(R.id.swipe_refresh).let { it as androidx.swiperefreshlayout.widget.SwipeRefreshLayout }.isRefreshing }
            if (h.mList.isEmpty()) assertEquals(View.VISIBLE, h.findViewById<View>(R.id.empty_view).visibility)
            // Each entry is flattened to its title, content and create_date, so one string can be
            // compared per month.
            return h.mList.map { (it as CommonData).let { c -> "${c.title}${c.content} ${c.create_date}" } }
        }
        // signed up on the last day of a month 13 months ago, late at night: 13 months, newest first, across a year
        val first = YearMonth.now().minusMonths(13)
        // Expected entries run from last month back 13 months, newest first.
        val expect = (1..13).map { YearMonth.now().minusMonths(it.toLong()) }.map { "${it.year}年${it.monthValue}月 $it" }
        assertEquals(expect, months(sec(first.atEndOfMonth()) + 23 * 3600))
        // signed up this month: nothing yet
        assertEquals(emptyList<String>(), months(sec(LocalDate.now().withDayOfMonth(1))))
    }
}
