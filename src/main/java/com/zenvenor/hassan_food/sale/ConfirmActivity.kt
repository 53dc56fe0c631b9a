/*
 * Shows an order confirmation page for the goods passed in the "data" extra, loads the user's
 * saved addresses, and recomputes freight and totals whenever the chosen address changes.
 * mSelectId is the shared state: getData, the "adressConfirm" bus events and the submit button
 * read or write it, and its observer either fetches freight through getExpress or, when it is
 * empty, shows the goods total alone. onCreate must run the overridden initTitle, which builds
 * mAdapter, before it fills mList. Submitting posts the order, opens ConfirmPayActivity and pops
 * this activity class off the stack.
 */
package com.zenvenor.hassan_food.sale

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.zenvenor.base.BaseActivity
import com.zenvenor.base.addItems
import com.zenvenor.base.loadRoundedImage
import com.zenvenor.base.setHtmlSmall
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.formatDecimal
import com.zenvenor.common_ui.helper.formatDecimalWhenHave
import com.zenvenor.common_ui.helper.textString
import com.zenvenor.common_ui.helper.toNotDouble
import com.zenvenor.common_ui.helper.trimString
import com.zenvenor.common_ui.view.FullyLinearLayoutManager
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.mine.AddressActivity
import com.zenvenor.model.CommonData
import com.zenvenor.oss.scaleImage
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.getExtra
import com.zenvenor.utils.subscribeByFinally
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.utils.subscribeByNoSuccess
import com.zenvenor.viewmodel.AdressViewModel
import com.jakewharton.rxbinding3.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.utils.observe
import kotlinx.android.synthetic.main.activity_confirm.*
import net.idik.lib.slimadapter.SlimAdapter
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.util.concurrent.TimeUnit

/**
 * description ：确认订单用的地址
 */
class ConfirmActivity : BaseActivity() {


