/*
 * Shows the signed-in user's profile page. When its view is created, it wires each menu row to
 * open another screen, and every time it starts it fetches the user's info through the
 * LoginViewModel. The reply's user fields are first copied into PreferencesHelper, and the name,
 * invite code and avatar are then read back from those stored values, so the writes must come
 * before the display. Order and invite counts from the same reply fill four badges, and the whole
 * view is shown or hidden with the fragment's menu visibility.
 */
package com.zenvenor.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvenor.base.BaseFragment
import com.zenvenor.base.loadCircleImage
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.isLogin
import com.zenvenor.common_ui.helper.toNotInt
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.WebActivity
import com.zenvenor.hassan_food.mine.AddressActivity
import com.zenvenor.hassan_food.mine.ApplyIntegratedMarketActivity
import com.zenvenor.hassan_food.mine.HouseKeepingServiceListActivity
import com.zenvenor.hassan_food.mine.InfoActivity
import com.zenvenor.hassan_food.mine.OrderActivity
import com.zenvenor.hassan_food.mine.OrderRefundActivity
import com.zenvenor.hassan_food.mine.SettingActivity
import com.zenvenor.hassan_food.mine.ShareActivity
import com.zenvenor.hassan_food.mine.ShopActivity
import com.zenvenor.hassan_food.mine.WalletActivity
import com.zenvenor.oss.scaleImage
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.LoginViewModel
import com.allen.library.SuperTextView
import com.jakewharton.rxbinding3.view.clicks
import com.sunfusheng.GlideImageView
import org.jetbrains.anko.support.v4.startActivity
import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.util.concurrent.TimeUnit

class MainFiveFragment : BaseFragment() {

