/*
 * Builds the home tab: a banner carousel, a notice ticker, a horizontal hot list and a two-column
 * recommended grid, all filled from HomeViewModel. Two request chains load the data: getData loads
 * banners, then notices; getHotData loads the hot list, then the recommended list, and that last
 * request turns off the swipe-refresh spinner. Both chains run when the view is created and on
 * every pull-to-refresh. Prices and the original-price label depend on login state, and a
 * "mainLogin" event rebinds both lists. The banner loop and the ticker animation stop in onPause
 * and restart in onResume.
 */
package com.zenvenor.fragment

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvenor.base.BaseFragment
import com.zenvenor.base.loadImage
import com.zenvenor.base.addItems
import com.zenvenor.base.refresh
import com.zenvenor.base.setHtmlSmall
import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.common_ui.helper.dp2px
import com.zenvenor.common_ui.helper.isLogin
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.formatDecimalWhenHave
import com.zenvenor.common_ui.view.FullyGridLayoutManager
import com.zenvenor.hassan_food.NoticeActivity
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.SearchActivity
import com.zenvenor.hassan_food.login.LoginActivity
import com.zenvenor.hassan_food.sale.DetailActivity
import com.zenvenor.model.CommonData
import com.zenvenor.oss.scaleImage
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByFinally
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.view.ImageResourceAdapter
import com.zenvenor.view.ImageResourceViewHolder
import com.zenvenor.viewmodel.HomeViewModel
import com.jakewharton.rxbinding3.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.utils.observe
import com.superluo.textbannerlibrary.ITextBannerItemClickListener
import com.zhpan.bannerview.BannerViewPager
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_main_one.view.*
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.viewinjector.IViewInjector
import org.koin.androidx.viewmodel.ext.android.getViewModel

class MainOneFragment: BaseFragment() {
    /**
     * Recommended products backing the grid; cleared and refilled on each successful load.
     */
    private val mList = ArrayList<CommonData>()
    /**
     * Banner entries; the page click listener indexes this list by page position, so it must hold
     * the same items last passed to mViewPager.
     */
    private val mBannerList = ArrayList<CommonData>()
    /**
     * Hot products backing the horizontal list; the row binder also looks up each item's position
     * here with indexOf to decide its dividers.
     */
    val mListHot = ArrayList<CommonData>()
    private lateinit var mLinearAdapter:SlimAdapter
    private lateinit var mViewPager: BannerViewPager<CommonData, ImageResourceViewHolder>

    /**
     * Each access calls Koin's getViewModel, which returns the instance held in this fragment's
     * ViewModelStore rather than a fresh one.
     */
    override val viewModel: HomeViewModel get() =getViewModel(HomeViewModel::class)

