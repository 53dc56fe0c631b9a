/*
 * Real-name verification screen that collects a name, an ID card number and a payment password,
 * validates them locally, then submits them through the view model. The password field starts
 * masked, and an eye icon toggles its visibility, with isOpen tracking the current mode. On
 * success, the entered name is saved to preferences and the activity is popped from the stack.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import android.text.InputFilter
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Toast

import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.CommonUtil
import com.zenvenor.common_ui.helper.NameLengthFilter
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.textString
import com.zenvenor.common_ui.helper.toUpperCase
import com.zenvenor.hassan_food.R
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.SettingViewModel
import com.jakewharton.rxbinding3.view.clicks

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_real.*
import org.koin.androidx.viewmodel.ext.android.getViewModel

class RealActivity : BaseActivity() {

    /**
     * True while the password is shown in plain text; it starts false to match the masked
     * transformation set in initTitle.
     */
    private var isOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_real)
        initTitle("实名认证")
    }

    /**
     * The field setup here uses the synthetic views, so it depends on setContentView having run
     * first, as it does in onCreate.
     */
    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        real_name.filters = arrayOf<InputFilter>(NameLengthFilter(16))
        real_pwd.transformationMethod = PasswordTransformationMethod.getInstance()
        // throttleFirst ignores taps within 300 ms of the last accepted one, so a quick double tap
        // cannot flip the mode twice.
        real_eye.clicks().throttleFirst(300, TimeUnit.MILLISECONDS).subscribe {
            if (isOpen) {
                real_pwd.transformationMethod = PasswordTransformationMethod.getInstance()
                real_eye.setImageResource(R.mipmap.icon_close)
                isOpen = false
            } else {
                real_pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
                real_eye.setImageResource(R.mipmap.icon_open)
                isOpen = true
            }
            //切换显示方式后把光标移到末尾
            real_pwd.setSelection(real_pwd.text.length)
        }
    }

    override fun doClick(v: View) {
        super.doClick(v)
        when (v.id) {
            R.id.bt_sure -> {
                // The checks run in a fixed order: empty name, empty ID, empty password, ID
                // format, then password length. The first failure shows a toast and returns
                // without submitting.
                if (real_name.text.isNullOrBlank()) {
                    real_name.requestFocus()
                    Toast.makeText(this, "请输入真实姓名", Toast.LENGTH_SHORT).show()
                    return
                }
                if (real_card.text.isNullOrBlank()) {
                    real_card.requestFocus()
                    Toast.makeText(this, "请输入身份证号码", Toast.LENGTH_SHORT).show()
                    return
                }
                if (real_pwd.text.isNullOrEmpty()) {
                    real_pwd.requestFocus()
                    Toast.makeText(this, "请输入支付密码", Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                if (!CommonUtil.IDCardValidate(real_card.textString())) {
                    real_card.requestFocus()
                    Toast.makeText(this, "请输入正确的身份证号码", Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                // Only the length is tested, so a 5-character entry is rejected and any entry of 6
                // or more characters passes.
                if (real_pwd.text.length < 6) {
                    Toast.makeText(this, "请输入6位数字支付密码", Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                // The ID number is sent through the toUpperCase extension. bindLifeCycle ties the
                // request to the lifecycle owner, and only onSuccess is handled here.
                viewModel.identity(
                    "userid" to PreferencesHelper.get(this, "userId", ""),
                    "realname" to real_name.textString(),
                    "idno" to real_card.toUpperCase(),
                    "paymentps" to real_pwd.textString()
                ).bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel, onSuccess = {
                    Toast.makeText(this, "实名认证提交成功！", Toast.LENGTH_SHORT)
                        .show()
                    //"null" 字符串按空值保存
                    PreferencesHelper.put(this, "realName", real_name.textString().let {
                        if (it == "null") "" else it
                    })
                    ActivityStack.screenManager.popActivities(this.javaClass)
                })
            }
        }
    }

    /**
     * The getter calls getViewModel on every access; Koin returns the instance scoped to this
     * activity.
     */
    override val viewModel: SettingViewModel get() {
        return getViewModel(SettingViewModel::class)
    }
}
