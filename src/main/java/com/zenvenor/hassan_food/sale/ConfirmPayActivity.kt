/*
 * Runs the order payment screen: it shows a remaining-time countdown and the order total, loads
 * the user's balance and real-name flag, and pays by balance, WeChat or Alipay depending on the
 * checked option. onCreate sets the layout and calls initTitle, which computes the total and wires
 * the pay button. It then starts the countdown and calls getData, whose response fills mBalance
 * and isReal, which the click handler reads later. Both payment paths end the same way on success:
 * notify order screens through LiveEventBus, open ConfirmDoneActivity, and pop this activity off
 * the stack.
 */
package com.zenvenor.hassan_food.sale

import android.os.Bundle
import android.widget.Toast
import com.zenvenor.base.BaseActivity
import com.zenvenor.base.setCompoundDrawable
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.formatDecimal
import com.zenvenor.common_ui.helper.TimeHelper
import com.zenvenor.common_ui.helper.toNotDouble
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.mine.RealActivity
import com.zenvenor.utils.DialogHelper
import com.zenvenor.utils.applyFlowableSchedulers
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.getExtra
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.OrderViewModel
import com.cuieney.sdk.rxpay.RxPay
import com.jakewharton.rxbinding3.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lzy.okgo.utils.OkLogger
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_confirm_pay.*
import org.json.JSONObject
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.util.concurrent.TimeUnit