    /**
     * Hides the root view whenever this fragment is not the menu-visible one; before onCreateView
     * the view is null and only the super call runs.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        view?.visibility=if(menuVisible) View.VISIBLE else View.GONE
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main_one,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        // The spinner is switched on before the first load because only the final onFinally of the
        // recommend chain switches it off.
        requireView().one_swipe.isRefreshing = true
        // initTitle must run first, since the loads write into mViewPager and the adapters it
        // creates.
        getData()
        getHotData()
    }

    override fun initTitle() {
        initViewPager()
        // Pull-to-refresh reruns both request chains.
        requireView().one_swipe.refresh {
            getData()
            getHotData()
        }

        //初始化热门列表
        mLinearAdapter= SlimAdapter.create()
            .register<CommonData>(R.layout.item_one_list){data, injector ->
                val index=mListHot.indexOf(data)
                // With three hot items, index 0 shows divider1 and index 2 shows divider2; a
                // single item shows both.
                val isFirst=index==0
                val isEnd=index==mListHot.size-1
                injector
                    .text(R.id.item_one_name,data.goodname)
                    .text(R.id.item_one_price,setHtmlSmall("¥ ${formatDecimalWhenHave(if(iContext.isLogin())data.price else data.orgprice)}","¥"))
                    .with(R.id.item_one_orgin, IViewInjector.Action<TextView> {
                        // Strike-through is added to the paint flags already set.
                        it.paint.flags= it.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                        // The original price is always filled in, but the label is visible only to
                        // logged-in users.
                        it.text="¥ ${formatDecimalWhenHave(data.orgprice)}"
                    }).with(R.id.item_one_img, IViewInjector.Action<ImageView> {
                        // goodimg holds comma-separated image paths and only the first is shown; a
                        // value without commas is used whole.
                        val img=data.goodimg.split(",")[0]
                        it.loadImage(img.scaleImage(400, 400))
                    })
                    .visibility(R.id.item_one_orgin,if(iContext.isLogin()) View.VISIBLE else View.GONE)
                    .visibility(R.id.item_one_set, if(data.specstype=="package") View.VISIBLE else View.GONE)
                    .visibility(R.id.item_one_divider1,if(isFirst) View.VISIBLE else View.GONE)
                    .visibility(R.id.item_one_divider2,if(isEnd) View.VISIBLE else View.GONE)
                    .clicked(R.id.item_one_add) {
                        // Logged-in users add one unit for the stored userId; anyone else is sent
                        // to the login screen.
                        if(iContext.isLogin()){
                            viewModel.addToCar(data.id, PreferencesHelper.get(activity!!,"userId",""),1)
                                .bindLifeCycle(lifecycleOwner)
                                .subscribeByNoError(viewModel, { msg ->
                                    val location=IntArray(2)
                                    // Here "it" is the tapped add button; its window position and
                                    // the result message go out as "x,y,msg", e.g. a button at
                                    // (120, 860) with message "3" posts "120,860,3".
                                    it.getLocationInWindow(location)
                                    // Tells cart listeners to reload before the count update is
                                    // posted.
                                    LiveEventBus.get<String>("carList").post("refresh")
                                    LiveEventBus.get<String>("updateNum").post("${location[0]},${location[1]},$msg")
                                })
                        }else{
                            startActivity(Intent(activity,LoginActivity::class.java))
                        }

                    }
                    .clicked(R.id.item_one){
                        // Opens the product detail screen, passing the product id as "id".
                        val intent=Intent(activity,DetailActivity::class.java)
                        intent.putExtra("id",data.id)
                        startActivity(intent)
                    }
            }
            .attachTo(requireView().one_hot)
        // Scrolls the hot list sideways.
        requireView().one_hot.layoutManager= LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false)

        //初始化产品列表
        mAdapter= SlimAdapter.create()
            .register<CommonData>(R.layout.item_three_grid){data, injector ->
                injector
                    .text(R.id.item_three_name,data.goodname)
                    .text(R.id.item_three_price,setHtmlSmall("¥ ${formatDecimalWhenHave(if(iContext.isLogin())data.price else data.orgprice)}","¥"))
                    .with(R.id.item_three_orgin, IViewInjector.Action<TextView> {
                        // Same price, strike-through and image handling as the hot list, with 320
                        // px images.
                        it.paint.flags= it.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                        it.text="¥ ${formatDecimalWhenHave(data.orgprice)}"
                    }).with(R.id.item_three_img, IViewInjector.Action<ImageView> {
                        val img=data.goodimg.split(",")[0]
                        it.loadImage(img.scaleImage(320, 320))
                    })
                    .visibility(R.id.item_three_orgin,if(iContext.isLogin()) View.VISIBLE else View.GONE)
                    .visibility(R.id.item_three_set,if(data.specstype=="package") View.VISIBLE else View.GONE)
                    .clicked(R.id.item_three_add) {
                        // Same add-to-cart flow as the hot list, including the login redirect and
                        // both bus events.
                        if(iContext.isLogin()){
                            viewModel.addToCar(data.id, PreferencesHelper.get(activity!!,"userId",""),1)
                                .bindLifeCycle(lifecycleOwner)
                                .subscribeByNoError(viewModel, { msg ->
                                    val location=IntArray(2)
                                    it.getLocationInWindow(location)
                                    LiveEventBus.get<String>("carList").post("refresh")
                                    LiveEventBus.get<String>("updateNum").post("${location[0]},${location[1]},$msg")
                                })
                        }else{
                            startActivity(Intent(activity,LoginActivity::class.java))
                        }
                    }
                    .clicked(R.id.item_three){
                        val intent=Intent(activity,DetailActivity::class.java)
                        intent.putExtra("id",data.id)
                        startActivity(intent)
                    }
            }
            .attachTo(requireView().one_list)
        requireView().one_list.isNestedScrollingEnabled=false
        // Lays the recommended grid out in two columns.
        requireView().one_list.layoutManager= FullyGridLayoutManager(activity!!, 2)

        // throttleFirst lets only the first tap in each 1000 ms window through, so a double tap
        // opens the search screen once.
        requireView().one_hint.clicks().throttleFirst(1000,TimeUnit.MILLISECONDS).subscribe {
            startActivity(Intent(activity,SearchActivity::class.java))
        }

        requireView().one_notice.clicks().throttleFirst(1000,TimeUnit.MILLISECONDS).subscribe {
            startActivity(Intent(activity,NoticeActivity::class.java))
        }

        // After a "mainLogin" event, all rows rebind so that prices and original-price labels
        // match the new login state.
        this.observe("mainLogin"){
            mLinearAdapter.notifyDataSetChanged()
            mAdapter.notifyDataSetChanged()
        }
    }

    private fun initViewPager() {
        // The banner is looked up through the activity's view hierarchy rather than this
        // fragment's root view.
        mViewPager=activity!!.findViewById(R.id.one_banner)
        mViewPager.setAdapter(ImageResourceAdapter())
        mViewPager.setIndicatorStyle(4)
        mViewPager.setIndicatorSlideMode(4)
        mViewPager.setIndicatorSliderGap(dp2px(4f))
        mViewPager.setIndicatorHeight(dp2px(4f))
        // Slider colors are given as a pair: white and the accent color.
        mViewPager.setIndicatorSliderColor(activity!!.getColorEx(R.color.white),activity!!.getColorEx(R.color.colorAccent))
        // The slider takes two widths, 4 dp and 10 dp.
        mViewPager.setIndicatorSliderWidth(dp2px(4f), dp2px(10f))
        mViewPager.setPageMargin(dp2px(20f))
        // Pages advance every 5000 ms, and each page change animates over 500 ms.
        mViewPager.setInterval(5000)
        mViewPager.setScrollDuration(500)
        mViewPager.setOnPageClickListener(object :
            BannerViewPager.OnPageClickListener {
            override fun onPageClick(position: Int) {
                // Only banners of type "goods" respond to a tap; they open the detail screen with
                // typeid as the product id. Other types do nothing.
                when(mBannerList[position].type){
                    "goods"->{
                        val intent=Intent(activity,DetailActivity::class.java)
                        intent.putExtra("id",mBannerList[position].typeid)
                        startActivity(intent)
                    }
                }
            }
        })
        // create() is called last, after every setting has been applied.
        mViewPager.create()

    }

    private fun getNoticeData(){
        // Requests page 1 of notices, and their titles become the ticker's items.
        viewModel.getNoticeList(1)
            .bindLifeCycle(lifecycleOwner)
            .subscribeByFinally(viewModel,onSuccess = {
                val messageList=it.map { item -> item.title }
                requireView().one_notice.setDatas(messageList)
                requireView().one_notice.setItemOnClickListener(object : ITextBannerItemClickListener {
                    // Tapping any ticker line opens the full notice screen, whichever line it was.
                    override fun onItemClick(data: String?, position: Int) {
                        startActivity(Intent(activity,NoticeActivity::class.java))
                    }
                })
                if (messageList.size < 2) {
                    // With fewer than two titles there is nothing to rotate, so the animator is
                    // stopped.
                    requireView().one_notice.stopViewAnimator()
                }
            })
    }

    /**
     * index and isLoading are ignored. Banners load first, and onFinally fetches notices whether
     * or not the banner request succeeded.
     */
    override fun getData(index:Int, isLoading: Boolean) {
        viewModel.banner()
            .bindLifeCycle(lifecycleOwner)
            .subscribeByFinally(viewModel,onSuccess = {
                mBannerList.clear()
                mBannerList.addItems(it)
                mViewPager.refreshData(mBannerList)
            },onFinally = {
                getNoticeData()
            })
    }

