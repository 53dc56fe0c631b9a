/*
 * Runs a keyword search for goods and shows the results as a paged two-column grid. The search
 * button and the keyboard's search action both go through search(), which stores the trimmed text
 * in mKey and calls updateList to restart from page 1. getData then fetches a page for mKey and
 * adds it to mList. Pull-to-refresh calls getData with page 1, and scrolling to the end calls it
 * with the current pageNum. mKey, mList, pageNum and isLoadingMore are shared by these paths, and
 * emptying the input box resets mKey and clears the list.
 */
package com.zenvenor.hassan_food

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager

import com.zenvenor.base.BaseActivity
import com.zenvenor.base.addItems
import com.zenvenor.base.count
import com.zenvenor.base.loadGrid
import com.zenvenor.base.loadImage
import com.zenvenor.base.refresh
import com.zenvenor.base.setHtmlSmall
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.formatDecimalWhenHave
import com.zenvenor.common_ui.helper.hideSoftInput
import com.zenvenor.common_ui.helper.isLogin
import com.zenvenor.common_ui.helper.trimString
import com.zenvenor.hassan_food.login.LoginActivity
import com.zenvenor.hassan_food.sale.DetailActivity
import com.zenvenor.model.GoodsData
import com.zenvenor.oss.scaleImage
import com.zenvenor.utils.GridGapDecoration
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByFinally
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.GoodsViewModel
import com.jakewharton.rxbinding3.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.utils.observe

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_search.*

import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.viewinjector.IViewInjector

import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * 搜索页
 */
class SearchActivity : BaseActivity() {

