/*
 * Screen for resetting the payment password from a real name, ID number, SMS code and a new
 * password typed twice. doClick serves two buttons. bt_yzm asks the view model for a code for the
 * phone stored in preferences, keeps the result in mCode and starts a 60-step countdown that
 * blocks the button. bt_sure checks the fields in a fixed order and calls resetPay only once a
 * code has been fetched. On success the password is saved to preferences and activities of this
 * class are popped from ActivityStack.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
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
import com.zenvenor.utils.subscribeBy
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.SettingViewModel
import kotlinx.android.synthetic.main.activity_setting_forget.*
import org.koin.androidx.viewmodel.ext.android.getViewModel as getKoinViewModel

class SettingForgetActivity : BaseActivity() {

    /**
     * Holds the value returned by getCode and stays empty until that call succeeds. bt_sure
     * refuses to submit while it is empty. It is only tested for emptiness, never compared with
     * the typed code.
     */
    private var mCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_forget)
        initTitle("找回支付密码")
    }

    /**
     * onCreate calls this after setContentView, so the synthetic views it touches already exist.
     */
    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        forget_name.filters = arrayOf(NameLengthFilter(16))
        forget_new.transformationMethod = PasswordTransformationMethod.getInstance()
        forget_confirm.transformationMethod = PasswordTransformationMethod.getInstance()
    }

    /**
     * Resolved through Koin on each access of the property.
     */
    override val viewModel: SettingViewModel get() = getKoinViewModel()

    override fun doClick(v: View) {
        super.doClick(v)
        when (v.id) {
            R.id.bt_sure -> {
                // The checks stop at the first failure, so missing fields are reported before the
                // ID format, and a missing code fetch before password length and mismatch. The
                // name and ID use isBlank, so whitespace-only input counts as missing; the other
                // fields use isEmpty.
                if(forget_name.text.isBlank()){
                    forget_name.requestFocus()
                    Toast.makeText(this, "请输入真实姓名", Toast.LENGTH_SHORT).show()
                }else if(forget_id.text.isBlank()){
                    forget_id.requestFocus()
                    Toast.makeText(this, "请输入身份证号码", Toast.LENGTH_SHORT).show()
                }else if(forget_yzm.text.isEmpty()){
                    forget_yzm.requestFocus()
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                }else if(forget_new.text.isEmpty()){
                    forget_new.requestFocus()
                    Toast.makeText(this, "请输入新支付密码", Toast.LENGTH_SHORT).show()
                }else if(forget_confirm.text.isEmpty()){
                    forget_confirm.requestFocus()
                    Toast.makeText(this, "请再次输入新支付密码", Toast.LENGTH_SHORT).show()
                }else if(!CommonUtil.IDCardValidate(forget_id.textString())){
                    forget_id.requestFocus()
                    Toast.makeText(this, "请输入正确的身份证号码", Toast.LENGTH_SHORT).show()
                }else if(mCode.isEmpty()){
                    Toast.makeText(this, "请点击获取验证码", Toast.LENGTH_SHORT).show()
                }else if(forget_new.text.length < 6){
                    Toast.makeText(this, "请输入6位数字支付密码", Toast.LENGTH_SHORT).show()
                }else if(forget_new.textString() != forget_confirm.textString()){
                    Toast.makeText(this, "支付密码输入不一致，请重新输入", Toast.LENGTH_SHORT).show()
                }else{
                    // The user id is read from preferences with an empty default, and the ID
                    // number goes through the toUpperCase extension.
                    viewModel.resetPay("id" to PreferencesHelper.get(this, "userId", ""), "realname" to forget_name.textString(),
                        "idno" to forget_id.toUpperCase(), "code" to forget_yzm.textString(), "paypwd" to forget_new.textString())
                        .bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel, {
                        Toast.makeText(this@SettingForgetActivity, "支付密码重置成功！", Toast.LENGTH_SHORT).show()
                        val password = forget_new.textString()
                        // A password equal to the text "null" is saved as an empty string.
                        PreferencesHelper.put(this@SettingForgetActivity, "password", if (password == "null") "" else password)
                        ActivityStack.getScreenManager().popActivities(this@SettingForgetActivity.javaClass)
                    })
                }
            }
            R.id.bt_yzm -> {
                // The phone number comes from preferences and is empty if it was never stored.
                viewModel.getCode(PreferencesHelper.get(this, "phone", ""), "2")
                        .bindLifeCycle(lifecycleOwner)
                        .subscribeByNoError(viewModel, {
                            Toast.makeText(this@SettingForgetActivity, "已发送短信验证码至当前账号的手机上，请注意查收！", Toast.LENGTH_SHORT).show()
                            mCode = it
                            // The first callback runs for each emitted value and labels the button
                            // with 60 minus that value, so 1 shows 59s. The second callback
                            // restores the original label and makes the button clickable again.
                            viewModel.countDown(60).bindLifeCycle(lifecycleOwner).subscribeBy({
                                bt_yzm.text = "${60 - it}s后重试"
                                bt_yzm.isClickable = false
                            }, {
                                bt_yzm.text = "获取验证码"
                                bt_yzm.isClickable = true
                            })
                        })
            }
        }
    }
}
