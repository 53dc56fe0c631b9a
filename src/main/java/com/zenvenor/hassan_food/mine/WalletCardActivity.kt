/*
 * Registers a bank card for the user under the real name held in preferences. initTitle fills the
 * name field from "realName". doClick handles the confirm button: it checks that the raw card
 * number is present and passes BankcardHelper.checkBankCard before calling viewModel.bank with the
 * user id, name and number. On success the number is saved under "bankCard", the key
 * WalletApplyActivity reads for its bank route and masked display, and the screen closes.
 */
package com.zenvenor.hassan_food.mine

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.BankcardHelper
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.textString
import com.zenvenor.hassan_food.R
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.WalletViewModel
import kotlinx.android.synthetic.main.activity_wallet_card.*
import org.koin.androidx.viewmodel.ext.android.getViewModel

class WalletCardActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_card)

        // divider is passed by name, so name keeps its default.
        initTitle("添加银行卡", divider = false)
    }

    @SuppressLint("SetTextI18n")
    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        card_name.text = PreferencesHelper.get(this, "realName", "")
    }

    override fun doClick(v: View) {
        super.doClick(v)
        when (v.id) {
            R.id.bt_sure -> {
                // The checks and the request use rawText, which is nullable, so null and empty
                // both count as missing.
                if (card_num.rawText.isNullOrEmpty()) {
                    card_num.requestFocus()
                    Toast.makeText(this, "请输入本人的银行卡卡号", Toast.LENGTH_SHORT).show()
                } else if (!BankcardHelper.checkBankCard(card_num.rawText)) {
                    card_num.requestFocus()
                    Toast.makeText(this, "请输入正确的银行卡卡号", Toast.LENGTH_SHORT).show()
                } else {
                    viewModel.bank(
                        "userid" to PreferencesHelper.get(this, "userId", ""),
                        "bankUsername" to card_name.textString(),
                        "bankCardNumber" to (card_num.rawText ?: "")
                    ).bindLifeCycle(lifecycleOwner)
                        .subscribeByNoError(viewModel, {
                            Toast.makeText(this, "银行卡添加成功！", Toast.LENGTH_SHORT).show()
                            // rawText is read again when the response arrives, so the saved value
                            // is whatever the field holds at that moment.
                            val rawText = card_num.rawText ?: ""
                            // Store an empty value instead of the literal "null"
                            PreferencesHelper.put(this, "bankCard", if (rawText == "null") "" else rawText)
                            ActivityStack.screenManager.popActivities(this::class.java)
                        })
                }
            }
        }
    }

    override val viewModel: WalletViewModel get() = getViewModel(WalletViewModel::class)
}
