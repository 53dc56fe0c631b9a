/*
 * Registration step that verifies a phone number by SMS code. Tapping bt_yzm validates the number,
 * calls getCode, stores the number and returned value in mTel and mCode, and runs a 60-tick
 * countdown that keeps the button disabled. Tapping bt_next checks both fields, that a code was
 * requested, and that the number is unchanged, then calls checkPhone. On success it opens
 * RegisterDoneActivity.
 */
package com.zenvenor.hassan_food.login

import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.helper.isMobile
import com.zenvenor.common_ui.helper.textString
import com.zenvenor.hassan_food.R
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.getExtra
import com.zenvenor.utils.subscribeBy
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.LoginViewModel
import kotlinx.android.synthetic.main.activity_register_phone.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

class RegisterPhoneActivity : BaseActivity() {
    /**
     * Number the last successful code request was made for. It stays empty until getCode succeeds
     * and is compared against the field before checkPhone runs.
     */
    private var mTel:String = ""
    /**
     * Value emitted by a successful getCode. While it is empty no code has been requested, and
     * bt_next stops at a prompt.
     */
    private var mCode:String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_phone)
        initTitle("手机号")
    }

    override fun doClick(v: View) {
        super.doClick(v)
        when(v.id){
            R.id.bt_yzm->{
                when {
                    register_account.text.isBlank() -> {
                        register_account.requestFocus()
                        Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
                    }
                    !register_account.text.isMobile()-> {
                        register_account.requestFocus()
                        Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                    }
                    else->{
                        // Blank and format checks come first, so getCode only receives a non-blank
                        // number that passes isMobile.
                        viewModel.getCode(register_account.textString(),"1")
                                .bindLifeCycle(lifecycleOwner)
                                .subscribeByNoError(viewModel, onSuccess = {
                                    mTel = register_account.textString()
                                    mCode = it
                                    // 60-second resend countdown on the button
                                    viewModel.countDown(60)
                                            .bindLifeCycle(lifecycleOwner)
                                            .subscribeBy({
                                                // The label shows 60 minus the emitted value, so an
                                                // emission of 15 reads "45s后重试".
                                                bt_yzm.text = "${60-it}s后重试"
                                                // Set on every emission, so the button stays
                                                // disabled for the whole countdown.
                                                bt_yzm.isClickable = false
                                            },{
                                                // The second callback restores the label and
                                                // clickability so a new code can be requested.
                                                bt_yzm.text = "获取验证码"
                                                bt_yzm.isClickable = true
                                            })

                                })
                    }
                }
            }
            R.id.bt_next->{
                when {
                    register_account.text.isBlank() -> {
                        register_account.requestFocus()
                        Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
                    }
                    register_yzm.text.isBlank()->{
                        register_yzm.requestFocus()
                        Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                    }
                    !register_account.text.isMobile()-> {
                        register_account.requestFocus()
                        Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                    }
                    // This is checked after the field checks, so the prompt to fetch a code
                    // appears only once the inputs themselves are valid.
                    mCode.isEmpty()-> Toast.makeText(this, "请点击获取验证码", Toast.LENGTH_SHORT).show()
                    // Rejects a number edited after the code was sent.
                    register_account.textString() != mTel -> Toast.makeText(this, "手机号码不匹配，请重新获取验证码", Toast.LENGTH_SHORT).show()
                    else->{
                        // The typed code is verified by checkPhone, and mCode is never compared
                        // against it here.
                        viewModel.checkPhone(register_account.textString(),register_yzm.textString())
                                .bindLifeCycle(lifecycleOwner)
                                .subscribeByNoError(viewModel, onSuccess = {
                                    startActivity<RegisterDoneActivity>("phone" to mTel,"code" to getExtra(intent, "code"))
                                })
                    }
                }
            }
        }
    }

    /**
     * This is a getter, so getViewModel runs on every access to viewModel.
     */
    override val viewModel: LoginViewModel get() = getViewModel(LoginViewModel::class)

}
