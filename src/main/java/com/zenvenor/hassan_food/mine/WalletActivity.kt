/*
 * Shows the user's wallet: the balance, the bound bank card and the bound WeChat account, all read
 * from PreferencesHelper, with buttons leading to the detail, card, withdrawal and real-name
 * screens. onCreate sets the layout and calls initTitle, whose override fills the WeChat row and
 * wires every button with a one-second throttleFirst. onStart refreshes the balance and card each
 * time the screen returns. The WeChat button's label doubles as its state: it picks between bindWX
 * and unbind, and both write the bind keys that initTitle reads.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.zenvenor.base.BaseActivity
import com.zenvenor.base.loadRoundedImage
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.formatDecimal
import com.zenvenor.common_ui.helper.getJsonFromAssets
import com.zenvenor.common_ui.helper.textString
import com.zenvenor.common_ui.helper.toNotDouble
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.WebActivity
import com.zenvenor.utils.DialogHelper.showHintDialog
import com.zenvenor.utils.DialogHelper.showPayDialog
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeBy
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.WalletViewModel
import com.jakewharton.rxbinding3.view.clicks
import com.kongqw.wechathelper.WeChatHelper
import com.kongqw.wechathelper.listener.auth
import kotlinx.android.synthetic.main.activity_wallet.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel as getKoinViewModel
import java.util.concurrent.TimeUnit

class WalletActivity : BaseActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_wallet)

    // Only the title is passed, so the other initTitle parameters rely on defaults; the override
    // below runs from here, so listeners are wired once per creation.
    initTitle("我的钱包")
  }

  override fun onStart() {
    super.onStart()

    // Reading here rather than in onCreate means values changed in WalletCardActivity or
    // WalletApplyActivity show up when the user comes back.
    wallet_money.text = PreferencesHelper.get(this, "balance", "").formatDecimal()

    if (PreferencesHelper.get(this, "bankCard", "").isNotEmpty()) {
      val bankCardId = PreferencesHelper.get(this, "bankCard", "")
      // The view model takes the card id and the bank table from assets and emits a bank name. The
      // label then shows that name with the card's last four digits, so an id ending 7890 gives
      // "name(尾号7890)", and the card button reads 更换.
      viewModel.bankName(bankCardId, this.getJsonFromAssets("bank_name.json"))
        .bindLifeCycle(lifecycleOwner)
        .subscribeBy(onNext = {
          wallet_bank.text = "$it(尾号${bankCardId.substring(bankCardId.length - 4)})"
          wallet_card.text = "更换"
        })
    }
  }

  override fun initTitle(title: String, name: String, divider: Boolean) {
    super.initTitle(title, name, divider)

    // A non-empty bindId means WeChat is bound: the stored image and nickname are shown and the
    // button reads 解绑. Otherwise both are hidden and the button reads 绑定.
    if (PreferencesHelper.get(this, "bindId", "").isNotEmpty()) {
      wallet_img.loadRoundedImage(PreferencesHelper.get(this, "bindImg", ""))
      wallet_name.text = PreferencesHelper.get(this, "bindName", "")
      wallet_weixin.text = "解绑"
    } else {
      wallet_img.visibility = View.GONE
      wallet_name.visibility = View.GONE
      wallet_weixin.text = "绑定"
    }

    wallet_info.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
      startActivity<WebActivity>("title" to "提现说明")
    }

    wallet_detail.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
      startActivity<WalletDetailActivity>()
    }

    wallet_card.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
      if (checkReal()) {
        startActivity<WalletCardActivity>()
      }
    }

    wallet_weixin.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
      if (checkReal()) {
        // The label set in initTitle, unbind and bindWX chooses the action, so all three places
        // must use exactly these strings.
        when (wallet_weixin.textString()) {
          "绑定" -> {
            val weChatHelper = WeChatHelper.getInstance(baseContext)
            // After a successful WeChat login, a missing openid, nickname or avatar becomes an
            // empty string before bindWX sends it.
            weChatHelper.auth { onWeChatAuthLoginSuccess { _, wxUser ->
              if (wxUser!=null) {
                bindWX(wxUser.openid ?: "", wxUser.nickname ?: "", wxUser.headimgurl ?: "")
              }
            } }
          }
          "解绑" -> {
            showHintDialog("解除绑定", "是否确定要解除当前绑定的账户？") { unbind() }
          }
        }
      }
    }

    bt_cash.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
      // A withdrawal needs a positive balance and then a bound card, checked in that order, so an
      // empty wallet reports the balance problem first.
      if (PreferencesHelper.get(this, "balance", "").toNotDouble() <= 0) {
        Toast.makeText(this, "暂无可提现余额！", Toast.LENGTH_SHORT).show()
      } else if (PreferencesHelper.get(this, "bankCard", "").isEmpty()) {
        Toast.makeText(this, "请先绑定银行卡！", Toast.LENGTH_SHORT).show()
      } else {
        startActivity<WalletApplyActivity>()
      }
    }
  }

  fun unbind() {
    // The password from the pay dialog is sent with the user id. Only on success are the three
    // bind keys blanked, so later screens treat WeChat as unbound.
    showPayDialog { pwd ->
      viewModel.unbind(PreferencesHelper.get(this, "userId", ""), pwd)
        .bindLifeCycle(lifecycleOwner)
        .subscribeByNoError(viewModel, onSuccess = {
          Toast.makeText(this, "解绑成功！", Toast.LENGTH_SHORT).show()
          for (item in arrayOf("bindId", "bindImg", "bindName")) {
            PreferencesHelper.put(this, item, "")
          }
          wallet_img.visibility = View.GONE
          wallet_name.visibility = View.GONE
          wallet_weixin.text = "绑定"
        })
    }
  }

  fun bindWX(openId: String, nickName: String, headimgurl: String) {
    // The server and the on-screen name and image get the raw values, while preferences store them
    // through the null rule below.
    viewModel.bank("userid" to PreferencesHelper.get(this, "userId", ""),
        "bind_wx_id" to openId,
        "bind_wx_nick" to nickName,
        "bind_wx_img" to headimgurl)
        .bindLifeCycle(lifecycleOwner)
        .subscribeByNoError(viewModel, onSuccess = {
          Toast.makeText(this, "绑定微信成功！", Toast.LENGTH_SHORT).show()

          // a literal "null" is stored as an empty string
          PreferencesHelper.put(this, "bindId", if (openId == "null") "" else openId)
          PreferencesHelper.put(this, "bindImg", if (headimgurl == "null") "" else headimgurl)
          PreferencesHelper.put(this, "bindName", if (nickName == "null") "" else nickName)

          wallet_img.visibility = View.VISIBLE
          wallet_name.visibility = View.VISIBLE
          wallet_weixin.text = "解绑"

          wallet_name.text = nickName
          wallet_img.loadRoundedImage(headimgurl)
        })
  }

  fun checkReal(): Boolean {
    // An empty realName means the user is not verified; the dialog offers RealActivity, and
    // returning false stops the caller's action.
    if (PreferencesHelper.get(this, "realName", "").isEmpty()) {
      showHintDialog("实名认证", "您还未进行实名认证，是否现在去认证？",
          sure = "去认证") { startActivity<RealActivity>() }
      return false
    } else {
      return true
    }
  }

  /**
   * Resolved through Koin on each access.
   */
  override val viewModel: WalletViewModel get() = getKoinViewModel()
}
