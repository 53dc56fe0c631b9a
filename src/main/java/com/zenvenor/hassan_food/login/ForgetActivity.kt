/*
 * Drives a password-reset screen in which the user requests a verification code for a phone number
 * and then submits that number, the typed code and a new password. Both actions enter through
 * doClick, which validates the fields and then calls LoginViewModel. Each request is bound to the
 * activity lifecycle. A successful code request records the phone number and the returned code in
 * mTel and mCode. The reset step reads that state, so it only proceeds once a code request has
 * succeeded for the same number.
 */
package com.zenvenor.hassan_food.login

import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.isMobile
import com.zenvenor.common_ui.helper.isPasswordWithAndNumber
import com.zenvenor.common_ui.helper.textString
import com.zenvenor.hassan_food.R
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeBy
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.LoginViewModel

import kotlinx.android.synthetic.main.activity_forget.*

import org.koin.androidx.viewmodel.ext.android.getViewModel

class ForgetActivity : BaseActivity() {
    /**
     * Phone number that the last successful code request was sent for; it stays empty until one
     * succeeds.
     */
    private var mTel = ""
    /**
     * Value returned by the last successful code request; the reset step only checks whether it is
     * non-empty, and sends the typed code instead.
     */
    private var mCode = ""
    /**
     * The getter calls getViewModel() on every access rather than storing the result in a field.
     */
    override val viewModel: LoginViewModel
        get() = getViewModel()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget)
        initTitle("找回密码")
    }

    /**
     * Branches on the clicked view id; any failed check shows a toast and returns before a network
     * call is made.
     */
    override fun doClick(v: View) {
        super.doClick(v)
        when (v.id) {
            R.id.bt_yzm -> {//获取验证码
                if (forget_account.text.isBlank()) {
                    forget_account.requestFocus()
                    Toast.makeText(this@ForgetActivity, "请输入手机号", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!forget_account.text.isMobile()) {
                    forget_account.requestFocus()
                    Toast.makeText(this@ForgetActivity, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                    return
                }
                // The string "2" is passed through unchanged, and the number is re-read from the
                // field only after success, so mTel holds the text at that moment.
                viewModel.getCode(forget_account.textString(), "2")
                    .bindLifeCycle(owner = lifecycleOwner)
                    .subscribeByNoError(viewModel, onSuccess = { yzm ->
                        mTel = forget_account.textString()
                        mCode = yzm
                        viewModel.countDown(60).bindLifeCycle(owner = lifecycleOwner)
                            .subscribeBy(onNext = {
                                bt_yzm.text = "${60 - it}s后重试"
                                bt_yzm.isClickable = false
                            }, onComplete = {
                                bt_yzm.text = "获取验证码"
                                bt_yzm.isClickable = true
                            })
                    })
            }
            // Blank checks run first, in field order, so focus lands on the first empty field
            // before format checks run.
            R.id.bt_sure -> {//确定
                if (forget_account.text.isBlank()) {
                    forget_account.requestFocus()
                    Toast.makeText(this@ForgetActivity, "请输入手机号", Toast.LENGTH_SHORT).show()
                    return
                }
                if (forget_yzm.text.isBlank()) {
                    forget_yzm.requestFocus()
                    Toast.makeText(this@ForgetActivity, "请输入验证码", Toast.LENGTH_SHORT).show()
                    return
                }
                if (forget_pwd.text.isBlank()) {
                    forget_pwd.requestFocus()
                    Toast.makeText(this@ForgetActivity, "请输入新密码", Toast.LENGTH_SHORT).show()
                    return
                }
                if (forget_confirm.text.isBlank()) {
                    forget_confirm.requestFocus()
                    Toast.makeText(this@ForgetActivity, "请再次输入新密码", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!forget_account.text.isMobile()) {
                    forget_account.requestFocus()
                    Toast.makeText(this@ForgetActivity, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                    return
                }
                // Stops a reset attempt when no code request has succeeded yet on this screen.
                if (mCode.length == 0) {
                    Toast.makeText(this@ForgetActivity, "请点击获取验证码", Toast.LENGTH_SHORT).show()
                    return
                }
                // Rejects the reset if the number was edited after the code was sent, for example
                // when the code went to one number and the field now holds another.
                if (forget_account.textString() != mTel) {
                    Toast.makeText(this@ForgetActivity, "手机号码不匹配，请重新获取验证码", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!forget_pwd.text.isPasswordWithAndNumber()) {
                    Toast.makeText(
                        this@ForgetActivity,
                        "密码应设置为6~20位字母加数字组合",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // Compared after the format check, so a mismatch is only reported for a new
                // password that already passes that check.
                if (forget_pwd.textString() != forget_confirm.textString()) {
                    Toast.makeText(this@ForgetActivity, "密码输入不一致，请重新输入", Toast.LENGTH_SHORT).show()
                    return
                }
                // On success, shows a toast and hands this activity's class to
                // ActivityStack.popActivities.
                viewModel.resetPwd(
                    forget_account.textString(),
                    forget_yzm.textString(),
                    forget_pwd.textString()
                ).bindLifeCycle(owner = lifecycleOwner)
                    .subscribeByNoError(viewModel, onSuccess = {
                        Toast.makeText(this@ForgetActivity, "登录密码重置成功！", Toast.LENGTH_SHORT).show()
                        ActivityStack.getScreenManager().popActivities(this@ForgetActivity::class.java)
                    })
            }
        }
    }
}
