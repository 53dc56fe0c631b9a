/*
 * Handles a tap on a goods row's add button. A logged-in user adds one unit of the item to the
 * cart through the fragment's view model; on success two LiveEventBus events are posted, one
 * asking "carList" listeners to refresh and one carrying the button's window position and the
 * returned id. Otherwise the login screen opens.
 */
package com.zenvenor.fragment

import android.content.Intent
import android.view.View

import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.isLogin
import com.zenvenor.hassan_food.login.LoginActivity
import com.zenvenor.model.GoodsData
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByNoError

import com.jeremyliao.liveeventbus.LiveEventBus

class AddToCartClickListener(private val fragment: MainTwoFragment, private val data: GoodsData) : View.OnClickListener {
    override fun onClick(view: View) {
        if (isLogin(fragment.iContext)) {
            fragment.viewModel.addToCar(
                data.id,
                PreferencesHelper.get(fragment.activity!!, "userId", ""),
                1
            ).bindLifeCycle(fragment.lifecycleOwner)
                .subscribeByNoError(fragment.viewModel, { id ->
                    val location = IntArray(2)
                    // The position is in window coordinates; a button at (120, 800) with returned
                    // id 5 posts "120,800,5" on "updateNum".
                    view.getLocationInWindow(location)
                    LiveEventBus.get<String>("carList").post("refresh")
                    LiveEventBus.get<String>("updateNum").post("${location[0]},${location[1]},$id")
                })
        } else {
            fragment.startActivity(
                Intent(
                    fragment.activity,
                    LoginActivity::class.java
                )
            )
        }
    }
}
