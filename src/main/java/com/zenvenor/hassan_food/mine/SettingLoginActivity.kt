/*
 * Lets a signed-in user change their login password, with an SMS code sent to the phone number
 * stored in preferences. One button requests the code, keeps the returned value in mCode and
 * disables itself for a 60-second countdown. The other button checks the four fields in a fixed
 * order and then submits the change. On success it blanks the stored profile keys and marks the
 * user logged out. It then posts "quit" on two event channels, pops every activity except
 * MainActivity and opens LoginActivity.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import android.view.View
import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.isPasswordWithAndNumber
import com.zenvenor.common_ui.helper.setLogin
import com.zenvenor.common_ui.helper.textString
import com.zenvenor.hassan_food.MainActivity
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.login.LoginActivity
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeBy
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.SettingViewModel
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.android.synthetic.main.activity_setting_login.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SettingLoginActivity : BaseActivity() {
    /**
     * Holds the value returned by getCode and stays empty until a request succeeds. Only its
     * emptiness is checked, while the code sent to editPwd is the typed login_yzm text.
     */
    var mCode = ""
    override val viewModel: SettingViewModel get() = getViewModel<SettingViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_login)
        initTitle("修改登录密码")
    }

    override fun doClick(v: View) {
        super.doClick(v)
        when (v.id) {
            R.id.bt_yzm -> {
                // The phone number defaults to "" when none is stored, and the "2" argument is
                // passed to getCode as it stands.
                viewModel.getCode(PreferencesHelper.get(this, "phone", ""), "2")
                    .bindLifeCycle(lifecycleOwner)
                    .subscribeByNoError(viewModel, onSuccess = {
                        toast("已发送短信验证码至当前账号的手机上，请注意查收！")
                        mCode = it
                        viewModel.countDown(60).bindLifeCycle(lifecycleOwner).subscribeBy({
                            // Each countdown emission relabels and locks the button, so if it is
                            // 15 the label reads "45s后重试".
                            bt_yzm.text = "${60 - it}s后重试"
                            bt_yzm.isClickable = false
                        }, {
                            // The second callback restores the original label and lets the button
                            // be pressed again.
                            bt_yzm.text = "获取验证码"
                            bt_yzm.isClickable = true
                        })
                    })
            }
            R.id.bt_sure -> {
                // Checks stop at the first failure, and each blank check also focuses the
                // offending field.
                if (login_pwd.text.isBlank()) {
                    login_pwd.requestFocus()
                    toast("请输入原密码")
                    return
                }
                if (login_yzm.text.isBlank()) {
                    login_yzm.requestFocus()
                    toast("请输入验证码")
                    return
                }
                if (login_new.text.isBlank()) {
                    login_new.requestFocus()
                    toast("请输入新密码")
                    return
                }

                if (login_confirm.text.isBlank()) {
                    login_confirm.requestFocus()
                    toast("请再次输入新密码")
                    return
                }
                // Format checks come only after all four fields are non-empty, and the mCode check
                // sits between the old and new password format checks.
                if (!login_pwd.text.isPasswordWithAndNumber()) {
                    toast("请输入6~20位字母加数字组合原密码")
                    return
                }
                if (mCode.isEmpty()) {
                    toast("请点击获取验证码")
                    return
                }
                if (!login_new.text.isPasswordWithAndNumber()) {
                    toast("请输入6~20位字母加数字组合新密码")
                    return
                }
                // Compares the trimmed-or-raw strings via textString, so both fields must match
                // exactly as that helper returns them.
                if (login_new.textString != login_confirm.textString) {
                    toast("新密码输入不一致，请重新输入")
                    return
                }
                // Sends the stored userId with the old password, typed code, new password and type
                // "1".
                viewModel.editPwd(
                    "userid" to PreferencesHelper.get(this, "userId", ""),
                    "pwd" to login_pwd.textString,
                    "code" to login_yzm.textString,
                    "newpwd" to login_new.textString,
                    "type" to "1"
                ).bindLifeCycle(lifecycleOwner)
                    .subscribeByNoError(viewModel, onSuccess = {
                        toast("登录密码修改成功！")
                        // 清空本地保存的用户信息
                        "userId,nickName,shopName,headImg,shopId,balance,openId,realName,bankCard,bindId,bindImg,bindName,createData,password".split(
                            ","
                        ).forEach {
                            // Each listed key is overwritten with an empty string rather than
                            // removed.
                            PreferencesHelper.put(this, it, "")
                        }
                        setLogin(false)
                        LiveEventBus.get<String>("loginStatus").post("quit")
                        LiveEventBus.get<String>("mainLogin").post("quit")
                        ActivityStack.screenManager.popAllActivityExceptOne(MainActivity::class.java)
                        startActivity<LoginActivity>()
                    })
            }
        }
    }
}
