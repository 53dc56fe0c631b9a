/*
 * Shows one order in detail. It loads the order by the intent's "id" extra and the stored userId,
 * fills a goods list, the address, the amounts and the timestamps, then switches the header, the
 * timeline rows and two action buttons on the order's state string ("0", "1", "2", "7", "99").
 * initTitle creates the list adapter and the click handlers, so it must run before getData, whose
 * callback fills that adapter. The buttons read mData when clicked, so their action follows the
 * state that was last loaded. Cancel, confirm and delete each ask for confirmation, post an event
 * on the "orderList" bus with the list index, and then reload or close; an "orderDetail" bus event
 * also reloads the page.
 */
package com.zenvenor.hassan_food.mine

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenvenor.base.BaseActivity
import com.zenvenor.base.addItems
import com.zenvenor.base.loadRoundedImage
import com.zenvenor.base.setHtmlSmall
import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.formatDecimal
import com.zenvenor.common_ui.helper.formatDecimalWhenHave
import com.zenvenor.common_ui.helper.getTimeString
import com.zenvenor.common_ui.helper.toNotDouble
import com.zenvenor.common_ui.helper.toNotLong
import com.zenvenor.common_ui.view.FullyLinearLayoutManager
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.WebActivity
import com.zenvenor.hassan_food.sale.ConfirmPayActivity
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
import com.jeremyliao.liveeventbus.utils.observe

import java.util.concurrent.TimeUnit

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

class OrderDetailActivity : BaseActivity(){

