/*
 * Closes the order confirmation flow with two buttons: one opens the detail screen for the order
 * passed in the intent, the other returns to MainActivity. Each click stream is throttled to one
 * event per second, so a double tap triggers a single navigation.
 */
package com.zenvenor.hassan_food.sale

import android.os.Bundle

import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.hassan_food.MainActivity
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.mine.OrderDetailActivity
import com.zenvenor.utils.getExtra
import com.jakewharton.rxbinding3.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_confirm_done.*

import org.jetbrains.anko.startActivity

class ConfirmDoneActivity : BaseActivity() {
    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        confirm_detail.clicks().throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe {
            // With an orderIndex extra, ActivityStack pops OrderDetailActivity first. A new one is
            // then started, with the orderId extra passed as "id".
            if (getExtra(intent, "orderIndex").isNotEmpty()) {
                ActivityStack.getScreenManager().popActivities(OrderDetailActivity::class.java)
            }
            startActivity<OrderDetailActivity>("id" to getExtra(intent, "orderId"))
            // This screen is removed only after the detail screen has been started.
            ActivityStack.getScreenManager().popActivities(this@ConfirmDoneActivity.javaClass)
        }
        confirm_home.clicks().throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe {
            // Posts "home" on the "loginStatus" channel for its observers, then clears the stack
            // down to MainActivity.
            LiveEventBus.get<String>("loginStatus").post("home")
            ActivityStack.getScreenManager().popAllActivityExcept(MainActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_done)
        initTitle("", divider = false)

    }

}
