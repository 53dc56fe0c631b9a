/*
 * Lets the user withdraw some or all of the balance held in preferences. The real setup happens in
 * the overridden initTitle. It limits the amount field with DecimalNumberFilter, shows the
 * balance, and picks the payout route from the sign of that balance: below zero means WeChat,
 * otherwise the card saved under "bankCard". The apply button checks the amount and then calls
 * viewModel.withdraw. On success it writes the reduced balance back to preferences and closes the
 * screen. Both buttons drop repeat clicks for one second.
 */
package com.zenvenor.hassan_food.mine

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Toast
import com.zenvenor.base.BaseActivity
import com.zenvenor.base.setColor
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.DecimalNumberFilter
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.bankCardReplaceHeaderWithStar
import com.zenvenor.common_ui.helper.formatDecimal
import com.zenvenor.common_ui.helper.getJsonFromAssets
import com.zenvenor.common_ui.helper.textString
import com.zenvenor.common_ui.helper.toNotDouble
import com.zenvenor.common_ui.helper.toTextDouble
import com.zenvenor.hassan_food.R
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeBy
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.WalletViewModel
import com.jakewharton.rxbinding3.view.clicks
import kotlinx.android.synthetic.main.activity_wallet_apply.*
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.util.concurrent.TimeUnit

class WalletApplyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_apply)

        // initTitle runs after setContentView because the synthetic view references it touches
        // need the inflated layout.
        initTitle("申请提现")
    }

    @SuppressLint("SetTextI18n", "CheckResult")
    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        wallet_input.filters = arrayOf<InputFilter>(DecimalNumberFilter())
        wallet_info.visibility = View.GONE
        wallet_all.setColor("当前账户余额${PreferencesHelper.get(this, "balance", "").formatDecimal()}元，全部提现", "全部提现")
        // The same below-zero test decides "wx" or "bank" in the withdraw request, so the shown
        // route and the submitted type match.
        if (PreferencesHelper.get(this, "balance", "").toNotDouble() < 0) {
            wallet_hint.text = "提现到微信"
            wallet_day.text = "1天内到账"
        } else {
            wallet_hint.text = "提现到银行卡"
            val bankCard = PreferencesHelper.get(this, "bankCard", "")
            // The view model gets the stored card number and the bank_name.json asset. The name it
            // emits goes to wallet_type, and wallet_day is reused to show the masked card number.
            viewModel.bankName(bankCard, getJsonFromAssets("bank_name.json"))
                .bindLifeCycle(lifecycleOwner)
                .subscribeBy({
                    wallet_type.text = it
                    wallet_day.text = PreferencesHelper.get(this, "bankCard", "").bankCardReplaceHeaderWithStar()
                })
        }

        // throttleFirst lets the first click through and ignores the rest for the next 1000 ms.
        wallet_all.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
            wallet_input.setText(PreferencesHelper.get(this, "balance", "").formatDecimal())
            // Puts the cursor after the filled-in text.
            wallet_input.setSelection(wallet_input.text.length)
        }

        bt_apply.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
            // The empty check comes first, so the comparison below only runs once something has
            // been typed.
            if (wallet_input.getText().isEmpty()) {
                wallet_input.requestFocus()
                Toast.makeText(this, "请输入提现金额！", Toast.LENGTH_SHORT).show()
            } else if (wallet_input.getText().toTextDouble() > PreferencesHelper.get(this, "balance", "").toNotDouble()) {
                Toast.makeText(this, "可提现金额不足！", Toast.LENGTH_SHORT).show()
            } else {
                viewModel.withdraw(
                    "userid" to PreferencesHelper.get(this, "userId", ""),
                    "amount" to wallet_input.textString(),
                    "type" to if (PreferencesHelper.get(this, "balance", "").toNotDouble() < 0)
                        "wx" else "bank"
                ).bindLifeCycle(lifecycleOwner)
                    .subscribeByNoError(viewModel, {
                        Toast.makeText(this, "申请提现提交成功，请耐心等待！", Toast.LENGTH_SHORT).show()
                        // The new balance is worked out locally rather than fetched: 100 stored
                        // minus 30.5 entered gives 69.5, which is then formatted.
                        val balance = (PreferencesHelper.get(this, "balance", "")
                            .toNotDouble() - wallet_input.getText().toTextDouble()
                                ).formatDecimal()
                        // Store an empty value instead of the literal "null"
                        PreferencesHelper.put(this, "balance", if (balance == "null") "" else balance)
                        // Removes this activity type from the shared stack, which closes the
                        // screen.
                        ActivityStack.screenManager.popActivities(this::class.java)
                    })
            }
        }
    }

    override val viewModel: WalletViewModel get() = getViewModel(WalletViewModel::class)
}