    /**
     * Holds the order from the last successful load. It stays null until the first response
     * arrives, so clicks on the logistics row or on either button before then do nothing.
     */
    private var mData : OrderData?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initTitle, because initTitle looks up the views with
        // findViewById.
        setContentView(R.layout.activity_order_detail)
        initTitle("订单详情")
        // Runs after initTitle, because the load callback calls mAdapter.updateData and the
        // adapter only exists once initTitle has attached it.
        getData()
    }

    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)

        //列表配置模板
        findViewById<RecyclerView>(R.id.order_list).also {view->
            view.isNestedScrollingEnabled = false
            // Nested scrolling is turned off on the line above, so the list moves with the page
            // rather than scrolling on its own.
            view.layoutManager = FullyLinearLayoutManager(baseContext)
            // Binds each CommonData goods row: name, specs, a price whose yen sign gets the
            // small-HTML treatment, a quantity prefixed with "x" and the first image. The set
            // marker is shown only when specstype is "package".
            SlimAdapter.create().register<CommonData>(R.layout.item_shop_inner_list_80){data,injector->
                val isLast = (mList.indexOf(data)==mList.size-1)
                injector
                        .text(R.id.item_shop_name,data.goodsname)
                        .text(R.id.item_shop_type,"规格："+data.specs)
                        .text(R.id.item_shop_price,("\u00A5 "+formatDecimalWhenHave(data.price)).setHtmlSmall("\u00A5"))
                        .text(R.id.item_shop_num,"x"+data.num)
                        .with<ImageView>(R.id.item_shop_img){ imgV->
                            val list = data.goodimg.split(",")
                            // goodimg is a comma-separated list, and only the first entry is
                            // shown. Splitting an empty string still yields one empty element, so
                            // list[0] always exists.
                            imgV.loadRoundedImage(list[0].scaleImage())
                        }
                        .visibility(R.id.item_shop_set,if(data.specstype=="package") View.VISIBLE else View.GONE)
                        .visibility(R.id.item_shop_divider,if(isLast) View.GONE else View.VISIBLE)
            }.attachTo(view).also { adapter ->
                mAdapter = adapter
            }
        }

        //订单物流
        findViewById<LinearLayout>(R.id.order_step).let { step ->

            step.clicks().throttleFirst(1000,TimeUnit.MILLISECONDS).subscribe {
                // Throttled to one click per second. It opens the tracking page only when the
                // loaded order has a non-empty expressno.
                mData?.run {
                    if(expressno.isNotEmpty()) {
                        startActivity<OrderExpressActivity>("num" to expressno)
                    }
                }
            }
        }

        //在线客服
        findViewById<LinearLayout>(R.id.order_service).clicks().throttleFirst(1000,TimeUnit.MILLISECONDS).subscribe {
            // Opens the web page for online service with only a title extra.
            startActivity<WebActivity>("title" to "在线客服")
        }
        //按钮点击 查看按钮/去支付
        findViewById<TextView>(R.id.order_bt01).clicks().throttleFirst(1000,TimeUnit.MILLISECONDS).subscribe {
            // The left button's action depends on state: "0" cancels, "2" opens logistics, and "7"
            // or "99" deletes. Any other state does nothing, and setData hides this button for
            // state "1".
            mData?.run {
                when (state) {
                    "0" -> cancelOrder(id)
                    "2" -> startActivity<OrderExpressActivity>("num" to expressno)
                    "7", "99" -> deleteOrder(id)
                }
            }
        }
        // The right button's action depends on state: "0" opens payment, "2" confirms receipt and
        // "99" opens logistics. For "0", the pay screen receives the order number, paytotal,
        // expressfee, the id and the list index passed into this screen.
        findViewById<TextView>(R.id.order_bt02).clicks().throttleFirst(1000,TimeUnit.MILLISECONDS).subscribe {
            mData?.run {
                when (state) {
                    "0" -> startActivity<ConfirmPayActivity>("orderNo" to orderno,"price" to paytotal,"express" to expressfee,"orderId" to id,"orderIndex" to getExtra(intent, "index"))
                    "2" -> confirmOrder(id)
                    "99" -> startActivity<OrderExpressActivity>("num" to expressno)
                }
            }
        }
        //订单信息改变，刷新
        observe<String>("orderDetail"){
            // Other screens post to "orderDetail" after changing the order, and this reloads so
            // the state and buttons match.
            getData()
        }
    }

    //确定收货
    private fun confirmOrder(id:String){
        // The request is sent only after the user confirms in the dialog. The userId falls back to
        // an empty string when it is not stored.
        DialogHelper.showHintDialog(this, "确认收货", "确认已收到购买的商品？"){
            viewModel.orderHandle(BaseUrl.confirmGoods,id,PreferencesHelper.get(this@OrderDetailActivity,"userId",""))
                    .bindLifeCycle(lifecycleOwner)
                    .subscribeByNoError(viewModel, {
                        // The message "confirm,<index>" tells the order list which row changed.
                        // The page then reloads so the new state sets the buttons.
                        LiveEventBus.get<String>("orderList").post("confirm,"+getExtra(intent, "index"))
                        getData()
                    })
        }
    }

    //取消订单
    private fun cancelOrder(id:String){
        DialogHelper.showHintDialog(this, "取消订单", "确定要取消订单吗？"){
            viewModel.orderHandle(BaseUrl.cancelOrder,id,PreferencesHelper.get(this@OrderDetailActivity,"userId",""))
                    .bindLifeCycle(lifecycleOwner)
                    .subscribeByNoError(viewModel, {
                        // The same pattern as confirm, with the tag "cancel". The reload turns the
                        // page into the cancelled layout (state "7") if the server reports that
                        // state.
                        LiveEventBus.get<String>("orderList").post("cancel,"+getExtra(intent, "index"))
                        getData()
                    })
        }
    }

    //删除订单
    private fun deleteOrder(id:String){
        DialogHelper.showHintDialog(this, "删除订单", "确定要删除订单吗？"){
            viewModel.orderHandle(BaseUrl.delOrder,id,PreferencesHelper.get(this@OrderDetailActivity,"userId",""))
                    .bindLifeCycle(lifecycleOwner)
                    .subscribeByNoError(viewModel, {
                        // After a delete there is nothing left to reload, so the list is notified
                        // with "delete,<index>" and this activity is popped from the stack
                        // instead.
                        LiveEventBus.get<String>("orderList").post("delete,"+getExtra(intent, "index"))
                        ActivityStack.screenManager.popActivities(this@OrderDetailActivity::class.java)
                    })
        }
    }

    override fun getData(index: Int, isLoading: Boolean) {
        // The index and isLoading parameters are not used. Every call refetches the whole order
        // using the "id" extra.
        viewModel.orderDetail(getExtra(intent, "id"),PreferencesHelper.get(this,"userId",""))
                .bindLifeCycle(lifecycleOwner)
                .subscribeByFinally(viewModel,{
                    // The list is cleared before adding, so a reload replaces the rows instead of
                    // appending them.
                    mList.clear()
                    mList.addItems(it.goodlist)
                    mAdapter.updateData(mList)
                    //店铺名称
                    findViewById<TextView>(R.id.order_shop).text = it.shopname
                    // mData must be assigned before setData, because setData renders only from
                    // mData.
                    mData = it.order
                    setData()
                })
    }

    private fun setData(){
        mData?.run {
            findViewById<TextView>(R.id.order_name).text = receiver
            findViewById<TextView>(R.id.order_tel).text = phone
            findViewById<TextView>(R.id.order_adress).text = address
            //金额
            findViewById<TextView>(R.id.order_total).text = "\u00A5 "+ formatDecimal(total)//商品总金额
            // The discount is shown as total minus paytotal. For example, total 50 and paytotal 42
            // display "— ¥ 8" after formatDecimal.
            findViewById<TextView>(R.id.order_plus).text = "— \u00A5 "+ formatDecimal(toNotDouble(total)-toNotDouble(paytotal))//优惠金额
            findViewById<TextView>(R.id.order_yun).text = "+ \u00A5 "+ formatDecimal(expressfee)//配送费
            // The amount actually paid is paytotal plus the delivery fee. For example, 42 + 5
            // gives 47.
            findViewById<TextView>(R.id.order_pay).text = "\u00A5 "+ formatDecimal(toNotDouble(paytotal)+toNotDouble(expressfee))//实付金额
            //订单时间
            findViewById<TextView>(R.id.order_code).text = "订单编号："+ orderno
            // All four timestamps are always filled. The state branch below decides which of them
            // are visible.
            findViewById<TextView>(R.id.order_time1).text = "创建时间："+ toNotLong(createDate).getTimeString()

            findViewById<TextView>(R.id.order_time2).text = "付款时间："+ toNotLong(paydate).getTimeString()

            findViewById<TextView>(R.id.order_time3).text = "发货时间："+toNotLong(senddate).getTimeString()

            findViewById<TextView>(R.id.order_time4).text = "成交时间："+toNotLong(finishdate).getTimeString()
            //按钮背景
            if(state=="99"){
                findViewById<TextView>(R.id.order_bt02).setBackgroundResource(R.drawable.rec_bg_ova_white_stroke_a3a3a3)
                findViewById<TextView>(R.id.order_bt02).setTextColor(Color.parseColor("#505050"))
            }else{
                findViewById<TextView>(R.id.order_bt02).setBackgroundResource(R.drawable.rec_bg_ova_white_stroke_red)
                findViewById<TextView>(R.id.order_bt02).setTextColor(getColorEx(R.color.colorAccent))
            }

            // Each branch sets the visibility of every header, timeline and button view. A state
            // outside these five leaves the views as the layout or the previous load left them.
            when(state){
                "0" -> {
                    // Unpaid: only the creation time shows, and both buttons offer cancel and pay.
                    findViewById<TextView>(R.id.order_left).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.order_step).visibility = View.GONE
                    findViewById<TextView>(R.id.order_time1).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_time2).visibility = View.GONE
                    findViewById<TextView>(R.id.order_time3).visibility = View.GONE
                    findViewById<TextView>(R.id.order_time4).visibility = View.GONE
                    findViewById<TextView>(R.id.order_bt01).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_bt02).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_hint).text = "等待付款"
                    findViewById<LinearLayout>(R.id.order_back).setBackgroundResource(R.mipmap.icon_bg09)
                    findViewById<TextView>(R.id.order_bt01).text = "取消订单"
                    findViewById<TextView>(R.id.order_bt02).text = "去支付"
                }
                "1" -> {
                    // Awaiting shipment: the creation and payment times show, both buttons are
                    // hidden and their texts are left unchanged.
                    findViewById<TextView>(R.id.order_left).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.order_step).visibility = View.GONE
                    findViewById<TextView>(R.id.order_time1).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_time2).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_time3).visibility = View.GONE
                    findViewById<TextView>(R.id.order_time4).visibility = View.GONE
                    findViewById<TextView>(R.id.order_bt01).visibility = View.GONE
                    findViewById<TextView>(R.id.order_bt02).visibility = View.GONE
                    findViewById<TextView>(R.id.order_hint).text = "等待卖家发货"
                    findViewById<LinearLayout>(R.id.order_back).setBackgroundResource(R.mipmap.icon_bg10)
                }
                "2" -> {
                    // Shipped: the logistics row and three timestamps show, and the buttons offer
                    // tracking and confirm receipt.
                    findViewById<TextView>(R.id.order_left).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.order_step).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_time1).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_time2).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_time3).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_time4).visibility = View.GONE
                    findViewById<TextView>(R.id.order_bt01).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_bt02).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_hint).text = "卖家已发货"
                    findViewById<LinearLayout>(R.id.order_back).setBackgroundResource(R.mipmap.icon_bg11)
                    findViewById<TextView>(R.id.order_bt01).text = "查看物流"
                    findViewById<TextView>(R.id.order_bt02).text = "确认收货"
                }
                "99" -> {
                    // Completed: everything is visible, and the buttons offer delete and tracking.
                    findViewById<TextView>(R.id.order_left).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.order_step).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_time1).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_time2).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_time3).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_time4).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_bt01).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_bt02).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_hint).text = "交易完成"
                    findViewById<LinearLayout>(R.id.order_back).setBackgroundResource(R.mipmap.icon_bg12)
                    findViewById<TextView>(R.id.order_bt01).text = "删除订单"
                    findViewById<TextView>(R.id.order_bt02).text = "查看物流"
                }
                "7" -> {
                    // Cancelled: only the creation time and a delete button show, and the header
                    // uses a drawable instead of a mipmap.
                    findViewById<TextView>(R.id.order_left).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.order_step).visibility = View.GONE
                    findViewById<TextView>(R.id.order_time1).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_time2).visibility = View.GONE
                    findViewById<TextView>(R.id.order_time3).visibility = View.GONE
                    findViewById<TextView>(R.id.order_time4).visibility = View.GONE
                    findViewById<TextView>(R.id.order_bt01).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_bt02).visibility = View.GONE
                    findViewById<TextView>(R.id.order_hint).text = "交易取消"
                    findViewById<LinearLayout>(R.id.order_back).setBackgroundResource(R.drawable.rec_bg_red_r0)
                    findViewById<TextView>(R.id.order_bt01).text = "删除订单"
                }
            }
            // 物流区域可见且有运单号时，显示最新一条物流信息
            if(findViewById<LinearLayout>(R.id.order_step).visibility==View.VISIBLE && expressno.isNotEmpty()) {
                // This runs only when the state branch above made the logistics row visible. The
                // visibility check therefore has to follow the when block.
                viewModel.expressList(expressno, false)
                        .bindLifeCycle(lifecycleOwner)
                        .subscribeByFinally(viewModel,{
                            // An empty result leaves the hint texts as they were. Otherwise the
                            // first entry is shown, with every slash in its time turned into a
                            // dash, so "a/b/c" becomes "a-b-c".
                            if(it.isNotEmpty()){
                                findViewById<TextView>(R.id.order_step_hint1).text = it[0].opeRemark
                                findViewById<TextView>(R.id.order_step_hint2).text = it[0].opeTime.replace("/","-")
                            }
                        })
            }
        }
    }

    /**
     * Each access goes through getViewModel. For an activity, this returns the same instance held
     * in its ViewModelStore rather than creating a new one.
     */
    override val viewModel: OrderViewModel
        get() = getViewModel<OrderViewModel>()
}
