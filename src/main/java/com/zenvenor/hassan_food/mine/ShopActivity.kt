/*
 * Shows a shop's orders as a paged list, with summary totals above it. onCreate sets the layout
 * and calls the overridden initTitle, which wires the empty view, pull-to-refresh, load-more and a
 * list whose rows each hold their own goods list; then the first page is requested. getData asks
 * OrderViewModel for a page for the stored user id, fills the totals, then replaces or extends
 * mList. pageNum and isLoadingMore are shared between the load-more callback and getData's
 * callbacks.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.zenvenor.base.BaseActivity
import com.zenvenor.base.loadRoundedImage
import com.zenvenor.base.addItems
import com.zenvenor.base.count
import com.zenvenor.base.loadLinear
import com.zenvenor.base.refresh
import com.zenvenor.base.setHtmlSmall
import com.zenvenor.common_ui.helper.dp2px
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.formatDecimal
import com.zenvenor.common_ui.helper.formatDecimalWhenHave
import com.zenvenor.common_ui.helper.toNotDouble
import com.zenvenor.common_ui.helper.getTimeString
import com.zenvenor.common_ui.view.FullyLinearLayoutManager
import com.zenvenor.hassan_food.R
import com.zenvenor.model.CommonData
import com.zenvenor.model.OrderData
import com.zenvenor.oss.scaleImage
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByFinally
import com.zenvenor.viewmodel.OrderViewModel

import kotlinx.android.synthetic.main.activity_shop.*

import net.idik.lib.slimadapter.SlimAdapter

import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * 店铺订单
 */
class ShopActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)
        // Because initTitle is overridden below, this call also builds the adapters and listeners,
        // so it must follow setContentView, which creates the synthetic views.
        initTitle("店铺订单", divider = false)
        // The spinner is cleared only in getData's second callback.
        swipe_refresh.isRefreshing = true
        getData(pageNum)
    }

    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        //空view
        empty_img.layoutParams = LinearLayout.LayoutParams(dp2px(80F), dp2px(80F)).apply {
            setMargins(0, dp2px(30F), 0, 0)
        }
        empty_hint.text = "暂无相关订单信息！"

        //刷新
        swipe_refresh.refresh { getData(1) }
        //加载更多
        recycle_list.loadLinear(baseContext, swipe_refresh) {
            // Skips a new page request while one is pending; the flag is reset in getData's second
            // callback.
            if (!isLoadingMore) {
                isLoadingMore = true
                getData(pageNum)
            }
        }

        //列表
        mAdapter = SlimAdapter.create().register<OrderData>(R.layout.item_shop_list) { data, injector ->
            val index = mList.indexOf(data)
            // indexOf compares by equality, so with 5 orders only the row at index 4 shows the
            // divider.
            val isLast = index == mList.size - 1
            // The waiting field is paytotal minus pricetotal, so 50 and 45 give 5. The total line
            // adds expressfee to total, so 30 and 6 give 36.
            injector.text(R.id.item_shop_number, "订单编号：" + data.orderno)
                    .text(R.id.item_shop_status, when (data.state) {
                        "2" -> "待收货"
                        "99" -> "已完成"
                        else -> ""
                    })
                    .text(R.id.item_shop_price, data.pricetotal.formatDecimal())
                    .text(R.id.item_shop_waiting, (data.paytotal.toNotDouble() - data.pricetotal.toNotDouble()).formatDecimal())
                    .text(R.id.item_shop_time, "结算时间：" + data.settlementdate.getTimeString())
                    .text(R.id.item_shop_total, "共" + data.goodslist.size + "件商品 合计:¥ " + (data.total.toNotDouble() + data.expressfee.toNotDouble()).formatDecimal())
                    .text(R.id.item_shop_name, "姓名：" + data.receiver + "   电话：" + data.phone)
                    //分割线只在最后一项显示
                    .visibility(R.id.item_shop_divider, if (isLast) View.VISIBLE else View.GONE)
                    //商品
                    .with<RecyclerView>(R.id.item_shop_list) {
                        // Nested scrolling is off so the outer list takes the scroll while the
                        // inner list lays out all goods.
                        it.isNestedScrollingEnabled = false
                        it.layoutManager = FullyLinearLayoutManager(baseContext)
                        // Each binding of an order row builds a new inner adapter, fills it from
                        // goodslist, and loads only the first comma-separated entry of goodimg.
                        it.adapter = SlimAdapter.create().register<CommonData>(R.layout.item_shop_inner_list) { beanData, beanInjector ->
                            beanInjector.text(R.id.item_shop_name, beanData.goodsname)
                                    .text(R.id.item_shop_type, "规格：" + beanData.specs)
                                    .text(R.id.item_shop_price, setHtmlSmall("¥ " + beanData.price.formatDecimalWhenHave(), "¥"))
                                    .text(R.id.item_shop_num, "x" + beanData.num)
                                    .with<ImageView>(R.id.item_shop_img) { imageView ->
                                        imageView.loadRoundedImage(beanData.goodimg.split(",")[0].scaleImage())
                                    }
                                    .visibility(R.id.item_shop_set, if (beanData.specstype == "package") View.VISIBLE else View.GONE)
                        }.attachTo(it)
                        (it.adapter as SlimAdapter).updateData(data.goodslist)
                    }
        }.attachTo(recycle_list)
    }

    override fun getData(index: Int, isLoading: Boolean) {
        // The user id comes from preferences and falls back to an empty string if none is stored.
        viewModel.shopList(index, PreferencesHelper.get(this, "userId", ""))
            .bindLifeCycle(lifecycleOwner)
            .subscribeByFinally(viewModel, { model ->
                //折叠数据
                model.shopCount.run {
                    // Fills the summary fields from shopCount on every page, not just the first.
                    shop_waiting.text = unsettotal.formatDecimal()   //待收金额
                    shop_done.text = settotal.formatDecimal()        //已收金额
                    shop_num01.text = unsetnum    //待收货
                    shop_num02.text = setnum      //已完成
                }

                //列表数据
                mList.apply {
                    // Page 1, as sent by pull-to-refresh, drops the old rows and resets pageNum to
                    // 1.
                    if (index == 1) {
                        this.clear()
                        pageNum = index
                    }

                    addItems(model.list)
                    // After a refresh returning 10 rows pageNum becomes 2, so the next load-more
                    // asks for page 2. An empty page leaves pageNum as it is, so the next scroll
                    // asks for the same page again.
                    if (model.list.count() > 0) {
                        pageNum++
                    }
                    mAdapter.updateData(mList)
                }
            }, {
                swipe_refresh.isRefreshing = false
                isLoadingMore = false
                // Whatever the result, the empty view shows only when mList has no rows.
                empty_view.visibility = if (mList.isEmpty()) View.VISIBLE else View.GONE
            })
    }

    /**
     * The getter calls getViewModel on each access instead of keeping it in a field.
     */
    override val viewModel get() = (getViewModel(OrderViewModel::class))
}
