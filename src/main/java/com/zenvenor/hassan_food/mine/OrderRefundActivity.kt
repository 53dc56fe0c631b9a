/*
 * Shows the user's refund and after-sale orders as a paged list, with each order row holding its
 * own nested list of goods. onCreate inflates the shared list layout and calls initTitle, which
 * wires the empty view, pull-to-refresh, load-more and the adapters before the first fetch starts.
 * getData appends each fetched page to mList and advances pageNum. isLoadingMore and the refresh
 * spinner are reset when a request finishes. Rows leave the list in two ways: after a confirmed
 * delete request, or when a "refundList" event arrives carrying the row index.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zenvenor.base.BaseActivity
import com.zenvenor.base.addItems
import com.zenvenor.base.count
import com.zenvenor.base.loadLinear
import com.zenvenor.base.loadRoundedImage
import com.zenvenor.base.refresh
import com.zenvenor.base.setHtmlSmall
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.formatDecimalWhenHave
import com.zenvenor.common_ui.helper.toNotInt
import com.zenvenor.common_ui.view.FullyLinearLayoutManager
import com.zenvenor.hassan_food.R
import com.zenvenor.model.BaseUrl
import com.zenvenor.model.CommonData
import com.zenvenor.model.OrderData
import com.zenvenor.oss.scaleImage
import com.zenvenor.utils.DialogHelper
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.OrderViewModel
import com.jeremyliao.liveeventbus.utils.observe

import kotlinx.android.synthetic.main.layout_list.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.include
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

class OrderRefundActivity : BaseActivity() {

    override val viewModel: OrderViewModel
        get() = getViewModel<OrderViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        include<View>(R.layout.layout_list)
        initTitle("退款/售后", divider = false)

        // Show the spinner before the first fetch; the finishing callback in getData turns it off.
        swipe_refresh.isRefreshing = true
        getData(pageNum)
    }

    /**
     * Besides the title, this override sets up every list view and both adapters, so it has to run
     * before any getData result arrives.
     */
    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.icon_order_no)
        findViewById<TextView>(R.id.empty_hint).text = "暂无相关订单信息！"
        // Pull-to-refresh always asks for page 1, which getData treats as a reset of the list.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).refresh { getData(1) }
        findViewById<RecyclerView>(R.id.recycle_list).apply {
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            // The isLoadingMore flag stops repeated scroll-end callbacks from requesting the same
            // page twice, until getData's finishing callback clears it.
            loadLinear(baseContext, swipe_refresh) {
                if (!isLoadingMore) {
                    isLoadingMore = true
                    getData(pageNum)
                }
            }
        }
        // The outer adapter binds one row per OrderData, with the goods shown by an inner adapter.
        mAdapter = SlimAdapter.create()
                .register<OrderData>(R.layout.item_refund_list) { data, injector ->
                    val index = mList.indexOf(data)
                    // The index is looked up at bind time, so the divider only appears under the
                    // row that is last when it is bound.
                    val isLast = index == mList.size - 1
                    // The click handlers call indexOf again at click time instead of keeping the
                    // bind-time index, because notifyItemRemoved does not rebind the rows after
                    // the removed one.
                    injector.text(R.id.item_refund_num, "订单编号：${data.orderno}")
                            .text(R.id.item_refund_back, "退款 ¥ ${formatDecimalWhenHave(data.paytotal)}元")
                            .text(R.id.item_refund_done, "退款成功 ¥ ${formatDecimalWhenHave(data.paytotal)}元")
                            .visibility(R.id.item_refund_divider, if (isLast) VISIBLE else GONE)
                            .clicked(R.id.item_refund_del) { deleteOrder(data.id, mList.indexOf(data)) }
                            .clicked(R.id.item_refund) { startActivity<OrderRefundDetailActivity>("id" to data.id, "index" to mList.indexOf(data).toString()) }
                            .with<RecyclerView>(R.id.item_refund_list) {
                                //内部列表的触摸交给整个条目处理
                                it.setOnTouchListener { _, event -> injector.findViewById<View>(R.id.item_refund).onTouchEvent(event) }
                                // Turning off nested scrolling and measuring every inner row lets
                                // the outer list do all the scrolling.
                                it.isNestedScrollingEnabled = false
                                it.layoutManager = FullyLinearLayoutManager(baseContext)
                                // A new inner adapter is built on each bind and filled with that
                                // order's goods.
                                it.adapter = SlimAdapter.create()
                                        .register<CommonData>(R.layout.item_shop_inner_list_80) { body, inner ->
                                            inner.text(R.id.item_shop_name, body.goodsname)
                                                    .text(R.id.item_shop_type, "规格：${body.specs}")
                                                    .text(R.id.item_shop_price, setHtmlSmall("¥ ${formatDecimalWhenHave(body.price)}", "¥"))
                                                    .text(R.id.item_shop_num, "x${body.num}")
                                                    .with<ImageView>(R.id.item_shop_img) { img ->
                                                        val images = body.goodimg.split(",")
                                                        // goodimg is a comma-separated string, and only the
                                                        // first entry is shown; split always returns at
                                                        // least one element, so images[0] exists even with
                                                        // no comma.
                                                        img.loadRoundedImage(images[0].scaleImage())
                                                    }.visibility(R.id.item_shop_set, if (body.specstype == "package") VISIBLE else GONE)
                                        }
                                (it.adapter as SlimAdapter).updateData(data.list)
                            }
                }.attachTo(recycle_list)
        // The payload is the row position as a string, the same form as the "index" extra passed
        // to the detail screen. The row is removed locally, with no request.
        observe<String>("refundList") {
            mList.removeAt(it.toNotInt())
            mAdapter.notifyItemRemoved(it.toNotInt())
            empty_view.visibility = if (mList.isEmpty()) VISIBLE else GONE
        }
    }

    /**
     * index is the row position when the click happened; it is removed only after the user
     * confirms and the delete request succeeds.
     */
    fun deleteOrder(orderId: String, index: Int) {//删除订单
        DialogHelper.showHintDialog(this, "删除订单", "确定要删除订单吗？") {
            viewModel.orderHandle(BaseUrl.delOrder, orderId, PreferencesHelper.get(this, "userId", ""))
                    .bindLifeCycle(lifecycleOwner)
                    .subscribeByNoError(viewModel, {
                        mList.removeAt(index)
                        mAdapter.notifyItemRemoved(index)
                        empty_view.visibility = if (mList.isEmpty()) VISIBLE else GONE
                    })
        }
    }

    /**
     * index is the page number, and each page holds "5" orders. For example, a refresh with index
     * 1 clears the list, sets pageNum to 1, adds five orders and moves pageNum to 2, so the next
     * load-more asks for page 2. An empty page leaves pageNum unchanged.
     */
    override fun getData(index: Int, isLoading: Boolean) {//订单列表
        viewModel.orderList(index, "5", PreferencesHelper.get(this, "userId", ""), {
            mList.apply { if (index == 1) { clear(); pageNum = index }; addItems(it); if (it.count() > 0) pageNum++ }
            mAdapter.updateData(mList)
        }) {
            // This second callback clears the spinner and the load-more flag, then shows the empty
            // view when no orders are left.
            swipe_refresh.isRefreshing = false
            isLoadingMore = false
            empty_view.visibility = if (mList.isEmpty()) VISIBLE else GONE
        }
    }

    /**
     * Clears any existing rows and notifies the adapter before reloading from page 1, so the
     * screen never shows old rows mixed with the new first page.
     */
    private fun updateList() {
        swipe_refresh.isRefreshing = true
        empty_view.visibility = GONE
        if (!mList.isEmpty()) { mList.clear(); mAdapter.notifyDataSetChanged() }
        pageNum = 1
        getData(pageNum)
    }
}