    /**
     * Holds the most recently loaded addresses, used to pick the default selection and the
     * fallback after a delete.
     */
    private val mAdressList = arrayListOf<CommonData>()
    /**
     * An empty string means no address is chosen. The observer gets this initial value once the
     * screen starts, so the goods-only total shows before any address loads.
     */
    private val mSelectId: MutableLiveData<String> = MutableLiveData("")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm)
        // Calls the override below, which creates mAdapter and wires every listener, so it has to
        // come before mAdapter is used on the next lines.
        initTitle("确认订单", divider = false)
        mList.addItems(intent.getSerializableExtra("data") as ArrayList<CommonData>)
        mAdapter.updateData(mList)
        getData()
    }

    override val viewModel: AdressViewModel get() {
        return getViewModel(AdressViewModel::class)
    }

    override fun getData(index: Int, isLoading: Boolean) {
        // Requests page 1 of the stored user's addresses. The loading dialog opens on subscribe
        // and closes in doFinally, whether the call succeeds or fails.
        viewModel.getList(1, PreferencesHelper.get(this, "userId", ""))
                .doOnSubscribe {
                    showLoading()
                }
                .doFinally {
                    dismissLoading()
                }
                .bindLifeCycle(lifecycleOwner)
                .subscribeByFinally(viewModel, onSuccess = { data ->
                    mAdressList.clear()
                    mAdressList.addItems(data)
                    if (mAdressList.isNotEmpty()) {
                        // Only a non-empty result changes the page, so an empty result leaves
                        // mSelectId and both address panels as they were.
                        confirm_has.visibility = View.VISIBLE
                        confirm_no.visibility = View.GONE
                        // Prefers the address whose type is "1", otherwise the first one. For
                        // example, with types ["0","1"] the second address is chosen.
                        val information = mAdressList.firstOrNull { it.type == "1" }
                                ?: mAdressList[0]
                        // setValue notifies the observer even when the id is unchanged, so every
                        // load fetches freight again.
                        mSelectId.value = information.id
                        confirm_name.text = information.receiver
                        confirm_tel.text = information.phone
                        // Prefixes province, city and area only when the address contains none of
                        // them. For example, pro "广东", city "深圳", area "南山" and address "科技园1号"
                        // give the full joined string. If any one part already appears, the
                        // address is shown as it is.
                        confirm_adress.text = if (!information.address.contains(information.pro) && !information.address.contains(information.city) && !information.address.contains(information.area)) {
                            "${information.pro}${information.city}${information.area}${information.address}"
                        } else {
                            information.address
                        }
                    }
                })


    }

    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        // Nested scrolling is turned off for the goods list inside this page.
        confirm_list.setNestedScrollingEnabled(false)
        confirm_list.layoutManager = FullyLinearLayoutManager(baseContext)
        mAdapter = SlimAdapter.create()
                .register<CommonData>(R.layout.item_shop_inner_list_80) { data, injector ->
                    val isLast = mList.indexOf(data) == mList.size - 1
                    // Hides the divider under the final row. With three goods, only the item at
                    // index 2 gets GONE.
                    injector
                            .text(R.id.item_shop_name, data.goodname)
                            .text(R.id.item_shop_type, "规格：${data.specs}")
                            .text(R.id.item_shop_price, "¥ ${data.price.formatDecimalWhenHave()}".setHtmlSmall("¥"))
                            .text(R.id.item_shop_num, "x${data.num}")
                            .with<ImageView>(R.id.item_shop_img) {
                                // goodimg may hold several comma-separated images; only the first
                                // is shown.
                                it.loadRoundedImage(data.goodimg.split(",")[0].scaleImage())
                            }
                            .visibility(R.id.item_shop_set, if (data.specstype == "package") View.VISIBLE else View.GONE)
                            .visibility(R.id.item_shop_divider, if (isLast) View.GONE else View.VISIBLE)
                }.attachTo(confirm_list)
        // Shop name comes from preferences, with an empty default.
        confirm_shop.text = PreferencesHelper.get(this, "shopName", "").toString()
        confirm_zhong.text = ""
        // Events are comma-joined strings: an action, then id, receiver, phone and address at
        // indexes 1 to 4.
        this.observe<String>("adressConfirm") {
            val result = it.split(",")
            when (result[0]) {
                "add" -> {
                    // Reloads only when nothing is loaded yet, because a loaded list already has a
                    // selection.
                    if (mAdressList.isEmpty()) {
                        getData()
                    }
                }

                "check" -> {
                    confirm_has.visibility = View.VISIBLE
                    confirm_no.visibility = View.GONE
                    // Changing the id starts a freight recalculation through the mSelectId
                    // observer.
                    mSelectId.value = result[1]
                    confirm_name.text = result[2]
                    confirm_tel.text = result[3]
                    confirm_adress.text = result[4]
                }

                "modify" -> {
                    // Refreshes the display only when the edited address is the one selected. The
                    // id does not change, so freight is not fetched again.
                    if (mSelectId.value == result[1]) {
                        confirm_name.text = result[2]
                        confirm_tel.text = result[3]
                        confirm_adress.text = result[4]
                    }
                }

                "delete" -> {
                    // Drops the deleted address from the local list; when it was the selected one,
                    // falls back to the first remaining one.
                    mAdressList.removeAll { it.id == result[1] }
                    // return@observe leaves only this lambda, so deleting an address that is not
                    // selected keeps the current display.
                    if (mSelectId.value != result[1]) return@observe
                    if (mAdressList.isNotEmpty()) {
                        // The fallback takes the first remaining address and ignores the type "1"
                        // preference used in getData.
                        val information = mAdressList[0]
                        mSelectId.value = information.id
                        confirm_name.text = information.receiver
                        confirm_tel.text = information.phone
                        confirm_adress.text = if (!information.address.contains(information.pro) && !information.address.contains(information.city) && !information.address.contains(information.area)) {
                            "${information.pro}${information.city}${information.area}${information.address}"
                        } else {
                            information.address
                        }
                    } else {
                        confirm_has.visibility = View.GONE
                        confirm_no.visibility = View.VISIBLE
                        // An empty id makes the observer show the goods-only total and makes
                        // submit show the address toast.
                        mSelectId.value = ""
                    }

                }
            }

        }

        //判断当前地址是否变了.当这个值发生改变的的时候就需要重新调用运费接口,这里直接加上这个监听就好
        mSelectId.observe(lifecycleOwner, Observer {
            // A non-empty id fetches freight. An empty one puts the same goods total, with no
            // freight, in both price fields.
            if (it.isNotEmpty()) {
                getExpress(it)

            } else {
                viewModel.calculateTotal(mList) {
                    confirm_zong.text = "¥ ${it.formatDecimal()}"

                    confirm_total.text = "¥ ${it.formatDecimal()}"
                }
            }

        })

        //去选择地址
        confirm_has.clicks().throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe {
            // Both address panels open the same screen in "select" mode; results come back through
            // the "adressConfirm" bus.
            startActivity<AddressActivity>("model" to "select")
        }

        //去添加地址
        confirm_no.clicks().throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe {
            startActivity<AddressActivity>("model" to "select")
        }

        //提交订单
        bt_submit.clicks().throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe {
            // Refuses to submit until an address id is set.
            if (mSelectId.value.isNullOrEmpty()) {
                Toast.makeText(this, "请选择收货地址！", Toast.LENGTH_SHORT).show()
            } else {

                // Receiver, phone and address are read from the displayed TextViews, so whatever
                // the bus events last wrote is what gets sent. goodlist is the raw "json" extra,
                // deliverymode is fixed at "1", and the stored userId is sent both as userid and
                // as reselleruserid.
                viewModel.submitOrder(
                        "userid" to PreferencesHelper.get(this, "userId", ""),
                        "goodlist" to getExtra(intent, "json"),
                        "receiver" to confirm_name.textString(),
                        "phone" to confirm_tel.textString(),
                        "addressid" to (mSelectId.value ?: ""),
                        "address" to confirm_adress.textString(),
                        "deliverymode" to "1",
                        "remarks" to confirm_msg.trimString(),
                        "reselleruserid" to PreferencesHelper.get(this, "userId", ""))
                        .bindLifeCycle(lifecycleOwner)
                        .subscribeByNoError(viewModel, {
                            // Any key that is missing or JSON null becomes an empty string before
                            // it is passed to the pay screen.
                            val result: JSONObject = JSONObject(it)

                            // Posts "login" on the "loginStatus" bus once the order is placed.
                            LiveEventBus.get<String>("loginStatus").post("login")
                            startActivity<ConfirmPayActivity>(
                                    "orderNo" to (if (result.isNull("orderon")) "" else result.optString("orderon", "")),
                                    "price" to (if (result.isNull("amount")) "" else result.optString("amount", "")),
                                    "orderId" to (if (result.isNull("orderid")) "" else result.optString("orderid", "")),
                                    "express" to (if (result.isNull("expressfee")) "" else result.optString("expressfee", ""))
                            )
                            // Runs after the pay screen is started, removing activities of this
                            // class from ActivityStack.
                            ActivityStack.screenManager.popActivities(this::class.java)
                        }
                        )
            }
        }
    }

    /**
     * Fetches freight for the address id and the "json" goods list, then adds it to the goods
     * total. For example, goods 30.5 and data "8" put 30.5 in confirm_zong and 38.5 in
     * confirm_total before formatting.
     */
    private fun getExpress(id: String) {
        viewModel.expressFee(
                PreferencesHelper.get(this, "userId", ""),
                id,
                getExtra(intent, "json")
        ).bindLifeCycle(lifecycleOwner)
                .subscribeByNoSuccess(viewModel, onSuccess = {
                    val data = JSONObject(it)
                    val fee = if (data.isNull("data")) "" else data.optString("data", "")
                    viewModel.calculateTotal(mList) {
                        confirm_zong.text = "¥ ${it.formatDecimal()}"
                        confirm_total.text = "¥ ${(it.toNotDouble() + fee.toNotDouble()).formatDecimal()}"
                    }
                })
    }


}
