/*
 * Shows goods in two panes: a left category list loaded once from the view model, and a right
 * paged goods list for the selected category with pull-to-refresh and load-more. Choosing a
 * category stores its id in mSelectId and calls updateList, which clears the goods and requests
 * page 1; getData then replaces or appends pages and advances pageNum. The category request's
 * finally step resets the selection and starts the first goods load, whether categories arrived or
 * not.
 */
package com.zenvenor.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zenvenor.base.BaseFragment
import com.zenvenor.base.addItems
import com.zenvenor.base.count
import com.zenvenor.base.loadLinear
import com.zenvenor.base.refresh
import com.zenvenor.common_ui.R as CommonR
import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.SearchActivity
import com.zenvenor.model.GoodsData
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByFinally
import com.zenvenor.viewmodel.GoodsViewModel
import com.jakewharton.rxbinding3.view.clicks
import com.jeremyliao.liveeventbus.utils.observe
import java.util.concurrent.TimeUnit
import net.idik.lib.slimadapter.SlimAdapter
import org.koin.androidx.viewmodel.ext.android.getViewModel

class MainTwoFragment : BaseFragment() {
    private val mList = arrayListOf<GoodsData>()
    private val mHeaderList = arrayListOf<GoodsData>()
    private lateinit var mLeftAdapter: SlimAdapter
    /**
     * Category id sent with every goods request; getTypeData's finally step sets it to empty.
     */
    private var mSelectId: String = ""

    override val viewModel: GoodsViewModel
        get() = getViewModel()

    /**
     * The root view is null before onCreateView, so visibility only follows the menu state once a
     * view exists.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (view != null) {
            view!!.visibility = if (menuVisible) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main_two, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        // initTitle must run first: both request callbacks use mLeftAdapter and mAdapter, which
        // are lateinit and assigned there.
        getTypeData()
    }

    override fun initTitle() {
        requireView().findViewById<RecyclerView>(R.id.two_list).apply {
            loadLinear(iContext)
            mLeftAdapter = SlimAdapter.create()
                .register<GoodsData>(R.layout.item_two_left) { data, injector ->
                    val mainColor = getColorEx(iContext, CommonR.color.colorAccent)
                    val gray = getColorEx(iContext, CommonR.color.gray)
                    injector.text(R.id.item_two_title, data.typename)
                        .visibility(R.id.item_two_back, if (data.isChecked) View.VISIBLE else View.INVISIBLE)
                        .textColor(R.id.item_two_title, if (data.isChecked) mainColor else gray)
                        .clicked(R.id.item_two_title) {
                            // Keeps one category checked: all headers are cleared before this one
                            // is marked. Tapping the already checked category skips this and only
                            // reloads.
                            if (!data.isChecked) {
                                mHeaderList.forEach { it.isChecked = false }
                                data.isChecked = true
                                mLeftAdapter.notifyDataSetChanged()
                                mSelectId = data.id

                            }
                            updateList()
                        }
                }.attachTo(this)
        }

        requireView().findViewById<TextView>(R.id.empty_hint).text = "暂无相关商品信息！"
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).refresh { getData(1) }
        // The load-more callback is ignored while isLoadingMore is set, so only one page request
        // runs at a time; getData's finally step clears the flag.
        requireView().findViewById<RecyclerView>(R.id.recycle_list).loadLinear(iContext, requireView().findViewById(R.id.swipe_refresh)) {
            if (!isLoadingMore) {
                isLoadingMore = true
                getData(pageNum)
            }
        }.apply {
            mAdapter = SlimAdapter.create()
                .register<GoodsData>(R.layout.item_two_list, ListItemInjector(this@MainTwoFragment))
                .attachTo(requireView().findViewById(R.id.recycle_list))
        }

        // throttleFirst drops taps within 1000 ms of the last accepted one, so a double tap opens
        // the search screen once.
        requireView().findViewById<LinearLayout>(R.id.two_hint).clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
            startActivity(Intent(activity, SearchActivity::class.java))
        }

        observe<String>("mainLogin"){
            mAdapter.notifyDataSetChanged()
        }
    }

    private fun getTypeData() {
        viewModel.getGoodsType().bindLifeCycle(lifecycleOwner).subscribeByFinally(
            viewModel,
            {
                mHeaderList.clear()
                // A synthetic first category is prepended already checked, so the left list starts
                // with it selected.
                mHeaderList.add(GoodsData(typename = "全部", isChecked = true))
                mHeaderList.addItems(it.goodsType)
                mLeftAdapter.updateData(mHeaderList)
            },
            {
                // Runs after success or failure, so the goods list is loaded even if categories
                // fail.
                mSelectId = ""
                updateList()
            })
    }

    override fun getData(index: Int, isLoading: Boolean) {
        val typeId = mSelectId
        viewModel.getGoodsList(index, typeId).bindLifeCycle(lifecycleOwner).subscribeByFinally(
            viewModel,
            {
                // A page of a category left while it loaded is dropped.
                if (typeId != mSelectId) return@subscribeByFinally
                // Page 1 replaces the list and resets the counter, so a pull-to-refresh starts
                // over cleanly.
                if (index == 1) {
                    mList.clear()
                    pageNum = index
                }
                mList.addItems(it)
                // pageNum only advances on a non-empty page: after updateList, page 1 with 10
                // items sets it 1 to 2; an empty page leaves it, so the next load-more asks for
                // the same page.
                if (it.count() > 0) pageNum += 1
                mAdapter.updateData(mList)
            },
            {
                // Always stops the spinner and releases the load-more guard; the empty view
                // appears whenever no goods are held, including after a failed first page.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).run {
                    isRefreshing = false
                }
                isLoadingMore = false
                requireView().findViewById<LinearLayout>(R.id.empty_view).run {
                    visibility = if (mList.isEmpty()) View.VISIBLE else View.GONE
                }
            })
    }

    fun updateList() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).run {
            isRefreshing = true
        }
        requireView().findViewById<LinearLayout>(R.id.empty_view).run {
            visibility = View.GONE
        }
        // Removes the previous category's rows at once so they are not shown while the new page
        // loads.
        if (mList.isNotEmpty()) {
            mList.clear()
            mAdapter.notifyDataSetChanged()
        }
        pageNum = 1
        getData(pageNum)
    }
}