    private fun getHotData(){
        // The recommended list loads in onFinally, so it is fetched even if the hot list fails.
        viewModel.getHotList()
            .bindLifeCycle(lifecycleOwner)
            .subscribeByFinally(viewModel,onSuccess = {
                mListHot.clear()
                mListHot.addItems(it)
                mLinearAdapter.updateData(mListHot)
            },onFinally = {
                getRecommendData()
            })
    }

    private fun getRecommendData(){
        // Sends the stored userId, or an empty string when none is saved.
        viewModel.getRecommendList(PreferencesHelper.get(activity!!,"userId",""))
            .bindLifeCycle(lifecycleOwner)
            .subscribeByFinally(viewModel,onSuccess = {
                mList.clear()
                mList.addItems(it)
                mAdapter.updateData(mList)
            },onFinally = {
                requireView().one_swipe.isRefreshing=false
            })
    }

    override fun onPause() {
        super.onPause()
        // Banner auto-scroll and ticker rotation pause while the fragment is not resumed.
        mViewPager.stopLoop()
        requireView().one_notice.stopViewAnimator()
    }

    override fun onResume() {
        super.onResume()
        mViewPager.startLoop()
        requireView().one_notice.apply {
            // The ticker restarts only when it holds more than one item, the same rule
            // getNoticeData applies.
            if(count>1)
                startViewAnimator()
        }
    }

}
