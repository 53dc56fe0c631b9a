/*
 * Base activity that puts every subclass layout inside the content_layout container of
 * activity_base, below a shared toolbar with back button, title, right text and divider. onCreate
 * installs the base layout, colours the status bar, binds the toolbar, pushes the activity onto
 * ActivityStack and attaches viewModel and each entry of viewModelList as lifecycle observers. The
 * overridden setContentView methods then route whatever layout a subclass sets into the container.
 * Loading and finish events from IBaseViewEventObserver map onto the shared loading dialog and
 * ActivityStack. Empty listener methods let subclasses override only the callbacks they use.
 */
package com.zenvenor.base

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.IBinder
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.zenvenor.common_ui.R
import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.common_ui.event.BaseViewEvent
import com.zenvenor.common_ui.event.IBaseViewEventObserver
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.utils.cancelLoadingDialog
import com.zenvenor.utils.showLoadingDialog
import com.github.zackratos.ultimatebar.UltimateBar

import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimAdapterEx

open class BaseActivity : AppCompatActivity(), IBaseViewEventObserver, TextWatcher,
    View.OnClickListener, RadioGroup.OnCheckedChangeListener,
    CompoundButton.OnCheckedChangeListener {
    //region 常用的成员变量
    lateinit var baseContext: Activity
        /**
         * Assigned in onCreate; reading it before then throws because it is lateinit.
         */
        protected set
    protected var isLoadingMore = false  //判断是否加载更多
    /**
     * Page counters start at 1, not 0, and are left to subclasses to advance.
     */
    protected var pageNum = 1              //更多 刷新等相关变量
    /**
     * Nullable because it is looked up by id; initToolbar looks it up again each time content is
     * added.
     */
    private var toolbar: Toolbar? = null
    protected var pageTotal = 1
    protected var tvRight: TextView? = null
    protected var tvTitle: TextView? = null
    protected var btRight: TextView? = null
    protected var ivBack: ImageView? = null
    protected var ivRight: ImageView? = null

    //endregion

    //region 常用Adapter和LayoutManager

    protected lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * These lateinit fields are never assigned here, so a subclass must set each one before
     * reading it.
     */
    protected lateinit var gridLayoutManager: GridLayoutManager
    protected lateinit var staggeredGridLayoutManager: StaggeredGridLayoutManager
    lateinit var mAdapter: SlimAdapter
    protected lateinit var mAdapterEx: SlimAdapterEx
    //endregion

    val mList: ArrayList<Any> by lazy { ArrayList<Any>() }

    protected var mPosition: Int = 0

    //region 初始化基础设置
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Calls super directly because this class's own setContentView would add activity_base
        // into content_layout instead of making it the window content.
        super.setContentView(R.layout.activity_base)
        // Default look: status bar filled with colorPrimary and dark font; subclasses can switch
        // to transparent with setTransparentAndToolbar.
        transparentStatusBar(false, true)
        initToolbar()
        baseContext = this
        // Registered so that finishView can later pop it by class.
        ActivityStack.screenManager.pushActivity(baseContext)
        initViewModelEvent()
        // Each attached view model receives this activity's lifecycle callbacks.
        viewModel?.let { lifecycle.addObserver(it) }
        if (viewModelList.isNotEmpty()) {
            viewModelList.forEach {
                lifecycle.addObserver(it)
            }
        }
    }

    /**
     * Replaces the whole window content, bypassing activity_base; content_layout is then gone, so
     * a later setContentView(View) adds nothing, and the toolbar field is not refreshed here.
     */
    protected fun setSuperContentView(layoutId: Int) {
        super.setContentView(layoutId)
    }

    @JvmOverloads
    protected fun transparentStatusBar(isTrans: Boolean = true, isDarkFont: Boolean = false) {
        // Transparent mode lets content draw under the status bar via immersionBar; otherwise
        // drawableBar paints the bar with colorPrimary.
        if (isTrans) {
            UltimateBar.with(this)
                .statusDark(isDarkFont)//状态栏字体是深色，将会改变状态栏字体颜色和布局文字颜色//不管是布局文字还是状态栏文字，两者颜色是一起的
                .statusDrawable(ColorDrawable(Color.TRANSPARENT))
                .apply { if (isDarkFont) statusDrawable2(ColorDrawable(Color.parseColor("#55000000"))) }
                .applyNavigation(false)
                .create()
                .immersionBar()
        } else {
            UltimateBar.with(this)
                .statusDark(isDarkFont)//状态栏字体是深色，将会改变状态栏字体颜色和布局文字颜色//不管是布局文字还是状态栏文字，两者颜色是一起的
                .statusDrawable(ColorDrawable(getColorEx(R.color.colorPrimary)))
                .apply {
                    if (isDarkFont) statusDrawable2(ColorDrawable(Color.parseColor("#55000000")))
                }
                .applyNavigation(false)
                .create()
                .drawableBar()
        }

    }

    /**
     * With the defaults, the status bar turns transparent with dark font and the toolbar and
     * divider are hidden.
     */
    @JvmOverloads
    protected fun setTransparentAndToolbar(isDarkFont: Boolean = true, isVisible: Boolean = false) {
        transparentStatusBar(true, isDarkFont)
        setToolbarVisibility(isVisible)
    }


    /**
     * DISPLAY_SHOW_CUSTOM as the only display option hides the default title and home icon,
     * leaving the custom views in the toolbar layout.
     */
    private fun initToolbar() {
        toolbar = findViewById(R.id.toolbar)
        toolbar?.apply {
            setSupportActionBar(this)
            supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        }
    }

    /**
     * Caches the nav views and needs the current layout to contain a view with id divider; the
     * divider is shown unless divider is false.
     */
    @JvmOverloads
    protected open fun initTitle(
        title: String = "",
        name: String = "",
        divider: Boolean = true
    ) {
        ivBack = findViewById(R.id.iv_nav_back)
        ivRight = findViewById(R.id.iv_nav_right)
        tvTitle = findViewById(R.id.tv_nav_title)
        tvRight = findViewById(R.id.tv_nav_right)
        btRight = findViewById(R.id.btn_nav_right)
        findViewById<View>(R.id.divider).visibility =
            if (divider) View.VISIBLE else View.GONE
        changeTitle(title, name)
    }

    /**
     * Looks up the title views itself if they are still null, so it works without initTitle. An
     * empty string makes a view INVISIBLE, which keeps its space; for example
     * changeTitle("Settings") shows the title and hides the right text.
     */
    @JvmOverloads
    protected fun changeTitle(title: String = "", name: String = "") {
        if (tvTitle == null) {
            tvTitle = findViewById(R.id.tv_nav_title)
        }
        if (tvRight == null) {
            tvRight = findViewById(R.id.tv_nav_right)
        }
        if (title.isEmpty()) {
            tvTitle?.visibility = View.INVISIBLE
        } else {
            tvTitle?.visibility = View.VISIBLE
            tvTitle?.text = title
        }
        if (name.isEmpty()) {
            tvRight?.visibility = View.INVISIBLE
        } else {
            tvRight?.visibility = View.VISIBLE
            tvRight?.text = name
        }
    }

    /**
     * Hides with GONE, so the toolbar and divider free their space; both always change together.
     */
    protected fun setToolbarVisibility(isVisible: Boolean) {
        toolbar?.apply { visibility = if (isVisible) View.VISIBLE else View.GONE }
        findViewById<View>(R.id.divider).visibility =
            if (isVisible) View.VISIBLE else View.GONE
    }


    override fun setContentView(layoutId: Int) {
        // Inflated with no parent, so the XML root's layout params are dropped;
        // setContentView(View) applies MATCH_PARENT in both directions instead.
        val rootView = View.inflate(this, layoutId, null)
        setContentView(rootView)
    }

    override fun setContentView(view: View) {

        val parent = findViewById<LinearLayout>(R.id.content_layout)
        parent?.apply {
            // Appended after any views already in content_layout, so calling setContentView twice
            // stacks both layouts.
            addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            initToolbar()
        }


    }

    /**
     * Only the back icon is handled here; subclasses that override must call super to keep back
     * navigation.
     */
    open fun doClick(v: View) {
        when (v.id) {
            R.id.iv_nav_back -> {
                onBackPressed()
            }
        }
    }

    /**
     * Empty hook for subclasses to load a page of data.
     */
    @JvmOverloads
    protected open fun getData(index: Int = 0, isLoading: Boolean = false) {

    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Checks only on ACTION_DOWN and always passes the event on to super, so the tap still
        // reaches its target after the keyboard is hidden.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (isShouldHideInput(v, ev)) {
                // v is non-null here because isShouldHideInput returns true only when v is an
                // EditText.
                hideSoftInput(v!!.windowToken)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 根据event的xy坐标跟view的location及view的宽高比较，判断点击点是否在view内
     * @param v
     * @param event
     * @return
     */

    private fun isShouldHideInput(v: View?, event: MotionEvent): Boolean {
        if (v is EditText) {
            val leftTop = intArrayOf(0, 0)
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            val bottom = top + v.height
            val right = left + v.width
            // Bounds are exclusive: an EditText at window position (100, 200) sized 300×80 spans x
            // 100–400 and y 200–280, so a tap at (50, 250), or exactly on an edge such as x = 100,
            // counts as outside and hides the keyboard.
            return !(event.x > left && event.x < right
                    && event.y > top && event.y < bottom)
        }
        // 如果焦点不是EditText则忽略
        return false
    }

    /**
     * 隐藏软键盘
     */
    private fun hideSoftInput(token: IBinder?) {
        if (token != null) {
            val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    //endregion
    //region 通用方法

    override val iContext: Context
        get() = this

    /**
     * The activity serves as both context and lifecycle owner for view-event observers.
     */
    override val lifecycleOwner: LifecycleOwner
        get() = this

    override fun showLoading(msg: String) {
        // An empty message shows the dialog with its default text.
        if (msg.isEmpty()) {
            showLoadingDialog()
        } else {
            showLoadingDialog(msg)
        }
    }

    override fun dismissLoading() {
        cancelLoadingDialog()
    }

    override fun finishView() {
        // Closes through ActivityStack, which pops activities of this class, instead of calling
        // finish directly.
        ActivityStack.screenManager.popActivities(this.javaClass)
    }

    /**
     * These empty listener callbacks exist only so that subclasses can override the ones they
     * register for.
     */
    override fun afterTextChanged(s: Editable) {

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {

    }

    override fun onClick(v: View) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }
}