    /**
     * Hides the root view with GONE when the fragment is not the visible menu page and shows it
     * again when it is; before the view exists, the safe call does nothing.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        view?.visibility = if (menuVisible) View.VISIBLE else View.GONE
    }

    /**
     * This is a getter, not a stored field, so Koin's getViewModel is called on each access to
     * viewModel.
     */
    override val viewModel: LoginViewModel
        get() = getViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main_five, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
    }

    /**
     * Loading in onStart rather than once in onViewCreated refreshes the profile and badge counts
     * each time the user comes back from one of the screens opened below.
     */
    override fun onStart() {
        super.onStart()
        getData()
    }

    /**
     * Each row is subscribed once per created view. throttleFirst passes the first click and drops
     * any others within the next 1000 ms, so a quick double tap opens only one screen.
     */
    override fun initTitle() {
        val fiveHead = requireView().findViewById<LinearLayout>(R.id.five_head)
        fiveHead.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    startActivity<InfoActivity>()
                }
        val fiveWallet = requireView().findViewById<LinearLayout>(R.id.five_wallet)
        fiveWallet.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    startActivity<WalletActivity>()
                }
        val fiveAll = requireView().findViewById<SuperTextView>(R.id.five_all)
        fiveAll.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    // The order list is opened with "index" "1" to "5", one value per entry below.
                    startActivity<OrderActivity>("index" to "1")
                }
        val fivePay = requireView().findViewById<LinearLayout>(R.id.five_pay)
        fivePay.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    startActivity<OrderActivity>("index" to "2")
                }
        val fiveSend = requireView().findViewById<LinearLayout>(R.id.five_send)
        fiveSend.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    startActivity<OrderActivity>("index" to "3")
                }
        val fiveGet = requireView().findViewById<LinearLayout>(R.id.five_get)
        fiveGet.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    startActivity<OrderActivity>("index" to "4")
                }
        val fiveDone = requireView().findViewById<LinearLayout>(R.id.five_done)
        fiveDone.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    startActivity<OrderActivity>("index" to "5")
                }
        val fiveReback = requireView().findViewById<LinearLayout>(R.id.five_reback)
        fiveReback.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    startActivity<OrderRefundActivity>()
                }
        val fiveInvite = requireView().findViewById<LinearLayout>(R.id.five_invite)
        fiveInvite.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    startActivity<ShareActivity>()
                }
        val fiveOrder = requireView().findViewById<LinearLayout>(R.id.five_order)
        fiveOrder.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    startActivity<ShopActivity>()
                }
        val fiveAddr = requireView().findViewById<LinearLayout>(R.id.five_addr)
        fiveAddr.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    startActivity<AddressActivity>("model" to "0")
                }
        val fiveService = requireView().findViewById<LinearLayout>(R.id.five_service)
        // Unlike the other rows, the support row uses a plain click listener, so it has no
        // one-second throttle and each repeated tap can open the web page again.
        fiveService.setOnClickListener {
            startActivity<WebActivity>("title" to "在线客服")
        }
        val fiveSetting = requireView().findViewById<LinearLayout>(R.id.five_setting)
        fiveSetting.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    startActivity<SettingActivity>()
                }
        val fiveHouse = requireView().findViewById<LinearLayout>(R.id.five_house)
        fiveHouse.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    startActivity<HouseKeepingServiceListActivity>()
                }
        val fiveRegister = requireView().findViewById<LinearLayout>(R.id.five_register)
        fiveRegister.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    startActivity<ApplyIntegratedMarketActivity>()
                }
    }

    /**
     * Does nothing unless the user is logged in, so a logged-out user keeps whatever the views
     * last showed. The user id comes from stored preferences with an empty default, the request is
     * bound to lifecycleOwner through bindLifeCycle, and the lambda receives the reply as a JSON
     * string.
     */
    override fun getData(index: Int, isLoading: Boolean) {
        if (iContext.isLogin()) {
            viewModel.userInfo(PreferencesHelper.get(activity!!, "userId", "")).bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel, {
                // A reply without a "user" object falls back to an empty one, so every lookup
                // below finds nothing and stores an empty string.
                val user = JSONObject(it).optJSONObject("user") ?: JSONObject()
                // A literal "null" string is stored as empty
                PreferencesHelper.put(activity!!, "nickName", (if (user.isNull("nick")) "" else user.optString("nick", "")).takeIf { it != "null" } ?: "")
                // Every field follows the same rule: a missing key or JSON null gives an empty
                // string, and otherwise the text value is stored. For example, {"shopname":null}
                // stores "" and {"shopname":"A"} stores "A".
                PreferencesHelper.put(activity!!, "shopName", (if (user.isNull("shopname")) "" else user.optString("shopname", "")).takeIf { it != "null" } ?: "")
                PreferencesHelper.put(activity!!, "shopCode", (if (user.isNull("shopqrcode")) "" else user.optString("shopqrcode", "")).takeIf { it != "null" } ?: "")
                PreferencesHelper.put(activity!!, "headImg", (if (user.isNull("headimg")) "" else user.optString("headimg", "")).takeIf { it != "null" } ?: "")
                PreferencesHelper.put(activity!!, "balance", (if (user.isNull("balance")) "" else user.optString("balance", "")).takeIf { it != "null" } ?: "")
                PreferencesHelper.put(activity!!, "realName", (if (user.isNull("realname")) "" else user.optString("realname", "")).takeIf { it != "null" } ?: "")
                PreferencesHelper.put(activity!!, "bankCard", (if (user.isNull("bankCardNumber")) "" else user.optString("bankCardNumber", "")).takeIf { it != "null" } ?: "")
                PreferencesHelper.put(activity!!, "bindId", (if (user.isNull("bind_wx_id")) "" else user.optString("bind_wx_id", "")).takeIf { it != "null" } ?: "")
                PreferencesHelper.put(activity!!, "bindImg", (if (user.isNull("bind_wx_img")) "" else user.optString("bind_wx_img", "")).takeIf { it != "null" } ?: "")
                PreferencesHelper.put(activity!!, "bindName", (if (user.isNull("bind_wx_nick")) "" else user.optString("bind_wx_nick", "")).takeIf { it != "null" } ?: "")
                // The name falls back in the order nickName, realName, then the stored "phone",
                // which this method does not write. For example, an empty nick with realname "R"
                // shows "R".
                requireView().findViewById<TextView>(R.id.five_name).text =
                        if (PreferencesHelper.get(activity!!, "nickName", "").isNotEmpty()) PreferencesHelper.get(activity!!, "nickName", "")
                        else if (PreferencesHelper.get(activity!!, "realName", "").isNotEmpty()) PreferencesHelper.get(activity!!, "realName", "")
                        else PreferencesHelper.get(activity!!, "phone", "")
                // The invite code label shows the stored "shopId", not the shopqrcode value saved
                // above as shopCode.
                requireView().findViewById<TextView>(R.id.five_code).text = "邀请码：${PreferencesHelper.get(activity!!, "shopId", "")}"
                requireView().findViewById<GlideImageView>(R.id.five_img).run {
                    // The empty_img tag holds the avatar URL last loaded into this view. The image
                    // is loaded on the first reply and afterwards only when the stored headImg
                    // differs, so an unchanged URL on a later onStart skips the reload.
                    if (getTag(com.zenvenor.common_ui.R.id.empty_img) == null) {
                        loadCircleImage(PreferencesHelper.get(activity!!, "headImg", "").scaleImage())
                        setTag(com.zenvenor.common_ui.R.id.empty_img, PreferencesHelper.get(activity!!, "headImg", ""))
                    } else {
                        if (getTag(com.zenvenor.common_ui.R.id.empty_img) != PreferencesHelper.get(activity!!, "headImg", "")) {
                            loadCircleImage(PreferencesHelper.get(activity!!, "headImg", "").scaleImage())
                            setTag(com.zenvenor.common_ui.R.id.empty_img, PreferencesHelper.get(activity!!, "headImg", ""))
                        }
                    }
                }
                // The invite count is read from the top level of the reply, outside "user". A
                // missing, null or empty value becomes "0" before toNotInt converts it.
                val inviteCount = JSONObject(it).run {
                    when {
                        isNull("invite") -> "0"
                        optString("invite").isEmpty() -> "0"
                        else -> optString("invite", "0")
                    }
                }.toNotInt()
                // A missing "order" object gives an empty one, so all three order counts below
                // fall back to "0".
                val order = JSONObject(it).optJSONObject("order") ?: JSONObject()
                // state0, state1 and state2 follow the same missing-or-empty-to-"0" rule. For
                // example, {"state1":"3"} passes "3" to toNotInt, and an absent state0 passes "0".
                val unpaidCount = order.run {
                    when {
                        isNull("state0") -> "0"
                        optString("state0").isEmpty() -> "0"
                        else -> optString("state0", "0")
                    }
                }.toNotInt()
                val toSendCount = order.run {
                    when {
                        isNull("state1") -> "0"
                        optString("state1").isEmpty() -> "0"
                        else -> optString("state1", "0")
                    }
                }.toNotInt()
                val toReceiveCount = order.run {
                    when {
                        isNull("state2") -> "0"
                        optString("state2").isEmpty() -> "0"
                        else -> optString("state2", "0")
                    }
                }.toNotInt()
                // Badges one to three show state0 to state2, and badge four shows the invite
                // count. A zero count uses INVISIBLE rather than GONE, so the badge keeps its
                // space and the row layout does not shift.
                val five_num1 = requireView().findViewById<TextView>(R.id.five_num1)
                five_num1.text = unpaidCount.toString()
                five_num1.visibility = if (unpaidCount > 0) View.VISIBLE else View.INVISIBLE
                val five_num2 = requireView().findViewById<TextView>(R.id.five_num2)
                five_num2.text = toSendCount.toString()
                five_num2.visibility = if (toSendCount > 0) View.VISIBLE else View.INVISIBLE
                val five_num3 = requireView().findViewById<TextView>(R.id.five_num3)
                five_num3.text = toReceiveCount.toString()
                five_num3.visibility = if (toReceiveCount > 0) View.VISIBLE else View.INVISIBLE
                val five_num4 = requireView().findViewById<TextView>(R.id.five_num4)
                five_num4.text = inviteCount.toString()
                five_num4.visibility = if (inviteCount > 0) View.VISIBLE else View.INVISIBLE
            })
        }
    }
}
