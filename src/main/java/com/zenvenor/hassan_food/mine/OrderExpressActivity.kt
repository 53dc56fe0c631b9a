/*
 * Shows the tracking history for a shipment, identified by the "num" intent extra. initTitle sets
 * up the RecyclerView and a SlimAdapter over mList, and onCreate calls it before subscribing. That
 * order matters, because the result callback relies on mAdapter already existing. When
 * OrderViewModel.expressList returns, mList is replaced and pushed to the adapter. The first entry
 * then fills the carrier name and waybill number header.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import com.zenvenor.base.BaseActivity
import com.zenvenor.base.addItems
import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.common_ui.view.FullyLinearLayoutManager
import com.zenvenor.hassan_food.R
import com.zenvenor.model.ExpressData
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.getExtra
import com.zenvenor.utils.subscribeByFinally
import com.zenvenor.viewmodel.OrderViewModel
import kotlinx.android.synthetic.main.activity_order_express.*
import net.idik.lib.slimadapter.SlimAdapter
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * 物流信息页面
 */
class OrderExpressActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_express)

        // Must run before the subscription below, because it creates mAdapter, which the callback
        // uses.
        initTitle("物流信息", divider = false)

        subscribeByFinally(viewModel.expressList(getExtra(intent, "num")).bindLifeCycle(lifecycleOwner), viewModel) {
            // Clearing before addItems makes each result replace the list instead of appending to
            // it.
            mList.clear()
            mList.addItems(it)
            mAdapter.updateData(mList)
            // With an empty result, the header views keep their layout defaults.
            if (mList.isNotEmpty()) {
                // Entry 0 supplies the header; the cast assumes mList holds ExpressData items.
                val data = mList[0] as ExpressData
                express_name.text = data.opeName
                express_num.text = "运单号：${data.waybillCode}"
            }
        }


    }


    override fun initTitle(
        title: String,
        name: String,
        divider: Boolean
    ) {
        super.initTitle(title, name, divider)
        // Nested scrolling is turned off, so this list does not take part in nested scroll
        // dispatch.
        express_list.isNestedScrollingEnabled = false
        express_list.layoutManager = FullyLinearLayoutManager(baseContext)
        // The position is looked up in mList with indexOf. Only index 0 gets the blue text and the
        // icon_express01 image; all later rows are black with icon_express02. Slashes in opeTime
        // become dashes, so "a/b/c" shows as "a-b-c".
        mAdapter = SlimAdapter.create().register<ExpressData>(R.layout.item_express_list) { data, injector ->
            val position = mList.indexOf(data)
            injector.text(R.id.item_express_content, data.opeRemark)
                .text(R.id.item_express_time, data.opeTime.replace("/", "-"))
                .textColor(R.id.item_express_content, getColorEx(if (position == 0) R.color.blue else R.color.black))
                .textColor(R.id.item_express_time, getColorEx(if (position != 0) R.color.black else R.color.blue))
                .image(R.id.item_express_img, if (position == 0) R.mipmap.icon_express01 else R.mipmap.icon_express02)
        }.attachTo(express_list)

    }

    override val viewModel: OrderViewModel get() = getViewModel<OrderViewModel>()

}
