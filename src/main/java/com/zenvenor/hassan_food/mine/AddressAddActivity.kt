/*
 * Shows a form for creating or editing a delivery address and sends it through AdressViewModel.
 * The intent's "data" extra picks the mode: an empty id gives a blank form with a bottom save
 * button, and a present id pre-fills the fields, shows a delete control and saves from the title
 * bar instead. The province, city and area live in three fields that are filled by pre-fill or the
 * region dialog, and are sent with the text fields. Each successful add, edit or delete posts on
 * the "adress" and "adressConfirm" LiveEventBus channels and then pops this activity.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.zenvenor.base.BaseActivity
import com.zenvenor.base.addItems
import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.NameLengthFilter
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.dp2px
import com.zenvenor.common_ui.helper.isMobile
import com.zenvenor.common_ui.helper.textString
import com.zenvenor.hassan_food.R
import com.zenvenor.model.AreaData
import com.zenvenor.model.CommonData
import com.zenvenor.utils.DialogHelper
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.AdressViewModel
import com.allen.library.SuperTextView
import com.jakewharton.rxbinding3.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.util.concurrent.TimeUnit

class AddressAddActivity : BaseActivity() {

    /**
     * Address passed in through the intent; only its id and pre-fill fields are read.
     */
    private lateinit var mData: CommonData

    /**
     * Region parts chosen in the dialog or copied from mData; saving is refused while any of them
     * is empty.
     */
    private var mProvince = ""
    private var mCity = ""
    private var mArea = ""

    /**
     * Cached region tree for the picker, loaded on the first tap of the area row.
     */
    val areaList = arrayListOf<AreaData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_add)

        // A missing extra falls back to a fresh CommonData, and its id decides the mode below.
        mData = (intent.getSerializableExtra("data") ?: CommonData()) as CommonData
        if (mData.id.isEmpty()) {
            initTitle("新增收货地址")
        } else {
            initTitle("编辑收货地址", "保存")
            // The right title action is shown only in edit mode, so a tap on tv_nav_right in
            // doClick means "update an existing address".
            tvRight?.setTextColor(getColorEx(R.color.colorAccent))
            findViewById<Button>(R.id.bt_save).visibility = View.GONE
            findViewById<TextView>(R.id.adress_del).visibility = View.VISIBLE
            // Pre-fills after initTitle has run, so the listeners and filters are already attached
            // to the views being filled.
            initData()
        }
    }

    /**
     * Wiring is done here rather than in onCreate, and both branches of onCreate call initTitle,
     * so the listeners are set up in both modes.
     */
    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        resources.getDrawable(R.drawable.ic_adress_selector).apply {
            // setCompoundDrawables draws nothing for a drawable without bounds, so a 15dp square
            // is set before it is attached.
            setBounds(0, 0, dp2px(15f), dp2px(15f))
            findViewById<CheckBox>(R.id.adress_check).setCompoundDrawables(this, null, null, null)
        }
        findViewById<EditText>(R.id.adress_name).run { filters = arrayOf<InputFilter>(NameLengthFilter(20)) }
        // throttleFirst drops taps within one second of the last accepted one, so a double tap
        // can't open two dialogs or start two loads.
        findViewById<SuperTextView>(R.id.adress_area).clicks()
            .throttleFirst(1000L, TimeUnit.MILLISECONDS)
            .subscribe {
                // The list is fetched only while the cache is empty. If the response is empty, no
                // dialog opens, and the next tap tries again.
                if (areaList.isEmpty()) {
                    viewModel.getAreaList(this).bindLifeCycle(lifecycleOwner).subscribe {
                        areaList.addItems(it)
                        if (areaList.isNotEmpty()) showDialog()
                    }
                } else {
                    showDialog()
                }
            }
        findViewById<TextView>(R.id.adress_del).clicks()
            .throttleFirst(1000L, TimeUnit.MILLISECONDS)
            .subscribe {
                with(DialogHelper) {
                    // The delete request is sent only after the user confirms in the hint dialog.
                    this@AddressAddActivity.showHintDialog("删除地址", "确定要删除当前收货地址？", null, "删除") {
                        viewModel.delArea(mData.id).bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel, {
                            LiveEventBus.get<String>("adress").post("refresh")
                            // Listeners get the text "delete,<id>", so they can drop that entry
                            // without reloading.
                            LiveEventBus.get<String>("adressConfirm").post(listOf("delete", mData.id).joinToString(","))
                            ActivityStack.screenManager.popActivities(this@AddressAddActivity::class.java)
                        })
                    }
                }
            }
    }

    private fun initData() {
        findViewById<EditText>(R.id.adress_name).setText(mData.receiver)
        findViewById<EditText>(R.id.adress_phone).setText(mData.phone)
        findViewById<EditText>(R.id.adress_detail).setText(mData.address)
        // A type of "1" marks the default address, matching the "1"/"0" value sent back on save.
        findViewById<CheckBox>(R.id.adress_check).isChecked = mData.type == "1"
        mProvince = mData.pro
        mCity = mData.city
        mArea = mData.area
        findViewById<SuperTextView>(R.id.adress_area).setRightString("$mProvince $mCity $mArea")
    }

    /**
     * Opens the picker at the current selection. The callback overwrites all three region parts
     * and refreshes the row text, and its last three arguments are ignored.
     */
    fun showDialog() {
        with(DialogHelper) {
            this@AddressAddActivity.showCityDialog(null, areaList, mProvince, mCity, mArea) { province, city, area, _, _, _ ->
                mProvince = province
                mCity = city
                mArea = area
                findViewById<SuperTextView>(R.id.adress_area).setRightString("$mProvince $mCity $mArea")
            }
        }
    }

    /**
     * The bottom button and the title action share this validation. Checks run in order, and the
     * first failure focuses its field (if it has one), shows a toast and returns.
     */
    override fun doClick(v: View) {
        super.doClick(v)
        when (v.id) {
            R.id.bt_save, R.id.tv_nav_right -> {
                if (findViewById<EditText>(R.id.adress_name).text.isBlank()) {
                    findViewById<EditText>(R.id.adress_name).requestFocus()
                    Toast.makeText(this, "请填写收货人", Toast.LENGTH_SHORT).show()
                    return
                }
                // The phone check here only rejects an empty field. The format check runs last,
                // after the region and detail checks.
                if (findViewById<EditText>(R.id.adress_phone).text.isEmpty()) {
                    findViewById<EditText>(R.id.adress_phone).requestFocus()
                    Toast.makeText(this, "请填写收货人电话", Toast.LENGTH_SHORT).show()
                    return
                }
                if (mProvince.isEmpty() || mCity.isEmpty() || mArea.isEmpty()) {
                    Toast.makeText(this, "请选择所在地区", Toast.LENGTH_SHORT).show()
                    return
                }
                if (findViewById<EditText>(R.id.adress_detail).text.isBlank()) {
                    findViewById<EditText>(R.id.adress_detail).requestFocus()
                    Toast.makeText(this, "请输入详细地址信息", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!findViewById<EditText>(R.id.adress_phone).text.isMobile()) {
                    findViewById<EditText>(R.id.adress_phone).requestFocus()
                    Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
                    return
                }
                // The tapped view chooses the request: bt_save adds a new record, and tv_nav_right
                // edits mData.id.
                when (v.id) {
                    R.id.bt_save -> {
                        viewModel.addArea(
                            "userid" to PreferencesHelper.get(this, "userId", ""),
                            "receiver" to findViewById<EditText>(R.id.adress_name).textString(),
                            "phone" to findViewById<EditText>(R.id.adress_phone).textString(),
                            "pro" to mProvince,
                            "city" to mCity,
                            "area" to mArea,
                            "address" to findViewById<EditText>(R.id.adress_detail).textString(),
                            "type" to if (findViewById<CheckBox>(R.id.adress_check).isChecked) "1" else "0"
                        ).bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel, {
                            LiveEventBus.get<String>("adress").post("refresh")
                            // Add sends a bare "add", with no id, to confirm listeners.
                            LiveEventBus.get<String>("adressConfirm").post("add")
                            ActivityStack.screenManager.popActivities(this::class.java)
                        })
                    }
                    R.id.tv_nav_right -> {
                        viewModel.editArea(
                            "id" to mData.id,
                            "userid" to PreferencesHelper.get(this, "userId", ""),
                            "receiver" to findViewById<EditText>(R.id.adress_name).textString(),
                            "phone" to findViewById<EditText>(R.id.adress_phone).textString(),
                            "pro" to mProvince,
                            "city" to mCity,
                            "area" to mArea,
                            "address" to findViewById<EditText>(R.id.adress_detail).textString(),
                            "type" to if (findViewById<CheckBox>(R.id.adress_check).isChecked) "1" else "0"
                        ).bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel, {
                            LiveEventBus.get<String>("adress").post("refresh")
                            // Read again in the success callback, so the message uses the text
                            // that is in the field at that point.
                            val detail = findViewById<EditText>(R.id.adress_detail).textString()
                            // Sends "modify,id,name,phone,address" joined with commas. The region
                            // was validated as non-empty, so each contains check tests real text.
                            // For example, with province A, city B, area C and detail "X Rd", the
                            // address sent is "ABCX Rd", but a detail that already contains "B" is
                            // sent as it is.
                            LiveEventBus.get<String>("adressConfirm").post(
                                listOf("modify", mData.id,
                                    findViewById<EditText>(R.id.adress_name).textString(),
                                    findViewById<EditText>(R.id.adress_phone).textString(),
                                    // prefix the region unless the detail already mentions part of it
                                    if (detail.contains(mProvince) || detail.contains(mCity) ||
                                        detail.contains(mArea)) detail else mProvince + mCity + mArea + detail
                                ).joinToString(","))
                            ActivityStack.screenManager.popActivities(this::class.java)
                        })
                    }
                }
            }
        }
    }

    /**
     * Resolved through Koin's getViewModel on each access, which returns the instance held for
     * this activity.
     */
    override val viewModel: AdressViewModel get() = getViewModel()
}
