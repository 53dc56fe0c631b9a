/*
 * Shows four amounts for one history entry chosen on the list screen. The "hint" extra becomes the
 * heading, and the "date" extra plus the stored user id select the record fetched through the view
 * model. The response is parsed as a JSON object and each field is formatted into its own text
 * view with a currency suffix.
 */
package com.zenvenor.hassan_food.sale

import android.os.Bundle
import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.formatDecimal
import com.zenvenor.hassan_food.R
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.getExtra
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.OrderViewModel
import kotlinx.android.synthetic.main.activity_history_detail.*
import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.getViewModel

class HistoryDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_detail)
        initTitle("详情", divider = false)
        getData()
    }

    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        // The hint is the entry's title followed by its content.
        history_hint.text = getExtra(intent, "hint") + "数据"
    }

    override fun getData(index: Int, isLoading: Boolean) {
        viewModel.historyDetail(getExtra(intent, "date"), PreferencesHelper[this, "userId", ""])
                .bindLifeCycle(lifecycleOwner)
                .subscribeByNoError(viewModel, {
                    val json = JSONObject(it)
                    // isNull is checked first because org.json's optString turns a JSON null into
                    // the text "null"; a null or missing field becomes an empty string before
                    // formatting.
                    history_total1.text = (if (json.isNull("salePerson")) "" else json.optString("salePerson", "")).formatDecimal() + '元'
                    history_total2.text = (if (json.isNull("saleTeam")) "" else json.optString("saleTeam", "")).formatDecimal() + '元'
                    history_reward1.text = (if (json.isNull("bonusPerson")) "" else json.optString("bonusPerson", "")).formatDecimal() + '元'
                    history_reward2.text = (if (json.isNull("bonusTeam")) "" else json.optString("bonusTeam", "")).formatDecimal() + '元'
                })
    }

    override val viewModel: OrderViewModel get() = getViewModel<OrderViewModel>()
}
