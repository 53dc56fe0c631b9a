/*
 * Shows one product's detail page for the goods id passed in the launching intent. onCreate calls
 * initTitle first, which reads the id, builds the banner and wires the buttons, and then getData,
 * which uses that id. getData fetches the item through GoodsViewModel, keeps it in mData and
 * renders it with updateData; an "otherLogin" event reruns updateData so the shown price follows
 * the login state. The cart button and the buy button both open a quantity dialog. The cart path
 * posts refresh events, and the buy path forwards a JSON order line to ConfirmActivity. The pause,
 * resume and destroy callbacks drive the banner loop and the WebView.
 */
package com.zenvenor.hassan_food.sale

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenvenor.base.BaseActivity
import com.zenvenor.base.addItems
import com.zenvenor.base.setHtmlSmall
import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.dp2px
import com.zenvenor.common_ui.helper.formatDecimalWhenHave
import com.zenvenor.common_ui.helper.screenWidth
import com.zenvenor.common_ui.helper.isLogin
import com.zenvenor.common_ui.helper.isWeb
import com.zenvenor.common_ui.helper.toFormat
import com.zenvenor.common_ui.helper.toNotInt
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.WebActivity
import com.zenvenor.hassan_food.login.LoginActivity
import com.zenvenor.model.CommonData
import com.zenvenor.utils.DialogHelper
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.getExtra
import com.zenvenor.utils.subscribeByFinally
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.view.ImageAdapter
import com.zenvenor.viewmodel.GoodsViewModel
import com.jakewharton.rxbinding3.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.utils.observe
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.BaseViewHolder
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlinx.android.synthetic.main.activity_detail.*
import org.json.JSONArray
import org.json.JSONObject
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.koin.androidx.viewmodel.ext.android.getViewModel

