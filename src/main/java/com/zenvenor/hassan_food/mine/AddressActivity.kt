/*
 * Lists the current user's delivery addresses page by page. When opened with the "model" extra set
 * to "select", it hands a tapped address back to another screen. onCreate sets the layout and
 * calls initTitle to wire pull-to-refresh, load-more, the adapter and the add button, then fetches
 * page pageNum. getData requests a page from the view model for the stored userId, and mList,
 * pageNum and isLoadingMore are shared between its callbacks. An "adress" event reloads everything
 * from page 1 through updateList.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import android.view.View
import com.zenvenor.base.BaseActivity
import com.zenvenor.base.addItems
import com.zenvenor.base.count
import com.zenvenor.base.loadLinear
import com.zenvenor.base.refresh
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.hassan_food.R
import com.zenvenor.model.CommonData
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.getExtra
import com.zenvenor.utils.subscribeByFinally
import com.zenvenor.viewmodel.AdressViewModel
import com.jakewharton.rxbinding3.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.utils.observe
import kotlinx.android.synthetic.main.activity_address.*
import net.idik.lib.slimadapter.SlimAdapter
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.util.concurrent.TimeUnit

class AddressActivity : BaseActivity() {

    override val viewModel: AdressViewModel
        get() = getViewModel()

    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)

        empty_hint.text = "暂无相关收货地址信息！"
        swipe_refresh.refresh {
            getData(1)
        }
        recycle_list.loadLinear(baseContext, swipe_refresh) {
            // isLoadingMore blocks a second page request while one is pending; getData's second
            // callback clears it.
            if (!isLoadingMore) {
                isLoadingMore = true
                getData(pageNum)
            }
        }

        mAdapter = SlimAdapter.create()
            .register<CommonData>(R.layout.item_adress_list) { data, injector ->
                // Prefix province, city and area only when the address mentions none of them
                injector.text(R.id.item_adress_name,data.receiver).text(R.id.item_adress_phone,data.phone)
                    .text(R.id.item_adress_addr, if (data.address.contains(data.pro) || data.address.contains(data.city) || data.address.contains(
                            data.area
                        )){data.address}else {data.pro + data.city + data.area + data.address
                    }).visibility(R.id.item_adress_default, if (data.type == "1") View.VISIBLE else View.GONE)
                    .clicked(R.id.item_adress_edit) {
                        startActivity<AddressAddActivity>("data" to data)
                    }.clicked(R.id.item_adress){
                        // Rows only act on a tap in select mode; otherwise the tap does nothing.
                        if (getExtra(intent, "model") == "select") {
                            val list: MutableList<String> = ArrayList()
                            list.add("check")
                            list.add(data.id)
                            list.add(data.receiver)
                            list.add(data.phone)
                            // Sent as one comma-joined string in the order check, id, receiver,
                            // phone, address, using the same address rule as the row text.
                            list.add(if (data.address.contains(data.pro) || data.address.contains(data.city) || data.address.contains(
                                    data.area
                                )){data.address}else {data.pro + data.city + data.area + data.address
                            })
                            LiveEventBus.get<String>("adressConfirm").post(list.joinToString(","))
                            ActivityStack.screenManager.popActivities(this::class.java)
                        }
                    }
            }.attachTo(recycle_list)

        adress_add.clicks().throttleFirst(1000,TimeUnit.MILLISECONDS).subscribe {
            startActivity<AddressAddActivity>()
        }
        observe("adress") {
            updateList()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)
        initTitle("收货地址")
        // The spinner is shown before the first request and turned off in getData's second
        // callback.
        swipe_refresh.isRefreshing = true
        getData(pageNum)
    }

    private fun updateList() {
        swipe_refresh.isRefreshing = true
        empty_view.visibility = View.GONE
        // Clearing the rows before reloading keeps stale addresses off screen until page 1
        // arrives.
        if (mList.isNotEmpty()) {
            mList.clear()
            mAdapter.notifyDataSetChanged()
        }
        pageNum = 1
        getData(pageNum)
    }

    override fun getData(index: Int, isLoading: Boolean) {
        viewModel.getList(
            index,
            PreferencesHelper[this, "userId", ""]
        ).bindLifeCycle(lifecycleOwner)
            .subscribeByFinally(viewModel, {
                // A page-1 result replaces the list. pageNum is reset to 1 and then moves to 2
                // below if the page had items, so the next load-more asks for page 2.
                if (index == 1) {
                    mList.clear()
                    pageNum = index
                }
                mList.addItems(it)
                // An empty page leaves pageNum unchanged, so the next scroll asks for the same
                // page again.
                if (it.count() > 0) {
                    pageNum ++
                }
                mAdapter.updateData(mList)

            },{
                // Resets both busy flags and shows the empty view only when no addresses are held.
                swipe_refresh.isRefreshing = false
                isLoadingMore = false
                if (mList.isEmpty()){
                    empty_view.visibility = View.VISIBLE
                }else {
                    empty_view.visibility = View.GONE
                }
            })
    }
}
