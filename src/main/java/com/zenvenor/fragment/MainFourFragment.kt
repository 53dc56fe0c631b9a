/*
 * Shows sales and bonus figures for the user whose id is stored under "userId", and reloads them
 * on demand. onViewCreated wires the listeners through initTitle, turns on the swipe spinner and
 * calls getData. getData requests the sale data through OrderViewModel, parses the JSON reply into
 * person and team sale figures and bonus fields, fills the text views and progress bar, then
 * clears the spinner. Pull-to-refresh and a posted "saleList" event both repeat the same load,
 * while the history label opens HistoryActivity.
 */
package com.zenvenor.fragment

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zenvenor.base.BaseFragment
import com.zenvenor.base.refresh
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.formatDecimal
import com.zenvenor.common_ui.helper.toNotDouble
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.sale.HistoryActivity
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.OrderViewModel
import com.jakewharton.rxbinding3.view.clicks
import com.jeremyliao.liveeventbus.utils.observe

import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.getViewModel

class MainFourFragment : BaseFragment() {
    /**
     * Hides the root view when the fragment is not the visible menu page and shows it otherwise.
     * Before onCreateView, the view is null and only the base call runs.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (view != null) {
            view?.visibility = if (menuVisible) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main_four, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        // The spinner is switched on by hand because the first load is not started by a swipe
        // gesture.
        requireView().findViewById<SwipeRefreshLayout>(R.id.four_swipe).isRefreshing = true
        getData()
    }

    override fun initTitle() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.four_swipe).refresh {
            getData()
        }
        // throttleFirst keeps the first tap and drops further taps for 1000 ms, so a quick double
        // tap opens one HistoryActivity, not two.
        requireView().findViewById<TextView>(R.id.four_history).clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
            startActivity(Intent(activity, HistoryActivity::class.java))
        }

        /**
         * Reload the data when a "saleList" event is posted
         */
        observe<String>("saleList") {
            // The spinner is shown here too, since getData's onFinally block is what hides it
            // again.
            requireView().findViewById<SwipeRefreshLayout>(R.id.four_swipe).isRefreshing = true
            getData()
        }

    }

    /**
     * index and isLoading are not read, so each call fetches the whole summary again. The userId
     * falls back to an empty string when none is stored. The fragment must be attached when this
     * runs, as activity is dereferenced with !!.
     */
    override fun getData(index: Int, isLoading: Boolean) {
        // bindLifeCycle ties the request to lifecycleOwner, and the onFinally block turns the
        // spinner off.
        viewModel.sale(PreferencesHelper.get(activity!!, "userId", "")).bindLifeCycle(
            lifecycleOwner
        )
            .subscribeByNoError(viewModel, onSuccess = {
                var salePerson = JSONObject(it).optJSONObject("salePerson")
                if (salePerson == null) {
                    // A missing or non-object "salePerson" becomes an empty object, so every
                    // isNull check below is true and each field passes an empty string to
                    // formatDecimal. A key holding JSON null is treated the same as an absent key.
                    salePerson = JSONObject()
                }
                requireView().findViewById<TextView>(R.id.four_day).text =
                    formatDecimal((if ((salePerson ?: JSONObject()).isNull("days")) "" else salePerson.optString("days")).toString())
                requireView().findViewById<TextView>(R.id.four_month).text =
                    formatDecimal((if ((salePerson ?: JSONObject()).isNull("months")) "" else salePerson.optString("months")).toString())
                requireView().findViewById<TextView>(R.id.four_lei).text =
                    formatDecimal((if ((salePerson ?: JSONObject()).isNull("total")) "" else salePerson.optString("total")).toString())
                var saleTeam = JSONObject(it).optJSONObject("saleTeam")
                if (saleTeam == null) {
                    // The saleTeam "months" value is read twice: once for display and once below
                    // as teamMonth, for the promotion gap and the progress bar.
                    saleTeam = JSONObject()
                }
                requireView().findViewById<TextView>(R.id.four_day1).text =
                    formatDecimal((if ((saleTeam ?: JSONObject()).isNull("days")) "" else saleTeam.optString("days")).toString())
                requireView().findViewById<TextView>(R.id.four_month2).text =
                    formatDecimal((if ((saleTeam ?: JSONObject()).isNull("months")) "" else saleTeam.optString("months")).toString())
                var bonusPerson = JSONObject(it).optJSONObject("bonusPerson")
                if (bonusPerson == null) {
                    // bonusPerson supplies the personal bonus amount and the date shown after the
                    // fixed label prefix. A missing date leaves only the prefix.
                    bonusPerson = JSONObject()
                }
                requireView().findViewById<TextView>(R.id.four_reward).text =
                    formatDecimal((if ((bonusPerson ?: JSONObject()).isNull("amount")) "" else bonusPerson.optString("amount")).toString())
                requireView().findViewById<TextView>(R.id.four_time).text =
                    "上次奖金计算时间：" + (if ((bonusPerson ?: JSONObject()).isNull("date")) "" else bonusPerson.optString(
                        "date"
                    )).toString()
                var bonusTeam = JSONObject(it).optJSONObject("bonusTeam")
                if (bonusTeam == null) {
                    // bonusTeam's current percent and level go on two lines of four_percent, and
                    // its next percent and level on two lines of four_percent1. An absent key
                    // yields an empty line.
                    bonusTeam = JSONObject()
                }
                requireView().findViewById<TextView>(R.id.four_reward1).text =
                    formatDecimal((if ((bonusTeam ?: JSONObject()).isNull("amount")) "" else bonusTeam.optString("amount")).toString())

                requireView().findViewById<TextView>(R.id.four_percent).text =
                    "${(if ((bonusTeam ?: JSONObject()).isNull("percent")) "" else bonusTeam.optString("percent")).toString()}\n${(if ((bonusTeam ?: JSONObject()).isNull("level")) "" else bonusTeam.optString("level")).toString()}"
                requireView().findViewById<TextView>(R.id.four_percent1).text =
                    "${(if ((bonusTeam ?: JSONObject()).isNull("nextPercent")) "" else bonusTeam.optString("nextPercent")).toString()}\n${(if ((bonusTeam ?: JSONObject()).isNull("nextLevel")) "" else bonusTeam.optString("nextLevel")).toString()}"

                val teamMonth = (if ((saleTeam ?: JSONObject()).isNull("months")) "" else saleTeam.optString("months")).toString().toNotDouble()
                val nowLevel =  (if ((bonusTeam ?: JSONObject()).isNull("level")) "" else bonusTeam.optString("level")).toString().toNotDouble()
                val nextLevel =  (if ((bonusTeam ?: JSONObject()).isNull("nextLevel")) "" else bonusTeam.optString("nextLevel")).toString().toNotDouble()
                if (nextLevel - teamMonth > 0){
                    // Shows the remaining gap to the next level: nextLevel 5000 and teamMonth 3000
                    // put 2000 inside the message. A gap of zero or below, such as with teamMonth
                    // 6000, falls to the fixed zero message.
                    requireView().findViewById<TextView>(R.id.four_many).text =
                        "还差"+formatDecimal(nextLevel - teamMonth)+"元晋升到更高返点"
                }else{
                    requireView().findViewById<TextView>(R.id.four_many).text =
                        "还差0元晋升到更高返点"
                }

                val  progress: Double = (teamMonth - nowLevel)/(nextLevel - nowLevel)*100
                val bar=requireView().findViewById<ProgressBar>(R.id.four_progress)
                if (Build.VERSION.SDK_INT>Build.VERSION_CODES.M){
                    bar.setProgress(progress.toInt(),true)
                }else{
                    bar.setProgress(progress.toInt())
                }

            }, onFinally = {
                requireView().findViewById<SwipeRefreshLayout>(R.id.four_swipe).isRefreshing = false
            }
            )

    }

    /**
     * Resolved through Koin's getViewModel on each access, with no qualifier and no parameters.
     */
    override val viewModel: OrderViewModel get() {
        return getViewModel(OrderViewModel::class, null, null)
    }

}
