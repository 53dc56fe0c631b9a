/*
 * Checks the wallet screens of a logged-in user against the server's users and balance tables. It
 * covers the balance and bound card shown, paged income records, binding a bank card, binding and
 * unbinding the weixin account, and withdrawing. Tests edit the seed user row before launching,
 * because screens read it when they load. Some tests also set preferences (realName, balance,
 * bankCard) that the checks show the app reads instead of the server. Taps go through click(),
 * which remembers each view's last tap and sleeps out the throttle so that a repeated tap is not
 * swallowed.
 */
package com.zenvenor

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.mine.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Wallet jobs: WalletActivity, income detail, bank card, WeChat, withdraw. */
class WalletJobsTest : AppTest() {
    /**
     * This is the seed user with id 1. Tests write into this row before launching a screen to
     * change what that screen loads.
     */
    private fun user() = server.rows("users").first { it["id"] == "1" }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Last tap time per view, in wall-clock milliseconds, used by click().
     */
    private val tapped = HashMap<View, Long>()
    /** Taps; the same view again only after the real 1 s of its throttleFirst (an Rx timer, not the looper clock). */
    private fun Activity.click(id: Int) = findViewById<View>(id).let { v ->
        tapped[v]?.let { Thread.sleep(maxOf(0L, it + 1100 - System.currentTimeMillis())) }
        // The sleep is 1100 ms after the previous tap minus the time passed since, and never
        // negative. For example, a view tapped 300 ms ago waits 800 ms.
        tap(v); tapped[v] = System.currentTimeMillis()
    }
    /**
     * Taps a button inside the most recently shown dialog.
     */
    private fun dialog(id: Int) = tap(ShadowDialog.getLatestDialog().findViewById(id))
    private fun wallet(): Activity {
        login()
        return launch<WalletActivity>().get()
    }

    @Test
    fun walletShowsBalanceAndBankNameOfTheCard() {
        val w = wallet()
        // The balance is asserted at once, while the bank name needs a wait because it comes from
        // a later lookup of the card number.
        assertEquals("520.00", w.text(R.id.wallet_money))
        waitUntil("bank name") { w.text(R.id.wallet_bank) == "中国工商银行(尾号3445)" }
        assertEquals("更换", w.text(R.id.wallet_card))
        assertEquals("绑定", w.text(R.id.wallet_weixin))
    }

    @Test
    fun incomeDetailPagesNewestFirst() {
        // Adds twelve records dated about sixty days back, one second apart, so they sort after
        // the seed records. With ten per page, the expected total of 15 rows means three seeded
        // ones.
        val now = System.currentTimeMillis() / 1000
        for (i in 1..12) server.rows("balance").add(linkedMapOf("id" to "${10 + i}", "userid" to "1", "remark" to "销售奖励$i",
            "create_date" to "${now - 86400L * 60 - i}", "balance" to "1.00", "amount" to "+1.00"))
        val w = wallet()
        w.click(R.id.wallet_detail)
        val d = next(w) as WalletDetailActivity
        val list = d.findViewById<RecyclerView>(R.id.recycle_list)
        waitUntil("page 1") { list.adapter?.itemCount == 10 }
        // The scroll sits inside the wait, so each poll pushes to the end until the second page
        // arrives.
        waitUntil("page 2") { list.scrollBy(0, 5000); list.adapter?.itemCount == 15 }
        list.scrollToPosition(0)
        waitUntil("first row") { list.findViewHolderForAdapterPosition(1) != null }
        val row = { i: Int, id: Int -> list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(id).text.toString() }
        // Row 0 is the newest record, an income with its running balance. Row 1 is a withdrawal,
        // shown as a negative amount.
        assertEquals(listOf("销售奖励", "+120.00", "余额 520.00"), listOf(R.id.item_wallet_title, R.id.item_wallet_money, R.id.item_wallet_balance).map { row(0, it) })
        assertEquals(listOf("提现到银行卡", "-200.00"), listOf(R.id.item_wallet_title, R.id.item_wallet_money).map { row(1, it) })
    }