    // 搜索关键词
    private var mKey: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setToolbarVisibility(false)
        // initTitle must run after setContentView, because it reaches the views of activity_search
        // through their synthetic references.
        initTitle()
    }

    /**
     * Sets up the refresh and paging callbacks, the grid adapter and the search controls; the
     * title, name and divider arguments are not used here.
     */
    override fun initTitle(title: String, name: String, divider: Boolean) {
        search_edit.hint = "请输入关键字"
        empty_hint.text = "暂无相关商品信息！"
        swipe_refresh.refresh { getData(1) }
        recycle_list.loadGrid(swipe_refresh, {
            // isLoadingMore blocks a second page request while one is already running; the finally
            // callback in getData clears it again.
            if (!isLoadingMore) {
                isLoadingMore = true
                getData(pageNum)
            }
        }) {
            layoutManager = GridLayoutManager(baseContext, 2)
            // 间距
            addItemDecoration(GridGapDecoration(12, 8))
            // A cell shows price when isLogin is true and orgprice otherwise. It strikes through
            // and shows orgprice only for logged-in users, and shows the set marker only when
            // specstype is "package". It loads the first comma-separated goodimg entry scaled to
            // 320x320, so "a.jpg,b.jpg" loads a.jpg.
            mAdapter = SlimAdapter.create()
                    .register<GoodsData>(R.layout.item_three_grid) { data, injector ->
                        injector.text(R.id.item_three_name, data.goodname)
                                .text(R.id.item_three_price, "¥ ${(if (isLogin) data.price else data.orgprice).formatDecimalWhenHave()}".setHtmlSmall("¥"))
                                .with(R.id.item_three_orgin, IViewInjector.Action { view ->
                                    (view as TextView).paint.flags = view.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                                    view.text = "¥ " + data.orgprice.formatDecimalWhenHave()
                                })
                                .with(R.id.item_three_img, IViewInjector.Action { view ->
                                    val list = data.goodimg.split(",")
                                    (view as ImageView).loadImage(list[0].scaleImage(320, 320))
                                })
                                .visibility(R.id.item_three_orgin, if (isLogin) View.VISIBLE else View.GONE)
                                .visibility(R.id.item_three_set, if (data.specstype != "package") View.GONE else View.VISIBLE)
                                .clicked(R.id.item_three_add, View.OnClickListener {
                                    // A logged-in user adds one unit, sent with the userId stored
                                    // in preferences or an empty string if there is none. On
                                    // success a toast is shown and events are posted on carList
                                    // and updateNum, with updateNum carrying the value that
                                    // addToCar returns. A user who is not logged in is sent to
                                    // LoginActivity instead.
                                    if (isLogin) {
                                        // 已登录，加入购物车
                                        viewModel.addToCar(data.id, PreferencesHelper.get(this@SearchActivity, "userId", ""), 1)
                                                .bindLifeCycle(lifecycleOwner)
                                                .subscribeByNoError(viewModel, {
                                                    Toast.makeText(this@SearchActivity, "添加商品成功！", Toast.LENGTH_SHORT).show()
                                                    LiveEventBus.get<String>("carList").post("refresh")
                                                    LiveEventBus.get<String>("updateNum").post(it)
                                                })
                                    } else {
                                        startActivity<LoginActivity>()
                                    }
                                })
                                .clicked(R.id.item_three, View.OnClickListener {
                                    // The detail page receives the item id under the key "id".
                                    startActivity<DetailActivity>("id" to data.id)
                                })
                    }
                    .attachTo(this)
            // 切换登录状态
            observe<String>("otherLogin") { mAdapter.notifyDataSetChanged() }
        }

        // 搜索按钮
        search_right.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
            // throttleFirst drops any repeated taps within one second, so a double tap starts only
            // one search.
            search()
        }

        // 清除搜索关键字按钮，清除编辑框
        search_close.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
            // Setting empty text triggers onTextChanged, which also clears mKey and the shown
            // results.
            search_edit.setText("")
        }
        // 监听输入框是否为空
        search_edit.addTextChangedListener(this)
        // 监听回车
        search_edit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The keyboard's search key runs the same path as the search button.
                search()
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            false
        }
    }

    /**
     * Hides the keyboard first. A blank or whitespace-only box only shows a toast and keeps the
     * previous mKey and results.
     */
    fun search() {
        hideSoftInput(this)
        if (search_edit.text.isBlank()) {
            Toast.makeText(this, "请输入关键字", Toast.LENGTH_SHORT).show()
        } else {
            // 搜索关键词
            mKey = trimString(search_edit)
            // 刷新列表
            updateList()
        }
    }

    private fun updateList() {
        // Shows the spinner and removes the old results before the page-1 request, so stale items
        // are not seen while loading.
        swipe_refresh.isRefreshing = true
        empty_view.visibility = View.GONE
        // 先清空列表
        if (mList.isNotEmpty()) {
            mList.clear()
            mAdapter.notifyDataSetChanged()
        }
        // Setting pageNum back to 1 makes getData treat the response as a new search that replaces
        // the list.
        pageNum = 1
        getData(pageNum)
    }

    override fun getData(index: Int, isLoading: Boolean) {
        // With no keyword nothing is requested, so a pull-to-refresh before any search only stops
        // the spinner.
        if (mKey.isNotEmpty()) {
            viewModel.getGoodsList(index, name = mKey)
                    .bindLifeCycle(lifecycleOwner)
                    .subscribeByFinally(viewModel, {
                        // 数据处理
                        if (index == 1) {
                            // Page 1 replaces the list; any later page is appended to it.
                            mList.clear()
                            pageNum = index
                        }
                        mList.addItems(it)
                        // pageNum moves forward only when a page had items, so after an empty page
                        // the next scroll asks for the same page again. For example, once pages 1
                        // and 2 have loaded pageNum is 3, and it stays 3 if page 3 comes back
                        // empty.
                        if (it.count() > 0) {
                            pageNum++
                        }
                        mAdapter.updateData(mList)
                    }, {
                        // This second callback stops the spinner, clears the paging guard, and
                        // shows the empty view only when mList has no items.
                        swipe_refresh.isRefreshing = false
                        isLoadingMore = false
                        empty_view.visibility = if (mList.isEmpty()) View.VISIBLE else View.GONE
                    })
        } else {
            swipe_refresh.isRefreshing = false
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // 输入框不为空 展示关闭按钮，为空 隐藏关闭按钮
        search_close.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
        // Emptying the box after a search drops mKey and the results, so a later refresh fetches
        // nothing until a new search is made.
        if (s.isEmpty() && mKey.isNotEmpty()) {
            mKey = ""
            empty_view.visibility = View.GONE
            if (mList.isNotEmpty()) {
                mList.clear()
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    override val viewModel: GoodsViewModel get() {
        // The getter calls getViewModel each time viewModel is accessed.
        return getViewModel(GoodsViewModel::class)
    }

}
