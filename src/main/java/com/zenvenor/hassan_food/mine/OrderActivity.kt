/*
 * Shows the signed-in user's orders as a paged list under five filter tabs, and keeps each row
 * current after it is paid, cancelled, confirmed or deleted. Setup runs from the overridden
 * initTitle: it reads the "index" extra, builds the tabs, builds the list, then subscribes to
 * "orderList" bus messages. Picking a tab sets mState and reloads page 1 through updateList and
 * getData. mList, mAdapter, pageNum and isLoadingMore are shared by all of these paths. After an
 * order changes, a filtered tab (mState non-empty) drops its row, while the unfiltered tab
 * rewrites the row's state code in place.
 */
package com.zenvenor.hassan_food.mine

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.zenvenor.base.BaseActivity
import com.zenvenor.base.addItems
import com.zenvenor.base.count
import com.zenvenor.base.loadLinear
import com.zenvenor.base.loadRoundedImage
import com.zenvenor.base.refresh
import com.zenvenor.base.setHtmlSmall
import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.common_ui.helper.PreferencesHelper.get
import com.zenvenor.common_ui.helper.formatDecimal
import com.zenvenor.common_ui.helper.formatDecimalWhenHave
import com.zenvenor.common_ui.helper.toNotDouble
import com.zenvenor.common_ui.helper.toNotInt
import com.zenvenor.common_ui.view.FullyLinearLayoutManager
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.sale.ConfirmPayActivity
import com.zenvenor.model.BaseUrl
import com.zenvenor.model.CommonData
import com.zenvenor.model.OrderData
import com.zenvenor.oss.scaleImage
import com.zenvenor.utils.DialogHelper.showHintDialog
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.getExtra
import com.zenvenor.utils.onTabSelectedListener
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.OrderViewModel
import com.jeremyliao.liveeventbus.utils.observe
import kotlinx.android.synthetic.main.activity_order.*
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.viewinjector.IViewInjector
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