    @Test
    fun bindBankCardNeedsRealNameAndAValidNumber() {
        // An empty realname makes the card button ask for identity verification first. Confirming
        // that dialog starts RealActivity.
        user()["realname"] = ""
        val w = wallet()
        w.click(R.id.wallet_card)
        assertEquals("您还未进行实名认证，是否现在去认证？", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_hint).text.toString())
        dialog(R.id.dialog_sure)
        assertEquals(RealActivity::class.java.name, shadowOf(w).nextStartedActivity.component!!.className)
        // The card screen takes the holder's name from the realName preference, not from the
        // server row.
        PreferencesHelper.put(app, "realName", "王小明")
        w.click(R.id.wallet_card)
        val c = next(w)
        assertEquals("王小明", c.text(R.id.card_name))
        // An empty number and a 19-digit number that fails the number check both keep the screen
        // open, each with its own toast. The number accepted next differs only in its last digit.
        for ((num, msg) in listOf("" to "请输入本人的银行卡卡号", "6228480012345678904" to "请输入正确的银行卡卡号")) {
            c.findViewById<EditText>(R.id.card_num).setText(num)
            c.click(R.id.bt_sure)
            assertEquals(msg, lastToast())
        }
        c.findViewById<EditText>(R.id.card_num).setText("6228480012345678903")
        c.click(R.id.bt_sure)
        waitUntil("card bound") { c.isFinishing }
        assertEquals("银行卡添加成功！", lastToast())
        // Binding writes the number and the preference name into the server row. A fresh wallet
        // then shows the bank found for the new card and its last four digits.
        assertEquals(listOf("6228480012345678903", "王小明"), listOf(user()["bankCardNumber"], user()["bankUsername"]))
        val w2 = launch<WalletActivity>().get()
        waitUntil("new bank") { w2.text(R.id.wallet_bank) == "中国农业银行(尾号8903)" }
    }

    @Test
    fun bindWeChatIsRefusedBySignIn() {
        val w = wallet()
        // The bind tap ends in a refusal toast, leaving both the server row and the label
        // unchanged.
        w.click(R.id.wallet_weixin)
        assertEquals("微信登录不可用", lastToast())
        assertEquals("绑定", w.text(R.id.wallet_weixin))
        assertEquals("", user()["bind_wx_id"])
    }

    @Test
    fun unbindWeChatNeedsThePayPassword() {
        // With a bound id, the button reads as unbind. Each attempt confirms the dialog, then
        // types a six-digit pay password into the password dialog's first EditText.
        user()["bind_wx_id"] = "wx-open-1"; user()["bind_wx_nick"] = "小王"
        val w = wallet()
        assertEquals("解绑", w.text(R.id.wallet_weixin))
        for (pwd in listOf("111111", "666666")) {
            w.click(R.id.wallet_weixin)
            dialog(R.id.dialog_sure)
            (ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.dialog_pwd).getChildAt(0) as EditText).setText(pwd)
            org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS) // the dialog hands the password on 500 ms later
            // A wrong password keeps the binding. The right one clears the id on the server, the
            // label and the bindId preference.
            waitUntil("answer $pwd") { lastToast() == if (pwd == "111111") "支付密码错误" else "解绑成功！" }
            if (pwd == "111111") assertEquals("wx-open-1", user()["bind_wx_id"])
        }
        assertEquals("", user()["bind_wx_id"])
        assertEquals("绑定", w.text(R.id.wallet_weixin))
        assertEquals("", PreferencesHelper.get(app, "bindId", ""))
    }

    @Test
    fun withdrawLowersTheBalanceOnServerAndInApp() {
        // The controller is kept so that the same WalletActivity can be stopped and restarted,
        // which shows the balance is reloaded on restart.
        val c = run { login(); launch<WalletActivity>() }
        val w = c.get()
        w.click(R.id.bt_cash)
        val a = next(w)
        waitUntil("bank") { a.text(R.id.wallet_type) == "中国工商银行" }
        // The card is shown masked: the first six and last four of its 19 digits are kept, with
        // nine stars between them.
        assertEquals("622202*********3445", a.text(R.id.wallet_day))
        a.findViewById<EditText>(R.id.wallet_input).setText("100.5")
        a.click(R.id.bt_apply)
        waitUntil("withdrawn") { a.isFinishing }
        assertEquals("申请提现提交成功，请耐心等待！", lastToast())
        // 520.00 minus 100.5 leaves 419.50 on the server, and the newest balance record carries
        // -100.50, formatted to two decimals.
        assertEquals("419.50", user()["balance"])
        assertEquals("-100.50", server.rows("balance").last()["amount"])
        c.pause().stop().restart()
        assertEquals("419.50", w.text(R.id.wallet_money))
    }

    @Test
    fun withdrawRefusals() {
        // zero balance wins over a missing card; then the missing card
        user()["balance"] = "0.00"; user()["bankCardNumber"] = ""
        // Zero balance is reported before the missing card. Changing only the balance preference
        // switches the toast to the card one, so these checks read the preference, not the server.
        val w = wallet()
        w.click(R.id.bt_cash)
        assertEquals("暂无可提现余额！", lastToast())
        PreferencesHelper.put(app, "balance", "12.30")
        w.click(R.id.bt_cash)
        assertEquals("请先绑定银行卡！", lastToast())
        // Neither refusal starts WalletApplyActivity.
        assertNull(shadowOf(w).nextStartedActivity)
        // the amount: empty, above the balance, at most two decimals typed, all of it accepted
        PreferencesHelper.put(app, "bankCard", "6222020200112233445")
        // Both the preferences and the server row get the card and 12.30 before
        // WalletApplyActivity is launched directly.
        user()["balance"] = "12.30"; user()["bankCardNumber"] = "6222020200112233445"
        val a = launch<WalletApplyActivity>().get()
        val input = a.findViewById<EditText>(R.id.wallet_input)
        a.click(R.id.bt_apply)
        assertEquals("请输入提现金额！", lastToast())
        "12.301".forEach { input.text.append(it) }
        // The characters were typed one by one, and the third decimal was rejected, so 12.301
        // reads 12.30.
        assertEquals("12.30", input.text.toString())
        // 12.31 is one cent above the 12.30 balance.
        input.setText("12.31")
        a.click(R.id.bt_apply)
        assertEquals("可提现金额不足！", lastToast())
        ShadowToast.reset()
        // The all button fills in the whole balance. Withdrawing it leaves 0.00 both on the server
        // and in the balance preference.
        a.click(R.id.wallet_all)
        assertEquals("12.30", input.text.toString())
        a.click(R.id.bt_apply)
        waitUntil("all withdrawn") { a.isFinishing }
        assertEquals("0.00", user()["balance"])
        assertEquals("0.00", PreferencesHelper.get(app, "balance", ""))
    }
}
