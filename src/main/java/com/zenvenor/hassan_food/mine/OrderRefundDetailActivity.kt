/*
 * Shows the detail screen for one refunded order and lets the user delete that order. onCreate
 * sets the layout, then initTitle binds the goods list and the button clicks, then getData loads
 * the order detail. The loaded order is kept in mData, which both setData and the delete button
 * read. A confirmed delete posts the list index on the "refundList" bus, then closes this screen.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import android.widget.ImageView
import android.view.View

import com.zenvenor.base.BaseActivity
import com.zenvenor.base.addItems
import com.zenvenor.base.loadRoundedImage
import com.zenvenor.base.setHtmlSmall
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.formatDecimal
import com.zenvenor.common_ui.helper.formatDecimalWhenHave
import com.zenvenor.common_ui.helper.getTimeString
import com.zenvenor.common_ui.helper.toNotLong
import com.zenvenor.common_ui.view.FullyLinearLayoutManager
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.WebActivity
import com.zenvenor.model.BaseUrl
import com.zenvenor.model.CommonData
import com.zenvenor.model.OrderData
import com.zenvenor.oss.scaleImage
import com.zenvenor.utils.DialogHelper
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.getExtra
import com.zenvenor.utils.subscribeByFinally
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.OrderViewModel
import com.jakewharton.rxbinding3.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_order_refund_detail.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

class OrderRefundDetailActivity : BaseActivity() {

    private var mData: OrderData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initTitle, because initTitle reaches the list and buttons
        // through synthetic view properties.
        setContentView(R.layout.activity_order_refund_detail)
        initTitle("退款详情")
        // Called without arguments, so the default values declared by the overridden function
        // apply.
        getData()
    }

    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        refund_list.isNestedScrollingEnabled = false
        refund_list.layoutManager = FullyLinearLayoutManager(baseContext)
        SlimAdapter.create()
            .register<CommonData>(R.layout.item_shop_inner_list_80) { data, injector ->
                val position = mList.indexOf(data)
                val lastIndex = mList.size - 1
                val isLast = position == lastIndex
                injector.text(R.id.item_shop_name, data.goodsname)
                    .text(R.id.item_shop_type, "规格：${data.specs}")
                    .text(R.id.item_shop_price, ("¥ ${data.price.formatDecimalWhenHave()}").setHtmlSmall("¥"))
                    .text(R.id.item_shop_num, "x${data.num}")
                    .with<ImageView>(R.id.item_shop_img) {
                        // split always returns at least one element, so picList[0] exists even
                        // when goodimg has no comma.
                        val picList = data.goodimg.split(",")
                        it.loadRoundedImage(picList[0].scaleImage())
                    }
                    .visibility(R.id.item_shop_set, if (data.specstype == "package") View.VISIBLE else View.GONE)
                    // the last item has no divider below it
                    .visibility(R.id.item_shop_divider, if (isLast) View.GONE else View.VISIBLE)
            }
            .attachTo(refund_list)
            .run {
                // The adapter is kept so getData can push new contents into it.
                mAdapter = this
            }

        refund_service.clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe {
                startActivity<WebActivity>("title" to "在线客服")
            }

        refund_del.clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe {
                // mData stays null until the detail has loaded, so a tap before that does nothing.
                mData?.let { deleteOrder(it.id) }
            }
    }

    private fun deleteOrder(orderId: String) {
        with(DialogHelper) {
            // The delete request is sent only after the user confirms this dialog.
            showHintDialog("删除订单", "确定要删除订单吗？") {
                viewModel.orderHandle(BaseUrl.delOrder, orderId, PreferencesHelper[this@OrderRefundDetailActivity, "userId", ""])
                    .bindLifeCycle(lifecycleOwner)
                    .subscribeByNoError(viewModel, {
                        // Posts the "index" extra from the launching intent, so a screen listening
                        // on "refundList" can update that entry.
                        LiveEventBus.get<String>("refundList").post(getExtra(intent, "index"))
                        ActivityStack.getScreenManager().popActivities(this@OrderRefundDetailActivity::class.java)
                    })
            }
        }
    }

    override val viewModel: OrderViewModel
        get() = getViewModel<OrderViewModel>()

    override fun getData(index: Int, isLoading: Boolean) {
        // The order id comes from the intent extras, and the user id from preferences, which
        // default to "".
        viewModel.orderDetail(getExtra(intent, "id"), PreferencesHelper[this, "userId", ""])
            .bindLifeCycle(lifecycleOwner)
            .subscribeByFinally(viewModel, {
                // Clearing before adding replaces the goods instead of appending them when the
                // detail is loaded again.
                mList.clear()
                mList.addItems(it.goodlist)
                mAdapter.updateData(mList)

                refund_shop.text = it.shopname
                // mData must be assigned before setData, which reads it; it also enables the
                // delete button.
                mData = it.order
                setData()
            })
    }

    private fun setData() {
        mData?.let {
            refund_back.text = "¥ ${it.paytotal.formatDecimal()}"
            // applydate is turned into a long and then formatted as a time string.
            refund_time1.text = it.applydate.toNotLong().getTimeString()
            refund_order.text = "订单编号：${it.orderno}"
        }
    }
}