class DetailActivity : BaseActivity() {
    /**
     * Assigned in initViewPager during onCreate; onPause and onResume use it, so it must be built
     * before they run.
     */
    private lateinit var mViewPager: BannerViewPager<String, BaseViewHolder<String>>
    /**
     * Image URLs split from goodimg; the first one is the dialog thumbnail, or an empty string
     * when there are none.
     */
    private val mImages = arrayListOf<String>()
    /**
     * Label and value pairs for the attribute dialog, rebuilt by every updateData call.
     */
    private val mParams = arrayListOf<Pair<String, String>>()
    /**
     * Read from the "id" extra in initTitle; getData needs it, so initTitle must run first.
     */
    private lateinit var mGoodsId: String
    private var mData: CommonData? = null
    /**
     * Both prices stay "0.00" until a detail loads; the dialogs that use them only open once mData
     * is set.
     */
    private var mPrice: String = "0.00"
    private var mOrginPrice: String = "0.00"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        setTransparentAndToolbar(false)
        initTitle()
        getData()
    }

    override fun initTitle(
        title: String, name: String, divider: Boolean
    ) {
        mGoodsId = getExtra(intent, "id")
        initViewPager()
        // ORs in the strike-through flag so the paint's existing flags are kept.
        detail_yuan.paint.flags = detail_yuan.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        detail_hot.visibility = View.GONE
        // throttleFirst drops any further taps within 1000 ms of the first one; the dialog opens
        // only after at least one attribute was loaded.
        detail_option_ll.clicks().throttleFirst(1000, MILLISECONDS).subscribe {
            if (mParams.isNotEmpty()) DialogHelper.showParamDialog(this, mParams)
        }
        detail_service.clicks().throttleFirst(1000, MILLISECONDS).subscribe {
            startActivity<WebActivity>("title" to "在线客服")
        }
        // Logged-in users get the cart dialog; on success it posts "refresh" to carList and the
        // server's string to updateNum, otherwise login opens.
        detail_bt01.clicks().throttleFirst(1000, MILLISECONDS).subscribe {
            if (isLogin(this)) {
                showDialog {
                    toast("添加购物车成功！")
                    LiveEventBus.get<String>("carList").post("refresh")
                    LiveEventBus.get<String>("updateNum").post(it)
                }
            } else startActivity<LoginActivity>()
        }
        detail_bt02.clicks().throttleFirst(1000, MILLISECONDS).subscribe {
            // Does nothing until a detail has loaded into mData.
            mData?.let { data ->
                if (isLogin(this)) {
                    val img = if (mImages.isEmpty()) "" else mImages[0]
                    // On confirm, the chosen quantity is stored on data and sent as a one-element
                    // JSON array holding goodsid and num, together with the item itself.
                    DialogHelper.showCarDialog(this, img, mPrice, mOrginPrice, "下单", data.specs, data.specstype, "立即下单"){ num ->
                        data.num = num
                        val json = JSONArray().put(JSONObject().apply {
                            put("goodsid", mGoodsId)
                            put("num", num)
                        }).toString()
                        startActivity<ConfirmActivity>("json" to json, "data" to arrayListOf(data))
                    }
                } else startActivity<LoginActivity>()
            }
        }
        // Wide viewport with overview mode fits the page to the view width; DOM storage and
        // JavaScript are enabled for the loaded content.
        detail_web.apply {
            settings.javaScriptEnabled = true
            settings.setSupportZoom(false)
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.setAppCacheEnabled(true)
            settings.domStorageEnabled = true
        }
        // Re-renders when this login event arrives, so the price switches between the two fields.
        observe<String>("otherLogin") {
            updateData()
        }
    }

    private fun initViewPager() {
        mViewPager = find<BannerViewPager<String, BaseViewHolder<String>>>(R.id.detail_banner).apply {
            // Square banner whose side equals the screen width.
            layoutParams = ConstraintLayout.LayoutParams(screenWidth, screenWidth)
            adapter = ImageAdapter()
            setIndicatorStyle(4)
            setIndicatorSlideMode(4)
            setIndicatorSliderGap(dp2px(4f))
            setIndicatorHeight(dp2px(4f))
            setIndicatorSliderColor(getColorEx(R.color.white), getColorEx(R.color.colorAccent))
            setIndicatorSliderWidth(dp2px(4f), dp2px(10f))
            setInterval(5000)  //设置轮播的时间间隔
            setScrollDuration(500)  //设置翻页动画持续时间
            setOnPageClickListener { //设置Item点击事件
            }
            // create() comes after all configuration so the settings take effect.
            create()
        }
    }

    override fun getData(
        index: Int, isLoading: Boolean
    ) {
        // On success the result is stored before rendering, so later button taps and login events
        // see it.
        viewModel.getDetail(mGoodsId).bindLifeCycle(lifecycleOwner).subscribeByFinally(viewModel, onSuccess = {
            mData = it
            updateData()
        })
    }

    private fun updateData() {
        mData?.let {
            mPrice = it.price
            mOrginPrice = it.orgprice
            detail_name.text = it.goodname
            // Logged-in users see price, guests see orgprice; for price "9.90" and orgprice
            // "12.00" a guest sees 12.00 with the struck line hidden.
            detail_price.text = setHtmlSmall("¥ ${formatDecimalWhenHave(if (isLogin(this)) mPrice else mOrginPrice)}", "¥")
            detail_yuan.visibility = if (isLogin(this)) View.VISIBLE else View.GONE
            detail_yuan.text = "原价 ¥ ${formatDecimalWhenHave(mOrginPrice)}"
            // The set marker shows only when specstype equals "package".
            detail_set.visibility = if (it.specstype == "package") View.VISIBLE else View.GONE
            detail_weight.text = "规格：${it.specs}"
            val images = it.goodimg
            // An empty goodimg leaves the previous images in place; "a.jpg,b.jpg" becomes two
            // banner pages.
            if (images.isNotEmpty()) {
                mImages.apply { clear() }.addItems(images.split(","))
                mViewPager.refreshData(mImages)
            }
            // When isWeb accepts content, it is used as the src of a single img tag; otherwise it
            // is inserted as raw HTML into the body, with the same stylesheet.
            if (isWeb(it.content)) detail_web.loadDataWithBaseURL(
                "", "<!doctype html><html>\n<meta charset=\"utf-8\"><style type=\"text/css\">body{ padding:0; margin:0; }\n.con{ width:95%; text-align:center; color:#666; padding:0.5em 0; font-size:0.92em; line-height:1.8em; }\n.con h1,h2,h3,h4,h5,h6{ font-size:1em; }\n img{ width:100%; height:auto; }\n*{ max-width:100% !important; }\n</style>\n<body style=\"padding:0; margin:0; \"><img src=\"${it.content}\"/></body></html>", "text/html", "utf-8", ""
            )
            else detail_web.loadDataWithBaseURL(
                "", "<!doctype html><html>\n<meta charset=\"utf-8\"><style type=\"text/css\">body{ padding:0; margin:0; }\n.con{ width:95%; text-align:center; color:#666; padding:0.5em 0; font-size:0.92em; line-height:1.8em; }\n.con h1,h2,h3,h4,h5,h6{ font-size:1em; }\n img{ width:100%; height:auto; }\n*{ max-width:100% !important; }\n</style>\n<body style=\"padding:0; margin:0; \">${it.content}</body></html>", "text/html", "utf-8", ""
            )
            // rebuilt on every refresh, so drop the previous entries first
            mParams.clear()
            // Each non-empty field is appended in this fixed order and empty ones are skipped, so
            // the dialog and summary list only what the item has.
            if (it.burden.isNotEmpty()) {
                mParams.add(Pair("配料表", it.burden))
            }
            if (it.netcount.isNotEmpty()) {
                mParams.add(Pair("净含量", it.netcount))
            }
            if (it.expirationdate.isNotEmpty()) {
                mParams.add(Pair("保质期", it.expirationdate))
            }
            if (it.store.isNotEmpty()) {
                mParams.add(Pair("储存条件", it.store))
            }
            if (it.producedate.isNotEmpty()) {
                // The production date is the only value passed through toFormat before display.
                mParams.add(Pair("生产日期", it.producedate.toFormat()))
            }
            if (it.savemethod.isNotEmpty()) {
                mParams.add(Pair("保存方法", it.savemethod))
            }
            if (it.eatmethod.isNotEmpty()) {
                mParams.add(Pair("食用方法", it.eatmethod))
            }
            if (it.producepermit.isNotEmpty()) {
                mParams.add(Pair("生产许可", it.producepermit))
            }
            if (it.execute.isNotEmpty()) {
                mParams.add(Pair("执行标准", it.execute))
            }
            if (it.retailer.isNotEmpty()) {
                mParams.add(Pair("销售商", it.retailer))
            }
            if (it.producer.isNotEmpty()) {
                mParams.add(Pair("生产商", it.producer))
            }
            if (it.address.isNotEmpty()) {
                mParams.add(Pair("地址", it.address))
            }
            // Collects just the labels for the one-line summary.
            val option = mutableListOf<String>()
            mParams.forEach { p -> option.add(p.first) }
            // With no attributes the summary text is left as it was.
            if (option.isNotEmpty()) detail_option.text = option.joinToString("，")
        }
    }

    /**
     * Opens the cart dialog and, on confirm, calls addToCar with the stored userId (default "")
     * and the quantity converted by toNotInt; onFinish receives the response string.
     */
    private fun showDialog(
        onFinish: (String) -> Unit
    ) {
        // Nothing opens before the detail has loaded.
        mData?.let { data ->
            val img = if (mImages.isEmpty()) "" else mImages[0]
            DialogHelper.showCarDialog(this, img, mPrice, mOrginPrice, "购物车", data.specs, data.specstype) { num ->
                viewModel.addToCar(mGoodsId, PreferencesHelper.get(this, "userId", ""), num.toNotInt()).bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel, onSuccess = {
                    onFinish(it)
                })
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops auto-scrolling while hidden; onResume restarts it.
        mViewPager.stopLoop()
        detail_web.onPause()
    }

    override fun onResume() {
        super.onResume()
        mViewPager.startLoop()
        detail_web.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the WebView when the activity is destroyed.
        detail_web.destroy()
    }

    /**
     * Resolved through Koin's getViewModel, which returns the ViewModel scoped to this activity.
     */
    override val viewModel: GoodsViewModel
        get() = getViewModel()
}
