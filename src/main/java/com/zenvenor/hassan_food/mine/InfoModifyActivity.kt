/*
 * Lets the user edit either their nickname or their shop name, depending on the "type" intent
 * extra ("1" for nickname, "2" for shop name, anything else gives a generic title with no
 * prefill). onCreate picks the title and calls initTitle, which sets a 20-length filter and
 * prefills the field from the stored preference for that type. On the confirm button, doClick
 * sends the text through SettingViewModel.editInfo with the stored user id. The success block
 * writes the new value back to the same preference key and pops this activity. Blank input instead
 * shows a type-specific toast and refocuses the field.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Toast
import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.NameLengthFilter
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.textString
import com.zenvenor.hassan_food.R
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.getExtra
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.SettingViewModel
import kotlinx.android.synthetic.main.activity_info_modify.*
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * 修改信息页
 */
class InfoModifyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_modify)

        // The "type" extra decides the title here and is read again in initTitle and doClick, so
        // all three must agree on the same codes.
        when (getExtra(intent, "type")) {
            "1" -> initTitle("修改昵称")
            "2" -> initTitle("修改店铺名称")
            else -> initTitle("修改名称")
        }

        // Focus starts on the name field, after initTitle has already prefilled it.
        info_name.requestFocus()
    }


    override fun initTitle(
        title: String,
        name: String,
        divider: Boolean
    ) {
        super.initTitle(title, name, divider)
        // Replaces any existing filters, so NameLengthFilter(20) is the only filter on the field.
        info_name.filters = arrayOf<InputFilter>(NameLengthFilter(20))
        when (getExtra(intent, "type")) {
            "1" -> {
                info_name.hint = "请输入昵称"
                // Prefills from the "nickName" preference, or "" if it is not stored; the same key
                // is written in doClick after a successful save.
                info_name.setText(PreferencesHelper.get(this, "nickName", ""))
                // Moves the cursor to the end of the prefilled text, so typing appends rather than
                // inserting at the start.
                info_name.setSelection(info_name.text.length)
            }
            "2" -> {
                info_name.hint = "请输入店铺名称"
                info_name.setText(PreferencesHelper.get(this, "shopName", ""))
                info_name.setSelection(info_name.text.length)
            }
        }
    }

    override fun doClick(v: View) {
        super.doClick(v)
        when (v.id) {
            // isNullOrBlank treats whitespace-only input as empty, so "   " takes the toast branch
            // and no request is sent.
            R.id.bt_sure -> if (!info_name.text.isNullOrBlank()) {
                // A type other than "1" or "2" does nothing on confirm, because neither branch
                // matches and there is no else.
                when (getExtra(intent, "type")) {
                    "1" -> {
                        // The request pairs "userid" with the stored "userId" preference and the
                        // field text under "nick"; the block after it persists the value locally
                        // and closes the page.
                        subscribeByNoError(
                                viewModel.editInfo(
                                        "userid" to PreferencesHelper.get(
                                                this,
                                                "userId",
                                                ""
                                        ),
                                        "nick" to info_name.textString
                                ).bindLifeCycle(lifecycleOwner), viewModel
                        ) {
                            //保存
                            PreferencesHelper.put(
                                    this,
                                    "nickName",
                                    if (info_name.textString == "null") "" else info_name.textString
                            )
                            // Pops this activity from the app's own stack only after the local
                            // preference has been updated.
                            ActivityStack.screenManager.popActivities(InfoModifyActivity::class.java)
                        }
                    }
                    "2" -> {
                        // Same flow as the nickname branch, but the text goes under "shopname" and
                        // is saved to the "shopName" preference.
                        subscribeByNoError(
                                viewModel.editInfo(
                                        "userid" to PreferencesHelper.get(
                                                this,
                                                "userId",
                                                ""
                                        ),
                                        "shopname" to info_name.textString
                                ).bindLifeCycle(lifecycleOwner), viewModel
                        ) {
                            //保存
                            PreferencesHelper.put(
                                    this,
                                    "shopName",
                                    if (info_name.textString == "null") "" else info_name.textString
                            )
                            ActivityStack.screenManager.popActivities(InfoModifyActivity::class.java)
                        }
                    }
                }

            } else {
                info_name.requestFocus()
                // The toast message follows the same type codes as the hint set in initTitle.
                val tip = when (getExtra(intent, "type")) {
                    "1" -> "请输入昵称"
                    "2" -> "请输入店铺名称"
                    else -> "请输入名称"
                }
                Toast.makeText(
                    this,
                    tip, Toast.LENGTH_SHORT
                ).show()
            }


        }
    }

    /**
     * Resolved through Koin's getViewModel each time the property is read.
     */
    override val viewModel: SettingViewModel get() = getViewModel<SettingViewModel>()

}
