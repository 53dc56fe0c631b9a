/*
 * Shows a list of history entries grouped under section headers and opens a detail screen for a
 * tapped entry. onCreate attaches the list layout before initTitle, because initTitle configures
 * the refresh control, the list, its header decoration and the adapter on those views. getData
 * loads entries through the view model using a stored preference value, replaces the shared mList
 * and hands it to the adapter. Both the header decoration and the row binder read mList by
 * position, so it must hold only CommonData items.
 */
package com.zenvenor.hassan_food.sale

import android.os.Bundle
import android.view.View
import com.zenvenor.base.BaseActivity
import com.zenvenor.base.addItems
import com.zenvenor.base.loadLinear
import com.zenvenor.base.refresh
import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.dp2px
import com.zenvenor.common_ui.helper.sp2px
import com.zenvenor.hassan_food.R
import com.zenvenor.model.CommonData
import com.zenvenor.utils.NormalDecoration
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByFinally
import com.zenvenor.viewmodel.OrderViewModel
import kotlinx.android.synthetic.main.layout_list.*
import net.idik.lib.slimadapter.SlimAdapter
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

class HistoryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be attached before initTitle runs, since initTitle touches
        // swipe_refresh, recycle_list and empty_hint.
        layoutInflater.inflate(R.layout.layout_list, null).let { AnkoInternals.addView(this, it) }
        initTitle("历史数据", divider = false)
        swipe_refresh.isRefreshing = true
        getData()
    }

    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        empty_hint.text = "暂无相关历史信息！"
        // A pull-to-refresh reloads the whole list; the page index passed here is not used by
        // getData.
        swipe_refresh.refresh {
            getData(1)
        }
        recycle_list.loadLinear(baseContext, swipe_refresh)
        object : NormalDecoration() {
            // Consecutive items with the same title share one header.
            override fun getHeaderName(pos: Int) = (mList[pos] as CommonData).title
        }.apply {
            headerContentColor = getColorEx(R.color.bg_gray)
            headerHeight = dp2px(44f)
            textSize = sp2px(14f)
            textPaddingLeft = dp2px(20f)
            textColor = getColorEx(R.color.black)
        }.let {
            recycle_list.addItemDecoration(it)
        }

        // Row position comes from indexOf, so an item equal to an earlier one takes that earlier
        // position. For titles A, A, B the divider is visible at 0, hidden at 1 and visible at 2,
        // the last row.
        mAdapter = SlimAdapter.create()
                .register<CommonData>(R.layout.item_history_list) { data, injector ->
                    val position = mList.indexOf(data)
                    // the divider is hidden where the next item starts a new header group
                    injector.text(R.id.item_history_title, data.content)
                            .visibility(R.id.item_history_divider, if (position == mList.size - 1 || data.title == (mList[position + 1] as CommonData).title) View.VISIBLE else View.GONE)
                            .clicked(R.id.item_history) {
                                // The detail screen sends "date" in its request and shows "hint"
                                // as its heading.
                                startActivity<HistoryDetailActivity>("date" to data.create_date
                                        , "hint" to (data.title + data.content))
                            }
                }
                .attachTo(recycle_list)
    }

    /**
     * Both parameters are ignored; every call fetches the complete history for the stored
     * "createData" value.
     */
    override fun getData(index: Int, isLoading: Boolean) {

        viewModel.historyList(PreferencesHelper[this, "createData", ""])
                .bindLifeCycle(lifecycleOwner)
                .subscribeByFinally(onSuccess = {
                    mList.apply {
                        // Clearing first makes a reload replace the rows instead of appending
                        // duplicates.
                        clear()
                        addItems(it)
                    }
                    mAdapter.updateData(mList)
                }, onFinally = {
                    swipe_refresh.isRefreshing = false
                    empty_view.visibility = if(mList.isEmpty()) View.VISIBLE else View.GONE
                })
    }

    override val viewModel: OrderViewModel get() = getViewModel<OrderViewModel>()
}
