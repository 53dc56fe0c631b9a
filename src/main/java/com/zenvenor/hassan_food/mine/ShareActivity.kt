/*
 * Shows the user's invitations in two tabs, confirmed and pending, with a total count and a count
 * for this month. onCreate sets the layout and calls initTitle, which builds the tabs and the
 * list. Selecting a tab sets mState, cancels any pending request and reloads through updateList
 * and getData. getData fills the inherited mList and mAdapter and copies the server counts into
 * the counter fields. Tapping agree on a pending row updates the list and counters locally instead
 * of reloading.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zenvenor.base.BaseActivity
import com.zenvenor.base.addItems
import com.zenvenor.base.loadCircleImage
import com.zenvenor.base.loadLinear
import com.zenvenor.base.refresh
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.dp2px
import com.zenvenor.common_ui.helper.toNotInt
import com.zenvenor.hassan_food.R
import com.zenvenor.model.CommonData
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.onTabSelectedListener
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.OrderViewModel
import com.google.android.material.tabs.TabLayout
import com.sunfusheng.GlideImageView

import net.idik.lib.slimadapter.SlimAdapter

import org.koin.androidx.viewmodel.ext.android.getViewModel

class ShareActivity : BaseActivity() {

    /**
     * Tab to select at start, taken from the "index" extra: 0 selects the confirmed tab and 1 the
     * pending tab.
     */
    private var mIndex: Int = 0
    /**
     * Status filter sent to inviteList: "1" for the first (confirmed) tab and "0" for the second.
     * Rows also read it to hide the agree button when it is "1".
     */
    var mState: String = ""
    /**
     * Local copies of the server counts, so an accepted invite can adjust the header and badge
     * without a reload.
     */
    var mInviteNum = 0
    var mTotalNum = 0
    var mMonthNum = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        initTitle("我的邀请")
    }

    /**
     * Setup runs here because onCreate calls initTitle after setContentView, so every findViewById
     * below finds the inflated views.
     */
    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        
        mIndex = intent.getIntExtra("index", 0)
        initTabLayout()
        initList()
        // Fixes the empty-state image at 80dp square with a 50dp top margin.
        findViewById<ImageView>(R.id.empty_img).layoutParams = LinearLayout.LayoutParams(dp2px(80f), dp2px(80f)).apply { setMargins(0, dp2px(50f), 0, 0)  }
    }

    override val viewModel get() = getViewModel<OrderViewModel>()

    private fun initTabLayout() {
        findViewById<TabLayout>(R.id.share_tab).run {
            onTabSelectedListener {
                onTabSelected {
                    mState = if (it!!.position==0) "1" else "0"
                    // Cancelling first keeps a late response for the previous tab from filling the
                    // list after the switch.
                    viewModel.cancelRequest()
                    viewModel.delay { updateList() }
                }
            }
            newTab().apply {
                setCustomView(R.layout.item_share_tab)
                // The number badge stays hidden until updateTab gets a positive count.
                customView?.findViewById<TextView>(R.id.item_tab_num)?.run { visibility = View.GONE }
                customView?.findViewById<TextView>(R.id.item_tab_title)?.run { text = "已确认" }
            }.also {
                addTab(it, mIndex==0)
            }
            newTab().apply {
                setCustomView(R.layout.item_share_tab)
                customView?.findViewById<TextView>(R.id.item_tab_num)?.run { visibility = View.GONE }
                customView?.findViewById<TextView>(R.id.item_tab_title)?.run { text = "待确认" }
            }.also {
                addTab(it, mIndex==1)
            }
        }
    }

    private fun initList() {
        findViewById<TextView>(R.id.empty_hint).text = "暂无相关邀请信息！"
        // Pull-to-refresh reloads with the current mState.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).refresh { getData() }
        findViewById<RecyclerView>(R.id.recycle_list).run {
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            loadLinear(baseContext, this@ShareActivity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh))

            SlimAdapter.create().register<CommonData>(R.layout.item_share_list) { data, injector ->
                injector.text(R.id.item_share_name, data.nick)
                        .text(R.id.item_share_tel, data.phone)
                        .with<GlideImageView>(R.id.item_share_img) { view -> view.loadCircleImage(data.headimg) }
                        .visibility(R.id.item_share_agree, if (mState=="1") View.GONE else View.VISIBLE)
                        .clicked(R.id.item_share_agree) {
                            // Agree is visible only on the pending tab. On success the row leaves
                            // this list and counts as confirmed.
                            viewModel.inviteAgree(data.id)
                                    .bindLifeCycle(lifecycleOwner)
                                    .subscribeByNoError(viewModel, {
                                        // Look the item up now, earlier removals shift the positions
                                        val index = mList.indexOf(data)
                                        // The row may already be gone, for example when a tab
                                        // switch cleared mList before the response came back.
                                        if (index < 0) return@subscribeByNoError
                                        mList.removeAt(index)
                                        mAdapter.notifyItemRemoved(index)
                                        this@ShareActivity.findViewById<LinearLayout>(R.id.empty_view).visibility = if (mList.isEmpty()) View.VISIBLE else View.GONE

                                        // The pending badge counts down but never below zero. With
                                        // 3 pending it shows 2, and at 1 the count becomes 0 and
                                        // updateTab hides the badge.
                                        if (mInviteNum > 0) updateTab(--mInviteNum)

                                        // The accepted invite is added to both the total and this
                                        // month's count, matching what a reload would show.
                                        mTotalNum++
                                        mMonthNum++
                                        this@ShareActivity.findViewById<TextView>(R.id.share_total).text = mTotalNum.toString()
                                        this@ShareActivity.findViewById<TextView>(R.id.share_add).text = "本月新增 $mMonthNum 人"
                                    })
                        }
            }.attachTo(this).also { mAdapter = it }
        }
    }

    /**
     * The index and isLoading arguments are not used. The request depends only on mState and the
     * stored userId.
     */
    override fun getData(index: Int, isLoading: Boolean) {
        PreferencesHelper.get(this, "userId", "").let { userId ->
            viewModel.inviteList(mState, userId, { (monthnum, totalnum, inviteNum, detailList) ->
                mList.clear()
                mList.addItems(detailList)
                mAdapter.updateData(mList)
                mInviteNum = inviteNum.toNotInt()
                mTotalNum = totalnum.toNotInt()
                mMonthNum = monthnum.toNotInt()
                findViewById<TextView>(R.id.share_total).text = totalnum
                findViewById<TextView>(R.id.share_add).text = "本月新增 $monthnum 人"
                updateTab(mInviteNum)
            }, { findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false; findViewById<LinearLayout>(R.id.empty_view).visibility = if (mList.isEmpty()) View.VISIBLE else View.GONE })
        }
    }

    /**
     * Clears the rows right away so the previous tab's entries are not visible while the new
     * request runs. The spinner is turned off by getData's second callback.
     */
    fun updateList() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
        findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
        if (mList.isNotEmpty()) {
            mList.clear()
            mAdapter.notifyDataSetChanged()
        }
        getData()
    }

    /**
     * Always targets the badge of the second (pending) tab. It is shown only for a count above
     * zero.
     */
    fun updateTab(num: Int) {
        findViewById<TabLayout>(R.id.share_tab).getTabAt(1)?.customView?.findViewById<TextView>(R.id.item_tab_num)?.run {
            visibility = if (num > 0) View.VISIBLE else View.GONE
            text = num.toString()
        }
    }
}
