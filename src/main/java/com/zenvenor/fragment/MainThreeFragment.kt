/*
 * Shows a shopping-cart screen: the cart items loaded from GoodsViewModel for the stored user id,
 * each with quantity, selection and delete controls, and below them a two-column grid of
 * recommended goods. Each change to item selection, quantity or cart contents ends in
 * viewModel.calculateTotal(mList). The resultEvent observer set up in onViewCreated then writes
 * the totals and count into the footer and syncs the select-all box. getData reloads the cart and,
 * in its finally step, reloads recommendations, whose own finally step stops the refresh spinner.
 * Other screens trigger a reload by posting to the "carList" bus channel, and cart size changes go
 * out on "updateNum".
 */
package com.zenvenor.fragment

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenvenor.base.BaseFragment
import com.zenvenor.base.addItems
import com.zenvenor.base.loadImage
import com.zenvenor.base.loadRoundedImage
import com.zenvenor.base.refresh
import com.zenvenor.base.setHtmlSmall
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.dp2px
import com.zenvenor.common_ui.helper.formatDecimalWhenHave
import com.zenvenor.common_ui.helper.toNotInt
import com.zenvenor.common_ui.view.FullyGridLayoutManager
import com.zenvenor.common_ui.view.FullyLinearLayoutManager
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.sale.ConfirmActivity
import com.zenvenor.hassan_food.sale.DetailActivity
import com.zenvenor.model.CommonData
import com.zenvenor.oss.scaleImage
import com.zenvenor.utils.DialogHelper
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByFinally
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.GoodsViewModel
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.touches
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.utils.observe
import java.io.Serializable
import java.util.concurrent.TimeUnit
import net.idik.lib.slimadapter.SlimAdapter
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * @function    购物车Fragment
 */
class MainThreeFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * Cart items backing mAdapter. getData replaces them all, while the quantity, delete and
     * selection handlers change them in place, so list indexes must stay equal to adapter
     * positions.
     */
    val mList = ArrayList<CommonData>()
    /**
     * Recommended goods shown by mGridAdapter; only getRecommendData writes to it.
     */
    private val mRecommendList = ArrayList<CommonData>()
    /**
     * Assigned in initTitle, so getRecommendData must not run before initTitle has.
     */
    private lateinit var mGridAdapter: SlimAdapter

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // Hides the whole page whenever the host marks this fragment's menu as not visible, and
        // shows it again when it is.
        view?.visibility = if (menuVisible) View.VISIBLE else View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_main_three, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        // The event is a list of strings: entries 0 and 1 fill the two price labels and entry 2 is
        // parsed as the count. An empty list resets the footer to zero. The select-all listener is
        // detached while the box is synced, so the sync does not run onCheckedChanged and
        // overwrite every item's selection. For example, a count of 2 with 3 items leaves the box
        // unchecked and the button reads "去结算(2)".
        viewModel.resultEvent.observe(lifecycleOwner, Observer {
            if (it.isEmpty()) {
                view.findViewById<CheckBox>(R.id.three_check).isChecked = false
                view.findViewById<TextView>(R.id.three_total).text = "¥ 0.00"
                view.findViewById<TextView>(R.id.three_resale).text = "¥ 0.00"
                view.findViewById<TextView>(R.id.three_done).text = "去结算(0)"
            } else {
                val count = it[2].toNotInt()
                view.findViewById<CheckBox>(R.id.three_check).setOnCheckedChangeListener(null)
                view.findViewById<CheckBox>(R.id.three_check).isChecked = count == mList.size
                view.findViewById<CheckBox>(R.id.three_check)
                    .setOnCheckedChangeListener(this)
                view.findViewById<TextView>(R.id.three_total).text = "¥ " + it[0]
                view.findViewById<TextView>(R.id.three_resale).text = "¥ " + it[1]
                view.findViewById<TextView>(R.id.three_done).text = "去结算($count)"
            }
        })
        // The spinner is turned on here and is turned off only in getRecommendData's finally
        // block.
        view.findViewById<SwipeRefreshLayout>(R.id.three_swipe).isRefreshing = true
        getData()
        getRecommendData()
    }

    override fun initTitle() {
        // setCompoundDrawables uses the drawable's existing bounds, so the 14dp square bounds must
        // be set first or the icon is not drawn.
        val drawable = resources.getDrawable(R.drawable.ic_adress_selector)
        drawable.setBounds(0, 0, dp2px(14f), dp2px(14f))
        view!!.findViewById<CheckBox>(R.id.three_check).setCompoundDrawables(drawable, null, null, null)

        // Pull-to-refresh reloads only the cart; recommendations follow from getData's finally
        // step.
        view!!.findViewById<SwipeRefreshLayout>(R.id.three_swipe).refresh { getData() }
        view!!.findViewById<RecyclerView>(R.id.three_list).apply {
            // Nested scrolling is off so that the enclosing container does the scrolling.
            isNestedScrollingEnabled = false
            layoutManager = FullyLinearLayoutManager(iContext)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            // The row's position comes from indexOf when the row is bound, and every click handler
            // below keeps that captured value.
            mAdapter = SlimAdapter.create().register<CommonData>(R.layout.item_three_list) { data, injector ->
                val position = mList.indexOf(data)
                // The divider is hidden only on the last row.
                val isLast = position == mList.size - 1
                injector.text(R.id.item_three_name, data.goodname)
                    .text(R.id.item_three_price, data.price.formatDecimalWhenHave())
                    .text(R.id.item_three_num, data.num)
                    .image(R.id.item_three_check, if (data.isChecked) R.mipmap.icon_check_b else R.mipmap.icon_check)
                    .with<TextView>(R.id.item_three_origin) {
                        // The original price is drawn with a strike-through by adding the flag to
                        // the paint's existing flags.
                        it.paint.flags = it.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                        it.text = "¥ " + data.orgprice.formatDecimalWhenHave()
                    }
                    .with<ImageView>(R.id.item_three_img) {
                        // goodimg is a comma-separated list; only its first entry is loaded.
                        it.loadRoundedImage(data.goodimg.split(",")[0].scaleImage())
                    }
                    .visibility(R.id.item_three_divider, if (isLast) View.GONE else View.VISIBLE)
                    .clicked(R.id.item_three_plus) {
                        // item_three_plus lowers the quantity. At quantity 1 it shows a toast and
                        // makes no request; otherwise it sends a delta of -1.
                        if (data.num.toNotInt() == 1) showToast("最少购买一件商品！")
                        else changeNum(data.goodsid, position, -1)
                    }
                    .clicked(R.id.item_three_add) {
                        changeNum(data.goodsid, position, 1)
                    }
                    .clicked(R.id.item_three_check) {
                        // Selection is toggled only locally, with no server call, and then the
                        // totals are recomputed.
                        data.isChecked = !data.isChecked
                        mAdapter.notifyItemChanged(position)
                        viewModel.calculateTotal(mList)
                    }
                    .longClicked(R.id.item_three) {
                        // A long press asks for confirmation and then deletes the row; returning
                        // true consumes the long click.
                        deleteItem(data.id, position)
                        true
                    }
            }.attachTo(this)
        }
        view!!.findViewById<RecyclerView>(R.id.three_list1).apply {
            isNestedScrollingEnabled = false
            // Recommendations are laid out in 2 columns.
            layoutManager = FullyGridLayoutManager(iContext, 2)
            mGridAdapter = SlimAdapter.create().register<CommonData>(R.layout.item_three_grid) { data, injector ->
                injector.text(R.id.item_three_name, data.goodname)
                    .text(
                        R.id.item_three_price,
                        setHtmlSmall("¥ " + data.price.formatDecimalWhenHave(), "¥")
                    )
                    .with<TextView>(R.id.item_three_orgin) {
                        it.paint.flags = it.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                        it.text = "¥ " + data.orgprice.formatDecimalWhenHave()
                    }
                    .with<ImageView>(R.id.item_three_img) {
                        it.loadImage(data.goodimg.split(",")[0].scaleImage(320, 320))
                    }
                    .visibility(R.id.item_three_set, if (data.specstype == "package") View.VISIBLE else View.GONE)
                    .clicked(R.id.item_three_add) { v ->
                        val goodsId = data.id
                        // Adds one unit of data.id to the cart, whereas cart rows use goodsid for
                        // quantity changes.
                        viewModel.addToCar(
                            goodsId,
                            PreferencesHelper.get(activity!!, "userId", ""),
                            1
                        ).bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel, {
                            // On success, the tapped button's window position and the response
                            // value are posted as "x,y,value". A button at (120, 860) with result
                            // 5 posts "120,860,5". The "carList" post also reaches this fragment's
                            // own observer, which reloads the cart.
                            val location = IntArray(2)
                            v.getLocationInWindow(location)
                            LiveEventBus.get<String>("carList").post("refresh")
                            LiveEventBus.get<String>("updateNum").post(location[0].toString() + "," + location[1] + "," + it)
                        })
                    }
                    .clicked(R.id.item_three) {
                        val intent = Intent(activity, DetailActivity::class.java)
                        intent.putExtra("id", data.id)
                        startActivity(intent)
                    }
            }.attachTo(this)
        }
        // throttleFirst drops further taps within 1000 ms of the last accepted tap.
        view!!.findViewById<TextView>(R.id.three_clear).clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
            clearCar()
        }
        view!!.findViewById<CheckBox>(R.id.three_check).setOnCheckedChangeListener(this)
        // swallows taps on the check box while the cart is empty
        view!!.findViewById<CheckBox>(R.id.three_check).touches { mList.isEmpty() && it.action == MotionEvent.ACTION_UP }
            .throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {

            }
        view!!.findViewById<TextView>(R.id.three_done).clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
            // getCheckJson is given the whole list and calls back with a JSON string. The intent
            // carries that string and only the checked items, cast to Serializable.
            viewModel.getCheckJson(mList) { json ->
                val intent = Intent(activity, ConfirmActivity::class.java)
                intent.putExtra("json", json)
                intent.putExtra("data", mList.filter {
                    it.isChecked
                } as Serializable)
                startActivity(intent)
            }
        }
        // Any "carList" post, including this fragment's own after adding a recommended item, shows
        // the spinner and reloads the cart.
        observe<String>("carList") {
            view!!.findViewById<SwipeRefreshLayout>(R.id.three_swipe).isRefreshing = true
            getData()
        }
    }

    /**
     * type is the quantity delta sent to addToCar, +1 or -1. The local count changes only after
     * the request succeeds, so "3" with type -1 becomes "2". Totals are recomputed only when that
     * row is checked.
     */
    private fun changeNum(id: String, pos: Int, type: Int) {
        viewModel.addToCar(
            id,
            PreferencesHelper.get(activity!!, "userId", ""),
            type
        ).bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel, {
            mList[pos].num = (mList[pos].num.toNotInt() + type).toString()
            mAdapter.notifyItemChanged(pos)
            mAdapter.notifyItemChanged(pos)
            if (mList[pos].isChecked) viewModel.calculateTotal(mList)
        })
    }

    /**
     * Asks for confirmation first. On success the row at the captured position is removed, and the
     * whole list is redrawn because later positions shift. The empty view is then updated, and the
     * new item count is posted on "updateNum" as a plain number.
     */
    private fun deleteItem(id: String, pos: Int) {
        DialogHelper.run {
            iContext.showHintDialog(
                "删除商品",
                "确定要删除该商品吗？",
                sure = "删除"
            ) {
                viewModel.deleteCar(
                    id,
                    PreferencesHelper.get(activity!!, "userId", "")
                ).bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel, {
                    mList.removeAt(pos)
                    mAdapter.notifyDataSetChanged()
                    view!!.findViewById<LinearLayout>(R.id.three_empty).visibility = if (mList.isEmpty()) View.VISIBLE else View.GONE
                    LiveEventBus.get<String>("updateNum").post(mList.size.toString())
                    viewModel.calculateTotal(mList)
                })
            }
        }
    }

    private fun clearCar() {
        // When the cart is already empty, no dialog or request is made.
        if (mList.isNotEmpty()) {
            DialogHelper.run {
                iContext.showHintDialog(
                    "清空购物车",
                    "确定要清空购物车吗？",
                    sure = "清空"
                ) {
                    viewModel.clearCar(
                        PreferencesHelper.get(activity!!, "userId", "")
                    ).bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel, {
                        mList.clear()
                        mAdapter.notifyDataSetChanged()
                        view!!.findViewById<LinearLayout>(R.id.three_empty).visibility = View.VISIBLE
                        // After a clear, "0" is posted so the cart count elsewhere resets.
                        LiveEventBus.get<String>("updateNum").post("0")
                        viewModel.calculateTotal(mList)
                    })
                }
            }
        }
    }

    /**
     * The index and isLoading arguments are not used. Every loaded item starts checked, so a fresh
     * load selects the whole cart.
     */
    override fun getData(index: Int, isLoading: Boolean) {
        viewModel.getCarList(
            PreferencesHelper.get(activity!!, "userId", "")
        ).bindLifeCycle(lifecycleOwner).subscribeByFinally(viewModel, {
            mList.clear()
            mList.addItems(it)
            mList.forEach { data ->
                data.isChecked = true
            }
            mAdapter.updateData(mList)
        }, onFinally = {
            view!!.findViewById<LinearLayout>(R.id.three_empty).visibility = if (mList.isEmpty()) View.VISIBLE else View.GONE
            getRecommendData()
            viewModel.calculateTotal(mList)
        })
    }

    private fun getRecommendData() {
        viewModel.getRecommendList(
            PreferencesHelper.get(activity!!, "userId", "")
        ).bindLifeCycle(lifecycleOwner).subscribeByFinally(viewModel, {
            mRecommendList.clear()
            mRecommendList.addItems(it)
            mGridAdapter.updateData(mRecommendList)
        }, {
            // This is the only place the refresh spinner is turned off, covering the first load,
            // pull-to-refresh and "carList" reloads.
            view!!.findViewById<SwipeRefreshLayout>(R.id.three_swipe).isRefreshing = false
        })
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // The select-all state is applied to every item. The resultEvent observer detaches this
        // listener while syncing the box, so that sync does not reach this method.
        mList.forEach {
            it.isChecked = isChecked
        }
        mAdapter.notifyDataSetChanged()
        viewModel.calculateTotal(mList)
    }

    /**
     * Resolved through Koin on each access. The ViewModel store returns the same instance for this
     * fragment each time.
     */
    override val viewModel: GoodsViewModel
        get() = getViewModel()

}
