/*
 * Hosts a five-tab home screen in which each tab's check button id picks a fragment from a pager
 * adapter that has no ViewPager, and the chosen fragment is shown in main_container. Tabs three to
 * five open the login screen when a logged-out user lifts a finger on them. Event-bus channels
 * "loginStatus" and "updateNum" drive the cart badge main_num, as does a cart-list request made at
 * creation and after login. Leaving by back requires two presses within two seconds.
 */
package com.zenvenor.hassan_food

import android.graphics.Point
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.isLogin
import com.zenvenor.fragment.MainFiveFragment
import com.zenvenor.fragment.MainFourFragment
import com.zenvenor.fragment.MainOneFragment
import com.zenvenor.fragment.MainThreeFragment
import com.zenvenor.fragment.MainTwoFragment
import com.zenvenor.hassan_food.login.LoginActivity
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByFinally
import com.zenvenor.view.BeizerTextView
import com.zenvenor.viewmodel.GoodsViewModel
import com.jakewharton.rxbinding3.view.touches
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.utils.observe
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

class MainActivity : BaseActivity() {
    /**
     * Time of the last back press that showed the toast; starting at 0 makes the first press
     * always show it.
     */
    private var exitTime = 0L
    /**
     * Resolved through Koin on every access rather than kept in a field.
     */
    override val viewModel: GoodsViewModel get() = getViewModel(GoodsViewModel::class, null, null)
    private val mFragmentPagerAdapter = object : FragmentPagerAdapter(supportFragmentManager) {
        // The position is a view id, not an index, and any unknown id falls back to the first
        // fragment.
        override fun getItem(position: Int): Fragment {
            return when (position) {
                R.id.main_check1 -> MainOneFragment()
                R.id.main_check2 -> MainTwoFragment()
                R.id.main_check3 -> MainThreeFragment()
                R.id.main_check4 -> MainFourFragment()
                R.id.main_check5 -> MainFiveFragment()
                else -> MainOneFragment()
            }
        }

        override fun getCount() = 5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setTransparentAndToolbar()
        initTitle()
        // The click checks the first tab and fires onCheckedChanged, so it must come after
        // initTitle registers the listeners.
        main_check1.performClick()
        checkCarNum()
    }

    /**
     * The parameters are ignored; this only wires the tab listeners and bus observers.
     */
    override fun initTitle(title: String, name: String, divider: Boolean) {
        main_check1.setOnCheckedChangeListener(this)
        main_check2.setOnCheckedChangeListener(this)
        main_check3.setOnCheckedChangeListener(this)
        main_check4.setOnCheckedChangeListener(this)
        main_check5.setOnCheckedChangeListener(this)
        // The predicate is true only when logged out and on finger release, so the touch is
        // consumed and the tab is not checked; throttleFirst drops repeat releases within one
        // second, so one login screen opens.
        main_check3.touches { (!isLogin()&&it.action==MotionEvent.ACTION_UP) }.throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
            startActivity<LoginActivity>()
        }
        main_check4.touches { (!isLogin()&&it.action==MotionEvent.ACTION_UP) }.throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
            startActivity<LoginActivity>()
        }
        main_check5.touches { (!isLogin()&&it.action==MotionEvent.ACTION_UP) }.throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
            startActivity<LoginActivity>()
        }
        // "login" reloads the badge and asks the cart and sale lists to refresh, "quit" zeroes and
        // hides the badge and returns to the first tab, "home" only returns to the first tab, and
        // other values are ignored.
        observe("loginStatus") {
            when (it) {
                "login" -> {
                    checkCarNum()
                    LiveEventBus.get<String>("carList").post("refresh")
                    LiveEventBus.get<String>("saleList").post("refresh")
                }
                "quit" -> {
                    main_num.visibility = View.INVISIBLE
                    main_num.text = "0"
                    main_check1.performClick()
                }
                "home" -> {
                    main_check1.performClick()
                }
            }
        }
        observe("updateNum") {
            // A payload without a comma is a plain count: "{}" leaves the badge unchanged, and "0"
            // hides it while keeping its layout space.
            if (!it.contains(",")) {
                if (it != "{}") {
                    main_num.text = it
                    main_num.visibility = if (it == "0") View.INVISIBLE else View.VISIBLE
                }
            } else {
                //坐标
                val list = it.split(",")
                // The payload "120,640,3" flies a view from window point (120,640) to the badge's
                // window position, then shows 3; non-numeric coordinates make toInt throw.
                val badgeLocation = IntArray(2)
                main_num.getLocationInWindow(badgeLocation)
                val rootview = window.decorView as ViewGroup
                val animTextView = BeizerTextView(baseContext)
                animTextView.setStartPosition(Point(list[0].toInt(), list[1].toInt()))
                animTextView.setEndPosition(Point(badgeLocation[0], badgeLocation[1]))
                animTextView.startBeizerAnimation {
                    if (list[2] != "{}") {
                        main_num.visibility = View.VISIBLE
                        main_num.text = list[2]
                    }
                }
                // Added to the decor view so the animated view draws above all content.
                rootview.addView(animTextView)
            }
        }
    }

    private fun checkCarNum() {
        if (isLogin()) {
            // Runs only when logged in, with the stored userId defaulting to empty; an empty list
            // removes the badge with GONE.
            viewModel.getCarList(PreferencesHelper.get(this, "userId", "")).bindLifeCycle(lifecycleOwner).subscribeByFinally(viewModel, onSuccess = {
                main_num.text = it.size.toString()
                if (it.size > 0) main_num.visibility = View.VISIBLE else main_num.visibility = View.GONE
            })
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            // Because the tag comes from the button id, instantiateItem reuses a fragment already
            // in the fragment manager, and finishUpdate commits the pending transaction.
            val fragment = mFragmentPagerAdapter.instantiateItem(main_container, buttonView.id) as Fragment
            mFragmentPagerAdapter.setPrimaryItem(main_container, 0, fragment)
            mFragmentPagerAdapter.finishUpdate(main_container)
        }
    }

    override fun onBackPressed() {
        // With a press at 10000 ms, a second press at 11500 ms exits, but one at 12500 ms shows
        // the toast again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show()
            exitTime = System.currentTimeMillis()
        } else {
            super.onBackPressed()
        }
    }
}
