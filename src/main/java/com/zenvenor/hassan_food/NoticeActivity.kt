/*
 * Shows a paged list of notices with pull-to-refresh and load-more, opening a notice's details in
 * WebActivity when tapped. onCreate inflates the list layout, then initTitle wires the refresh and
 * scroll callbacks and builds the adapter. Both callbacks and the first load go through getData.
 * getData merges each page into mList and moves pageNum forward. The finally callback resets the
 * loading flags and toggles the empty view.
 */
package com.zenvenor.hassan_food

import android.os.Bundle
import android.view.View
import com.zenvenor.base.BaseActivity
import com.zenvenor.base.addItems
import com.zenvenor.base.count
import com.zenvenor.base.loadLinear
import com.zenvenor.base.refresh
import com.zenvenor.common_ui.helper.getTimeString
import com.zenvenor.common_ui.helper.toNotLong
import com.zenvenor.model.CommonData
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByFinally
import com.zenvenor.viewmodel.NoticeViewModel
import kotlinx.android.synthetic.main.layout_list.*
import net.idik.lib.slimadapter.SlimAdapter
import org.jetbrains.anko.include
import org.jetbrains.anko.setBackgroundColorResource
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

class NoticeActivity : BaseActivity() {
    override val viewModel: NoticeViewModel get() = getViewModel<NoticeViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //view相关的写在这里
        include<View>(R.layout.layout_list) { }
        // Must run before getData, because this override sets up the callbacks and mAdapter that
        // getData's result handler uses.
        initTitle("公告通知", divider = false)
        swipe_refresh.isRefreshing = true
        getData(pageNum)
    }

    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        //初始化list
        empty_hint.text = "暂无相关公告信息！"
        swipe_refresh.setBackgroundColorResource(R.color.bg_gray)
        // Pull-to-refresh always asks for page 1, which the result handler treats as a reset of
        // the list.
        swipe_refresh.refresh {
            getData(1)
        }
        recycle_list.loadLinear(baseContext,swipe_refresh) {
            // The flag stops scroll events from starting overlapping page requests; getData's
            // finally callback clears it.
            if (!isLoadingMore) {
                isLoadingMore = true
                getData(pageNum)
            }
        }
        mAdapter = SlimAdapter.create().register<CommonData>(R.layout.item_notice_list) { data, injector ->
            val index = mList.indexOf(data)
            // With three items, only index 0 shows the top divider and only index 2 shows the
            // bottom one; a single item shows both.
            val isFirst = when(index) {0->true else->false}
            val isLast = when(index){mList.size-1->true else->false}
            injector
                .text(R.id.item_notice_name,data.title)
                .text(R.id.item_notice_content,data.content)
                .text(R.id.item_notice_time,data.create_date.toNotLong().getTimeString())
                .visibility(R.id.item_notice_divider1,if(isFirst)View.VISIBLE else View.GONE)
                .visibility(R.id.item_notice_divider2,if(isLast)View.VISIBLE else View.GONE)
                .clicked(R.id.item_notice, View.OnClickListener {
                    startActivity<WebActivity>(
                        "title" to "详情",
                        "header" to data.title,
                        "content" to data.content,
                        "time" to data.create_date.toNotLong().getTimeString()
                    )
                })

        }.attachTo(recycle_list)
    }

    override fun getData(index: Int, isLoading: Boolean) {
        viewModel.getNoticeList(index)
            .bindLifeCycle(lifecycleOwner)
            .subscribeByFinally(viewModel, {
                // Page 1 replaces the list, so a refresh drops stale items and restarts paging.
                if(index==1){
                    mList.clear()
                    pageNum = index
                }
                mList.addItems(it)
                // pageNum advances only when a page is non-empty. After page 1 loads, the next
                // scroll asks for 2; an empty page asks for the same page again.
                if(it.count()>0){
                    pageNum++
                }
                mAdapter.updateData(mList)
            }, {
                // Runs on success and on failure, so the spinner and the load-more guard always
                // reset.
                swipe_refresh.isRefreshing = false
                isLoadingMore = false
                empty_view.visibility = if (mList.isEmpty()) View.VISIBLE else View.GONE
            })
    }
}
