/*
 * Runs the screen for changing the payment password: it masks the three password fields, requests
 * an SMS code for the phone number stored in preferences, and locks the code button during a
 * 60-step countdown. It also checks the form and submits the change through SettingViewModel. The
 * value returned by getCode is stored in mCode, and confirming is refused while mCode is empty, so
 * a code request must succeed first. After a successful change, this activity's class is passed to
 * ActivityStack.screenManager.popActivities.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.View
import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.textString
import com.zenvenor.hassan_food.R
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeBy
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.SettingViewModel
import com.jakewharton.rxbinding3.view.clicks
import kotlinx.android.synthetic.main.activity_setting_pay.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.util.concurrent.TimeUnit

class SettingPayActivity : BaseActivity() {
    /**
     * Stays empty until getCode emits; the confirm branch only checks that it is non-empty and
     * never compares it with the code typed into pay_yzm.
     */
    var mCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_pay)
        // The field setup lives in the initTitle override, so it runs here, after setContentView
        // has created the views it uses.
        initTitle("修改支付密码")
    }

    override fun initTitle(
        title: String,
        name: String,
        divider: Boolean
    ) {
        super.initTitle(title, name, divider)

        pay_pwd.transformationMethod = PasswordTransformationMethod.getInstance()
        pay_new.transformationMethod = PasswordTransformationMethod.getInstance()
        pay_confirm.transformationMethod = PasswordTransformationMethod.getInstance()

        // throttleFirst keeps the first click and drops any others within the next 1000 ms, so a
        // quick double tap opens SettingForgetActivity once.
        pay_forget.clicks().throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe {
            startActivity<SettingForgetActivity>()
        }

    }

    override fun doClick(v: View) {
        super.doClick(v)

        when (v.id) {
            //----------------------------获取验证码-------------------------------
            R.id.bt_yzm -> {
                viewModel.getCode(PreferencesHelper.get(this, "phone", ""), "2")
                    .bindLifeCycle(lifecycleOwner)
                    .subscribeByNoError(viewModel, {
                        toast("已发送短信验证码至当前账号的手机上，请注意查收！")
                        mCode = it
                        // Each tick shows 60 minus the emitted value, so an emitted 1 reads
                        // "59s后重试", and the button stays unclickable; the second callback restores
                        // the label and clickability.
                        viewModel.countDown(60)
                            .bindLifeCycle(lifecycleOwner)
                            .subscribeBy({
                                bt_yzm.text = "${(60 - it)}s后重试"
                                bt_yzm.isClickable = false
                            }, {
                                bt_yzm.text = "获取验证码"
                                bt_yzm.isClickable = true
                            })
                    })
            }
            //----------------------------确认修改-------------------------------
            R.id.bt_sure -> {
                // Blank fields are checked first, each moving focus to the empty field. The later
                // length checks only set a minimum, so a 7-character entry passes them.
                if (pay_pwd.text.isBlank()) {
                    pay_pwd.requestFocus()
                    toast("请输入原支付密码")
                    return
                }
                if (pay_yzm.text.isBlank()) {
                    pay_yzm.requestFocus()
                    toast("请输入验证码")
                    return
                }
                if (pay_new.text.isBlank()) {
                    pay_new.requestFocus()
                    toast("请输入新支付密码")
                    return
                }
                if (pay_confirm.text.isBlank()) {
                    pay_confirm.requestFocus()
                    toast("请再次输入新支付密码")
                    return
                }
                if (pay_pwd.text.length < 6) {
                    toast("请输入6位原数字支付密码")
                    return
                }
                if (mCode.isEmpty()) {
                    toast("请点击获取验证码")
                    return
                }
                if (pay_new.text.length < 6) {
                    toast("请输入6位新数字支付密码")
                    return
                }
                if (pay_new.textString() != pay_confirm.textString()) {
                    toast("新支付密码输入不一致，请重新输入")
                    return
                }
                // The same "2" type value sent with the code request goes with the old password,
                // the typed code and the new password.
                viewModel.editPwd(
                    "userid" to PreferencesHelper.get(this, "userId", ""),
                    "pwd" to pay_pwd.textString(),
                    "code" to pay_yzm.textString(),
                    "newpwd" to pay_new.textString(),
                    "type" to "2"
                )
                    .bindLifeCycle(lifecycleOwner)
                    .subscribeByNoError(viewModel, {
                        toast("支付密码修改成功！")
                        ActivityStack.screenManager.popActivities(this::class.java)
                    })
            }
        }
    }

    /**
     * The getter calls getViewModel on every access, and Koin returns the instance already held
     * for this activity.
     */
    override val viewModel get() = getViewModel<SettingViewModel>()
}
