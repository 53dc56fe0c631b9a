/*
 * Base fragment that hooks view models into the fragment lifecycle and gives subclasses shared
 * loading, finish and paging support. In onViewCreated it calls initViewModelEvent, registers
 * viewModel and each entry of viewModelList as lifecycle observers, and then calls initTitle. It
 * implements the text, radio group and compound button listener interfaces with empty bodies, so a
 * subclass overrides only the callbacks it needs. The adapter, layout manager and paging fields
 * are left for subclasses and their getData override to set and use.
 */
package com.zenvenor.base

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.zenvenor.common_ui.event.IBaseViewEventObserver
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.utils.cancelLoadingDialog
import com.zenvenor.utils.showLoadingDialog

import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimAdapterEx

/**
 * Because the fragment is itself each listener type, passing this to an EditText, RadioGroup or
 * CompoundButton routes events to the overrides below.
 */
open class BaseFragment : Fragment(),
    IBaseViewEventObserver,
    TextWatcher,
    RadioGroup.OnCheckedChangeListener,
    CompoundButton.OnCheckedChangeListener {

    //适配器
    lateinit var mAdapter: SlimAdapter
        /**
         * Subclasses may assign the adapter, but other code can only read it, and reading it
         * before assignment throws UninitializedPropertyAccessException.
         */
        protected set

    // 适配器【重叠】
    protected lateinit var mAdapterEx: SlimAdapterEx

    /**
     * None of the three layout managers is assigned here, so a subclass must set the one it uses
     * before reading it.
     */
    protected lateinit var linearLayoutManager: LinearLayoutManager
    protected lateinit var gridLayoutManager: GridLayoutManager
    protected lateinit var staggeredGridLayoutManager: StaggeredGridLayoutManager

    // 当前数据的页码
    protected var pageNum = 1
    // 列表数据的总页码
    protected var pageTotal = 1

    //是否加载下一页内容
    protected var isLoadingMore = false

    //当前点击of条目
    protected var mPosition = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViewModelEvent()
        viewModel?.let {
            // The observers are tied to the fragment's lifecycle, not the view's. Adding the same
            // instance again after the view is recreated has no effect on the registry.
            lifecycle.addObserver(it)
        }
        if (viewModelList.isNotEmpty()) {
            viewModelList.forEach {
                lifecycle.addObserver(it)
            }
        }

        //设置标题
        initTitle()
    }

    /**
     * Hook run at the end of onViewCreated, after the observers are registered, and empty by
     * default.
     */
    protected open fun initTitle() {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {}

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {}

    override val lifecycleOwner: LifecycleOwner
        get() = this

    /**
     * The non-null assertion means reading iContext while the fragment is not attached to a
     * context throws NullPointerException.
     */
    override val iContext: Context
        get() = context!!

    override fun showLoading(msg: String) {
        // An empty message calls the helper overload that takes no message, and nothing is shown
        // when the fragment has no activity.
        if (msg.isEmpty()) activity?.let { showLoadingDialog(it) }
        else activity?.let { showLoadingDialog(it, msg) }
    }

    override fun dismissLoading() {
        activity?.let { cancelLoadingDialog(it) }
    }

    override fun finishView() {
        activity?.let {
            // Asks ActivityStack to pop by the host activity's class, so the whole screen closes,
            // not just this fragment; nothing happens when detached.
            ActivityStack.screenManager.popActivities(it::class.java)
        }
    }

    /**
     * 获取数据,网络请求数据的接口放到此处
     *
     * @param index     页码
     * @param isLoading 是否为上拉加载
     */
    @JvmOverloads
    protected open fun getData(index: Int = 0, isLoading: Boolean = false) {}
}
