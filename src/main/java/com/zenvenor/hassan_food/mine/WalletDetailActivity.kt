/*
 * Shows the stored user's wallet entries as a paged list with pull-to-refresh. onCreate includes
 * the shared list layout. initTitle wires refresh, scroll-to-load and the row binder. getData
 * fetches one page through WalletViewModel and merges it into the inherited mList, pageNum and
 * isLoadingMore state before the adapter redraws.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.zenvenor.base.BaseActivity
import com.zenvenor.base.addItems
import com.zenvenor.base.count
import com.zenvenor.base.loadLinear
import com.zenvenor.base.refresh
import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.formatDecimal
import com.zenvenor.common_ui.helper.getTimeString
import com.zenvenor.common_ui.helper.toNotDouble
import com.zenvenor.common_ui.helper.toNotLong
import com.zenvenor.hassan_food.R
import com.zenvenor.model.CommonData
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByFinally
import com.zenvenor.viewmodel.WalletViewModel

import kotlinx.android.synthetic.main.layout_list.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.include
import org.jetbrains.anko.textColor
import org.koin.androidx.viewmodel.ext.android.getViewModel

class WalletDetailActivity : BaseActivity() {

    override val viewModel: WalletViewModel
        get() = getViewModel()

    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        empty_hint.text = "暂无相关明细信息！"
        // Pull-to-refresh always asks for page 1, which getData treats as a reset of both the list
        // and the page counter.
        swipe_refresh.refresh { getData(1) }
        recycle_list.loadLinear(baseContext, swipe_refresh) {
            // isLoadingMore is cleared only in getData's finally callback, so scroll events are
            // ignored until the current request ends and the same page is not fetched twice.
            if (!isLoadingMore) {
                isLoadingMore = true
                getData(pageNum)
            }
        }
        mAdapter = SlimAdapter.create().register<CommonData>(R.layout.item_wallet_list) { data, injector ->
            injector.text(R.id.item_wallet_title, data.remark)
                .text(R.id.item_wallet_time, data.create_date.toNotLong().getTimeString())
                .text(R.id.item_wallet_balance, "余额 ${formatDecimal(data.balance)}")
                .with(R.id.item_wallet_money) { view ->
                    (view as TextView).apply {
                        // Negative amounts are shown in black, incomes in the accent colour with a "+" sign
                        val money = data.amount.toNotDouble()
                        // Zero takes the else branch, so an amount of 0 shows in the accent colour
                        // with a leading "+".
                        if (money < 0) {
                            textColor = getColorEx(R.color.black)
                            text = formatDecimal(money)
                        } else {
                            textColor = getColorEx(R.color.colorAccent)
                            text = "+${formatDecimal(money)}"
                        }
                    }
                }
        }.attachTo(recycle_list)
    }

    override fun getData(index: Int, isLoading: Boolean) {
        viewModel.balanceList(index, PreferencesHelper[this, "userId", ""]).bindLifeCycle(lifecycleOwner).subscribeByFinally(viewModel, {
            // Page 1 replaces the list rather than appending to it, so a refresh drops old rows
            // before adding new ones.
            if (index == 1) {
                mList.clear()
                pageNum = index
            }
            mList.addItems(it)
            // pageNum advances only after a non-empty page. If page 1 returns 10 rows, pageNum
            // becomes 2. If page 2 then returns nothing, it stays 2, so the next scroll asks for
            // page 2 again.
            if (it.count() > 0) {
                pageNum++
            }
            mAdapter.updateData(mList)
        }, {
            // Runs after success or failure, so the spinner and load-more guard are released even
            // on error. The empty view depends on the whole merged list, not just this page.
            swipe_refresh.isRefreshing = false
            isLoadingMore = false
            empty_view.visibility = if (mList.isEmpty()) View.VISIBLE else View.GONE
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initTitle, which uses empty_hint, swipe_refresh and recycle_list from
        // this layout.
        include<View>(R.layout.layout_list)
        initTitle("收入明细")
        swipe_refresh.isRefreshing = true
        getData(pageNum)
    }
}