class ConfirmPayActivity : BaseActivity() {
    /**
     * Sum of the "price" and "express" extras, set in initTitle and compared against mBalance
     * before a balance payment.
     */
    private var mPayTotal: Double = 0.0
    /**
     * Stays 0.0 until the userInfo response arrives, so a balance payment tapped before then is
     * refused as insufficient unless the total is also 0.
     */
    private var mBalance: Double = 0.0
    /**
     * Written both from preferences in onStart and from the server in getData; whichever runs last
     * decides the real-name check.
     */
    private var isReal: Boolean = false
    override val viewModel: OrderViewModel get() = getViewModel<OrderViewModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_pay)
        initTitle("确认支付", divider = false)
        // The label shows 900 minus each emitted value, so an emission of 60 is displayed as
        // formatTimeClock(840).
        viewModel.countDown(900).bindLifeCycle(lifecycleOwner).subscribe {
            pay_duration.text = "支付剩余时间 ${TimeHelper.formatTimeClock((900 - it))}"
        }
        getData()
    }

    override fun onStart() {
        super.onStart()
        // Re-read on every start, so a "realName" value saved while another screen was on top
        // takes effect when the user returns.
        isReal = PreferencesHelper.get(this@ConfirmPayActivity, "realName", "").isNotEmpty()
    }
    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        // For example, price "12.5" and express "3" give a total of 15.5, shown as the button
        // text.
        mPayTotal = getExtra(intent, "price").toNotDouble() + getExtra(intent, "express").toNotDouble()
        bt_pay.text = "确认支付 ¥ ${formatDecimal(mPayTotal)}"
        pay_check1.setCompoundDrawable(R.mipmap.icon_pay01, R.drawable.ic_adress_selector, 0, 0, 30f)
        pay_check2.setCompoundDrawable(R.mipmap.icon_pay02, R.drawable.ic_adress_selector, 0, 0, 30f)
        pay_check3.setCompoundDrawable(R.mipmap.icon_pay03, R.drawable.ic_adress_selector, 0, 0, 30f)
        // Taps within 1000 ms of an accepted tap are dropped, which keeps a double tap from
        // sending two payOption requests.
        bt_pay.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
            if (!(pay_check1.isChecked || pay_check2.isChecked || pay_check3.isChecked)) {
                Toast.makeText(this, "请选择支付方式！", Toast.LENGTH_SHORT).show()
                return@subscribe
            }
            // Balance payment checks run in order: real name first, then sufficient balance, then
            // the pay dialog; e.g. balance 10 against total 15.5 stops at the toast.
            if (pay_check1.isChecked) {
                if (!isReal) {
                    DialogHelper.showHintDialog(this,"实名认证","您还未进行实名认证，是否现在去认证？", null,"去认证") {
                        startActivity<RealActivity>()
                    }
                    return@subscribe
                }
                if (mBalance < mPayTotal) {
                    Toast.makeText(this, "当前可用余额不足，请使用其他支付方式", Toast.LENGTH_SHORT).show()
                    return@subscribe
                }
                // The value the dialog hands back is passed as payOption's third argument,
                // alongside the order number and "balance".
                DialogHelper.showPayDialog(this) {
                    viewModel.payOption(getExtra(intent, "orderNo"), "balance", it).bindLifeCycle(lifecycleOwner)
                        .subscribeByNoError(viewModel, {
                            // With an "orderIndex" extra, the list gets "pay,<index>" (e.g.
                            // "pay,3") and the detail screen a refresh before the done screen
                            // opens with both ids.
                            if (getExtra(intent, "orderIndex").isNotEmpty()) {
                                LiveEventBus.get<String>("orderList").post("pay,${getExtra(intent, "orderIndex")}")
                                LiveEventBus.get<String>("orderDetail").post("refresh")
                                startActivity<ConfirmDoneActivity>("orderId" to getExtra(intent, "orderId"), "orderIndex" to getExtra(intent, "orderIndex"))
                            } else startActivity<ConfirmDoneActivity>("orderId" to getExtra(intent, "orderId"))
                            // Removes this activity from the stack so Back from the done screen
                            // does not return to the payment form.
                            ActivityStack.screenManager.popActivities(this@ConfirmPayActivity::class.java)
                        })
                }
                return@subscribe
            }
            // Only reached when option 1 is unchecked; since at least one option is checked,
            // option 3 falls through to "ali".
            viewModel.payOption(getExtra(intent, "orderNo"), if (pay_check2.isChecked) "wx" else  "ali").bindLifeCycle(lifecycleOwner)
                .subscribeByNoError(viewModel, { data ->
                    RxPay(baseContext).run {
                        // Renames the server's lowercase keys to the camelCase keys passed to
                        // requestWXpay; absent or JSON-null fields become "" rather than the text
                        // "null".
                        val payResult = if (pay_check2.isChecked) {
                            val jsonObj = JSONObject(data)
                            val obj = JSONObject()
                            obj.put("packageValue", if (jsonObj.isNull("package")) "" else jsonObj.optString("package", ""))
                            obj.put("sign", if (jsonObj.isNull("sign")) "" else jsonObj.optString("sign", ""))
                            obj.put("partnerId", if (jsonObj.isNull("partnerid")) "" else jsonObj.optString("partnerid", ""))
                            obj.put("prepayId", if (jsonObj.isNull("prepayid")) "" else jsonObj.optString("prepayid", ""))
                            obj.put("nonceStr", if (jsonObj.isNull("noncestr")) "" else jsonObj.optString("noncestr", ""))
                            obj.put("timeStamp", if (jsonObj.isNull("timestamp")) "" else jsonObj.optString("timestamp", ""))
                            requestWXpay(obj.toString())
                        } else
                            requestAlipay(data)
                        // A false result shows the retry toast and leaves the user on this screen;
                        // stream errors are only logged, with no message shown.
                        payResult.compose(applyFlowableSchedulers())
                            .subscribeBy(onNext = {
                                if (it) {
                                    if (getExtra(intent, "orderIndex").isNotEmpty()) {
                                        LiveEventBus.get<String>("orderList").post("pay,${getExtra(intent, "orderIndex")}")
                                        LiveEventBus.get<String>("orderDetail").post("refresh")
                                        startActivity<ConfirmDoneActivity>("orderId" to getExtra(intent, "orderId"), "orderIndex" to getExtra(intent, "orderIndex"))
                                    } else startActivity<ConfirmDoneActivity>("orderId" to getExtra(intent, "orderId"))
                                    ActivityStack.screenManager.popActivities(this@ConfirmPayActivity::class.java)
                                } else {
                                    Toast.makeText(this@ConfirmPayActivity, "支付失败，请重试！", Toast.LENGTH_SHORT).show()
                                }
                            }, onError = {
                                OkLogger.printStackTrace(it)
                            })
                    }
                })
        }
    }
    /**
     * A missing "user" object is replaced by an empty one, so mBalance is then computed from ""
     * and isReal becomes false.
     */
    override fun getData(index: Int, isLoading: Boolean) {
        viewModel.userInfo(PreferencesHelper.get(this@ConfirmPayActivity, "userId", "")).bindLifeCycle(lifecycleOwner)
            .subscribeByNoError(viewModel, {
                (JSONObject(it).optJSONObject("user") ?: JSONObject()).run {
                    mBalance = (if (isNull("balance")) "" else optString("balance", "")).toNotDouble()
                    isReal = (if (isNull("realname")) "" else optString("realname", "")).isNotEmpty()
                }
                // Refreshed only here, after the response, so the label keeps its layout text
                // until userInfo succeeds.
                pay_balance.text = "可用余额${formatDecimal(mBalance)}元"
            })
    }
}