class OrderActivity : BaseActivity() {
    /**
     * Holds the "index" extra. initTabLayout compares it with "1" to "5" to choose which tab
     * starts selected. It is lateinit, so it must be read only after initTitle assigns it.
     */
    private lateinit var mDefaultIndex: String
    /**
     * Order-state filter sent to orderList. An empty string means every state. It also decides
     * whether a changed row is removed or rewritten.
     */
    var mState = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        // All list, tab and bus setup hangs off the initTitle override, so it runs here. This is
        // after setContentView, so the synthetic view references already exist.
        initTitle("我的订单", divider = false)
    }

    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        // Must come before initTabLayout, because each addTab call compares against this value.
        mDefaultIndex = getExtra(intent, "index")
        initTabLayout()
        // updateList, which the tab listener schedules, reads mAdapter; this call is what assigns
        // it.
        initList()
        // message format: "<action>,<position>"
        observe("orderList") { msg ->
            var list = msg.split(",")
            // list[0] is the action and list[1] is the row position. For example, "cancel,3" under
            // the unfiltered tab sets row 3 to "7"; under any filtered tab it removes row 3
            // instead.
            when (list[0]) {
                "pay" -> {
                    // Under a filtered tab the order no longer matches the filter, so its row is
                    // removed and the empty view is re-checked.
                    if (mState.isNotEmpty()) {
                        mList.removeAt(list[1].toNotInt())
                        mAdapter.notifyItemRemoved(list[1].toNotInt())
                        empty_view.isVisible = mList.isEmpty()
                    } else {
                        (mList[list[1].toNotInt()] as OrderData).state = "1"
                        mAdapter.notifyItemChanged(list[1].toNotInt())
                    }
                }
                "cancel" -> {
                    if (mState.isNotEmpty()) {
                        mList.removeAt(list[1].toNotInt())
                        mAdapter.notifyItemRemoved(list[1].toNotInt())
                        empty_view.isVisible = mList.isEmpty()
                    } else {
                        (mList[list[1].toNotInt()] as OrderData).state = "7"
                        mAdapter.notifyItemChanged(list[1].toNotInt())
                    }
                }
                "confirm" -> {
                    if (mState.isNotEmpty()) {
                        mList.removeAt(list[1].toNotInt())
                        mAdapter.notifyItemRemoved(list[1].toNotInt())
                        empty_view.isVisible = mList.isEmpty()
                    } else {
                        (mList[list[1].toNotInt()] as OrderData).state = "99"
                        mAdapter.notifyItemChanged(list[1].toNotInt())
                    }
                }
                "delete" -> {
                    // A deleted order disappears under every tab, filtered or not.
                    mList.removeAt(list[1].toNotInt())
                    mAdapter.notifyItemRemoved(list[1].toNotInt())
                    empty_view.isVisible = mList.isEmpty()
                }
            }
        }
    }

    private fun initTabLayout() {
        order_tab.onTabSelectedListener {
            onTabSelected {
                // tab position -> order state filter
                mState = when (it!!.position) {
                    1 -> "0"
                    2 -> "1"
                    3 -> "2"
                    4 -> "99"
                    else -> ""
                }
                // Drops the pending list request for the old filter. The reload is then run
                // through viewModel.delay.
                viewModel.cancelRequest()
                viewModel.delay {
                    updateList()
                }
            }
        }

        // The second argument selects the tab, so only the tab whose number equals mDefaultIndex
        // is added as selected.
        order_tab.addTab(order_tab.newTab().apply {
            setCustomView(R.layout.item_share_tab)
            // The count badge in the shared tab layout is hidden on every tab.
            customView?.find<TextView>(R.id.item_tab_num)?.let { it.visibility = View.GONE }
            customView?.find<TextView>(R.id.item_tab_title)?.let { it.text = "全部" }
        }, mDefaultIndex == "1")

        order_tab.addTab(order_tab.newTab().apply {
            setCustomView(R.layout.item_share_tab)
            customView?.find<TextView>(R.id.item_tab_num)?.let { it.visibility = View.GONE }
            customView?.find<TextView>(R.id.item_tab_title)?.let { it.text = "待付款" }
        }, mDefaultIndex == "2")

        order_tab.addTab(order_tab.newTab().apply {
            setCustomView(R.layout.item_share_tab)
            customView?.find<TextView>(R.id.item_tab_num)?.let { it.visibility = View.GONE }
            customView?.find<TextView>(R.id.item_tab_title)?.let { it.text = "待发货" }
        }, mDefaultIndex == "3")

        order_tab.addTab(order_tab.newTab().apply {
            setCustomView(R.layout.item_share_tab)
            customView?.find<TextView>(R.id.item_tab_num)?.let { it.visibility = View.GONE }
            customView?.find<TextView>(R.id.item_tab_title)?.let { it.text = "待收货" }
        }, mDefaultIndex == "4")

        order_tab.addTab(order_tab.newTab().apply {
            setCustomView(R.layout.item_share_tab)
            customView?.find<TextView>(R.id.item_tab_num)?.let { it.visibility = View.GONE }
            customView?.find<TextView>(R.id.item_tab_title)?.let { it.text = "已完成" }
        }, mDefaultIndex == "5")
    }

    private fun initList() {
        empty_img.setImageResource(R.mipmap.icon_order_no)
        empty_hint.text = "暂无相关订单信息！"
        // Pull-to-refresh asks for page 1; getData then replaces the list instead of appending to
        // it.
        swipe_refresh.refresh {
            getData(1)
        }
        (recycle_list.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // isLoadingMore stays true until getData's finish callback, so only one next-page request
        // is in flight at a time.
        recycle_list.loadLinear(baseContext, swipe_refresh) {
            if (!isLoadingMore) {
                isLoadingMore = true
                getData(pageNum)
            }
        }
        mAdapter = SlimAdapter.create()
            .register<OrderData>(R.layout.item_order_list) { data, injector ->
                val pos = mList.indexOf(data)
                val isLast = pos == mList.size - 1
                val state = data.state
                // The price field shows paytotal alone, while the total line adds expressfee. For
                // example, paytotal 20 and expressfee 5 give a total of 25 before formatDecimal.
                injector.text(R.id.item_order_name, data.shopname)
                    .text(R.id.item_order_price, "¥ ${data.paytotal.formatDecimal()}")
                    .text(
                        R.id.item_order_total,
                        "共${data.list.size}件商品 合计: ¥ ${(data.paytotal.toNotDouble() + data.expressfee.toNotDouble()).formatDecimal()}"
                    )
                    .text(
                        R.id.item_order_status, when (state) {
                            "0" -> "待付款"
                            "1" -> "待发货"
                            "2" -> "待收货"
                            "99" -> "已完成"
                            "5" -> "退款成功"
                            "7" -> "已取消"
                            else -> ""
                        }
                    )
                    .visibility(
                        R.id.item_order_divider,
                        if (isLast) View.VISIBLE else View.GONE
                    )
                    .with(R.id.item_order_bt01, IViewInjector.Action<TextView> { view ->
                        view.text = when (state) {
                            "0" -> "取消订单"
                            "2" -> "查看物流"
                            "99", "5", "7" -> "删除订单"
                            else -> ""
                        }
                        // Buttons follow the state code. State "1" leaves both buttons hidden, and
                        // states "5" and "7" show only this one, as a delete button.
                        view.visibility = when (state) {
                            "0", "2", "5", "7", "99" -> View.VISIBLE
                            else -> View.GONE
                        }
                    })
                    .with(R.id.item_order_bt02, IViewInjector.Action<TextView> { view ->
                        view.apply {
                            // Only completed orders ("99") get the grey outline; every other state
                            // gets the red one with the accent colour.
                            if (data.state == "99") {
                                setBackgroundResource(R.drawable.rec_bg_ova_white_stroke_a3a3a3)
                                setTextColor(Color.parseColor("#505050"))
                            } else {
                                setBackgroundResource(R.drawable.rec_bg_ova_white_stroke_red)
                                setTextColor(getColorEx(R.color.colorAccent))
                            }
                            text = when (state) {
                                "0" -> "去支付"
                                "2" -> "确认收货"
                                "99" -> "查看物流"
                                else -> ""
                            }
                            // This button is shown only for states "0", "2" and "99".
                            visibility = when (state) {
                                "0", "2", "99" -> View.VISIBLE
                                else -> View.GONE
                            }
                        }
                    })
                    .clicked(R.id.item_order_bt01) {
                        // The click reads data.state at tap time, not the state captured at bind
                        // time, so a row rewritten in place acts on its new state.
                        when (data.state) {
                            "0" -> cancelOrder(data.id, mList.indexOf(data))
                            "2" -> {
                                // Tracking opens only when there is an express number; with an
                                // empty one the tap does nothing.
                                if (data.expressno.isNotEmpty()) {
                                    startActivity<OrderExpressActivity>(
                                        "num" to data.expressno
                                    )
                                }
                            }
                            "99", "5", "7" -> deleteOrder(data.id, mList.indexOf(data))
                        }
                    }
                    .clicked(R.id.item_order_bt02) {
                        when (data.state) {
                            "0" -> {
                                // Starts payment with the amounts as stored on the row. The row's
                                // position is passed as text under "orderIndex".
                                startActivity<ConfirmPayActivity>(
                                    "orderNo" to data.orderno,
                                    "price" to data.paytotal,
                                    "express" to data.expressfee,
                                    "orderId" to data.id,
                                    "orderIndex" to mList.indexOf(data).toString()
                                )
                            }
                            "2" -> confirmOrder(data.id, mList.indexOf(data))
                            "99" -> {
                                startActivity<OrderExpressActivity>("num" to data.expressno)
                            }
                        }
                    }
                    .clicked(R.id.item_order) {
                        // Refunded orders ("5") open the refund detail screen and all others open
                        // the order detail screen. Both receive the id and the row position as
                        // text.
                        if (data.state == "5") {
                            startActivity<OrderRefundDetailActivity>(
                                "id" to data.id,
                                "index" to mList.indexOf(data).toString()
                            )
                        } else {
                            startActivity<OrderDetailActivity>(
                                "id" to data.id,
                                "index" to mList.indexOf(data).toString()
                            )
                        }
                    }
                    .with<RecyclerView>(R.id.item_order_list) {
                        it.run {
                            // Touches on the nested goods list are passed to the outer order card.
                            // Tapping the goods area therefore acts like tapping the card, and the
                            // listener returns the card's result.
                            setOnTouchListener { v, event ->
                                injector.findViewById<View>(R.id.item_order).onTouchEvent(
                                    event
                                )
                            }
                            // With nested scrolling off and a FullyLinearLayoutManager, the inner
                            // list lays out at full height inside the outer row instead of
                            // scrolling by itself.
                            isNestedScrollingEnabled = false
                            layoutManager = FullyLinearLayoutManager(baseContext)
                            // A new inner adapter is built on each bind and filled with this
                            // order's goods. The thumbnail uses the first entry of the
                            // comma-separated goodimg string.
                            adapter = SlimAdapter.create()
                                .register<CommonData>(R.layout.item_shop_inner_list_80) { goods, inner ->
                                    inner.text(R.id.item_shop_name, goods.goodsname)
                                        .text(R.id.item_shop_type, "规格：${goods.specs}")
                                        .text(
                                            R.id.item_shop_price, "¥ ${goods.price.formatDecimalWhenHave()}".setHtmlSmall("¥")
                                        )
                                        .text(R.id.item_shop_num, "x${goods.num}")
                                        .with(R.id.item_shop_img, IViewInjector.Action<ImageView> { img ->
                                            img.loadRoundedImage(goods.goodimg.split(",")[0].scaleImage())
                                        })
                                        .visibility(
                                            R.id.item_shop_set,
                                            if (goods.specstype == "package") View.VISIBLE else View.GONE
                                        )
                                }
                            (adapter as SlimAdapter).updateData(data.list)
                        }
                    }
            }
            .attachTo(recycle_list)
    }

    /**
     * index is the row position looked up at the tap. On success the row is removed under a
     * filtered tab, or set to "99" under "全部", the same rule the observer uses.
     */
    fun confirmOrder(orderId: String, index: Int) {
        showHintDialog("确认收货", "确认已收到购买的商品？") {
            // The server call carries the userId stored in preferences, or an empty string if none
            // is stored. The index was taken when the button was tapped.
            viewModel.orderHandle(
                BaseUrl.confirmGoods,
                orderId,
                get("userId", "")
            ).bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel, {
                if (mState.isNotEmpty()) {
                    mList.removeAt(index)
                    mAdapter.notifyItemRemoved(index)
                    empty_view.isVisible = mList.isEmpty()
                } else {
                    (mList[index] as OrderData).state = "99"
                    mAdapter.notifyItemChanged(index)
                }
            })
        }
    }

    /**
     * Works like confirmOrder, but on success it rewrites the row to "7" under the unfiltered tab,
     * or removes it under a filtered one.
     */
    fun cancelOrder(orderId: String, index: Int) {
        showHintDialog("取消订单", "确定要取消订单吗？") {
            viewModel.orderHandle(
                BaseUrl.cancelOrder,
                orderId,
                get("userId", "")
            ).bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel, {
                if (mState.isNotEmpty()) {
                    mList.removeAt(index)
                    mAdapter.notifyItemRemoved(index)
                    empty_view.isVisible = mList.isEmpty()
                } else {
                    (mList[index] as OrderData).state = "7"
                    mAdapter.notifyItemChanged(index)
                }
            })
        }
    }

    /**
     * On success the row is removed under every tab, whatever the filter.
     */
    fun deleteOrder(orderId: String, index: Int) {
        showHintDialog("删除订单", "确定要删除订单吗？") {
            viewModel.orderHandle(
                BaseUrl.delOrder,
                orderId,
                get("userId", "")
            ).bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel, {
                mList.removeAt(index)
                mAdapter.notifyItemRemoved(index)
                empty_view.isVisible = mList.isEmpty()
            })
        }
    }

    /**
     * index is the page number. The first callback handles the returned items and the second
     * always clears the spinner and the load-more flag, then re-checks the empty view.
     */
    override fun getData(index: Int, isLoading: Boolean) {
        viewModel.orderList(
            index,
            mState,
            get("userId", ""),
            {
                // Page 1 replaces the list and resets pageNum, so a refresh never appends to old
                // rows.
                if (index == 1) {
                    mList.clear()
                    pageNum = index
                }
                mList.addItems(it)
                // pageNum advances only when a page returned items. For example, loading page 1
                // with items sets pageNum to 2 and the next scroll asks for page 2, while an empty
                // page leaves pageNum unchanged so the same page is asked for again.
                if (it.count() > 0) pageNum++
                mAdapter.updateData(mList)
            },
            {
                swipe_refresh.isRefreshing = false
                isLoadingMore = false
                empty_view.isVisible = mList.isEmpty()
            })
    }

    /**
     * Reloads the list from scratch for the current mState. The spinner is shown and the empty
     * view hidden until getData's finish callback decides again.
     */
    fun updateList() {
        swipe_refresh.isRefreshing = true
        empty_view.visibility = View.GONE
        // Old rows are cleared at once, so rows from the previous tab do not stay on screen while
        // the new page loads.
        if (mList.isNotEmpty()) {
            mList.clear()
            mAdapter.notifyDataSetChanged()
        }
        pageNum = 1
        getData(pageNum)
    }

    /**
     * Each access goes through Koin's getViewModel, which returns the instance scoped to this
     * activity.
     */
    override val viewModel: OrderViewModel
        get() = getViewModel()
}
