/*
 * Lets the user change the account's phone number: the stored number is shown read-only, a
 * verification code is requested for the old and the new number, and both numbers with their typed
 * codes are submitted. All clicks go through doClick. The two code-request branches record which
 * number each code was requested for and the response in the four fields. The confirm branch
 * submits only if both codes were requested and the numbers still match those records. On success
 * it caches the new number, blanks the cached account fields, marks the user logged out, posts
 * quit events, pops every activity except MainActivity and opens LoginActivity.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.isMobile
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
import kotlinx.android.synthetic.main.activity_setting_phone.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SettingPhoneActivity : BaseActivity() {

    //当前原手机号
    private var mTelOld = ""

    //当前新手机号
    private var mTelNew = ""

    //原手机号验证码请求的应答，非空即已获取（验证码由服务端校验）
    private var mCodeOld = ""

    //新手机号验证码请求的应答，非空即已获取（验证码由服务端校验）
    private var mCodeNew = ""

    /**
     * Resolved through Koin's getViewModel, so every getCode, countDown and editPhone stream below
     * comes from the activity's SettingViewModel.
     */
    override val viewModel: SettingViewModel
            get() = getViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_phone)
        // Runs the initTitle override below, after setContentView, so phone_old already exists
        // when it is filled.
        initTitle("修改手机号")
    }

    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        // Prefills the old number from the cached "phone" preference, or empty if none is stored,
        // and puts the cursor at its end.
        phone_old.setText(PreferencesHelper[this, "phone", ""])
        phone_old.setSelection(phone_old.text.length)
        // Not focusable, so the old number stays whatever was cached and the user cannot type a
        // different one.
        phone_old.isFocusable = false
    }

    /**
     * Every validation failure below shows a toast and returns before any request is made.
     */
    override fun doClick(v: View): Unit {
        super.doClick(v)
        when (v.id) {
            R.id.bt_yzm01 -> {
                if (phone_old.text.isNullOrBlank()) {
                    phone_old.requestFocus()
                    Toast.makeText(this, "请输入原手机号", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!phone_old.text.isMobile()) {
                    phone_old.requestFocus()
                    Toast.makeText(this, "请输入正确的原手机号", Toast.LENGTH_SHORT).show()
                    return
                }
                // The number is only recorded once the code request succeeds, so a failed request
                // leaves mTelOld and mCodeOld unchanged and confirm still refuses.
                viewModel.getCode(phone_old.textString(), "3")
                        .bindLifeCycle(lifecycleOwner)
                        .subscribeByNoError(viewModel, {
                            mTelOld = phone_old.textString()
                            mCodeOld = it
                            // Each tick shows 60 minus the tick value, so a tick of 5 reads
                            // "55s后重试", and blocks clicks. The second callback resets the label
                            // and makes the button clickable again.
                            viewModel.countDown(60)
                                    .bindLifeCycle(lifecycleOwner)
                                    .subscribeBy({
                                        bt_yzm01.text = "${60 - it}s后重试"
                                        bt_yzm01.isClickable = false
                                    }, {
                                        bt_yzm01.text = "获取验证码"
                                        bt_yzm01.isClickable = true
                                    })
                        })
            }

            R.id.bt_yzm02 -> {
                if (phone_new.text.isNullOrBlank()) {
                    phone_new.requestFocus()
                    Toast.makeText(this, "请输入新手机号", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!phone_new.text.isMobile()) {
                    phone_new.requestFocus()
                    Toast.makeText(this, "请输入正确的新手机号", Toast.LENGTH_SHORT).show()
                    return
                }
                // Same flow as the old number, but phone_new stays editable.
                viewModel.getCode(phone_new.textString(), "3")
                        .bindLifeCycle(lifecycleOwner)
                        .subscribeByNoError(viewModel, {
                            // The number is read from the field when the response arrives, and
                            // confirm compares the field against this value.
                            mTelNew = phone_new.textString()
                            mCodeNew = it
                            viewModel.countDown(60)
                                    .bindLifeCycle(lifecycleOwner)
                                    .subscribeBy({
                                        bt_yzm02.text = "${60 - it}s后重试"
                                        bt_yzm02.isClickable = false
                                    }, {
                                        bt_yzm02.text = "获取验证码"
                                        bt_yzm02.isClickable = true
                                    })
                        })
            }

            // All four fields are checked for emptiness first, then the old number's format, code
            // and match, then the same for the new number, so the first problem found is the only
            // one reported.
            R.id.bt_sure -> {
                if (phone_old.text.isNullOrBlank()) {
                    phone_old.requestFocus()
                    Toast.makeText(this, "请输入原手机号", Toast.LENGTH_SHORT).show()
                    return
                }
                if (phone_yzm01.text.isNullOrBlank()) {
                    phone_yzm01.requestFocus()
                    Toast.makeText(this, "请输入原手机验证码", Toast.LENGTH_SHORT).show()
                    return
                }
                if (phone_new.text.isNullOrBlank()) {
                    phone_new.requestFocus()
                    Toast.makeText(this, "请输入新手机号", Toast.LENGTH_SHORT).show()
                    return
                }
                if (phone_yzm02.text.isNullOrBlank()) {
                    phone_yzm02.requestFocus()
                    Toast.makeText(this, "请输入新手机验证码", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!phone_old.text.isMobile()) {
                    phone_old.requestFocus()
                    Toast.makeText(this, "请输入正确的原手机号", Toast.LENGTH_SHORT).show()
                    return
                }
                // Empty means no code request for the old number has succeeded since the screen
                // opened.
                if (mCodeOld.isEmpty()) {
                    Toast.makeText(this, "请点击获取原手机验证码", Toast.LENGTH_SHORT).show()
                    return
                }
                // Rejects submitting if the number typed now differs from the one the code was
                // sent to.
                if (phone_old.textString() != mTelOld) {
                    Toast.makeText(this, "原手机号码不匹配，请重新获取验证码", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!phone_new.text.isMobile()) {
                    phone_new.requestFocus()
                    Toast.makeText(this, "请输入正确的新手机号", Toast.LENGTH_SHORT).show()
                    return
                }
                // Empty means no code request for the new number has succeeded yet.
                if (mCodeNew.isEmpty()) {
                    Toast.makeText(this, "请点击获取新手机验证码", Toast.LENGTH_SHORT).show()
                    return
                }
                // Catches a new number edited after its code was requested, so the typed code
                // belongs to a different number.
                if (phone_new.textString() != mTelNew) {
                    Toast.makeText(this, "新手机号码不匹配，请重新获取验证码", Toast.LENGTH_SHORT).show()
                    return
                }
                // The codes typed in the fields are what is sent. The stored request responses
                // only gate this step.
                viewModel.editPhone("userid" to PreferencesHelper[this, "userId", ""],
                        "phone" to phone_old.textString(),
                        "code" to phone_yzm01.textString(),
                        "newphone" to phone_new.textString(),
                        "newcode" to phone_yzm02.textString()
                ).bindLifeCycle(lifecycleOwner)
                        .subscribeByNoError(viewModel, {
                            toast("手机号码修改成功！")
                            //缓存电话号码
                            PreferencesHelper[this, "phone"] = phone_new.textString()
                            //清空信息
                            arrayOf(
                                    "userId",
                                    "nickName",
                                    "shopName",
                                    "headImg",
                                    "shopId",
                                    "balance",
                                    "openId",
                                    "realName",
                                    "bankCard",
                                    "bindId",
                                    "bindImg",
                                    "bindName",
                                    "createData",
                                    "password"
                            ).forEach {
                                // Each key is overwritten with an empty string rather than
                                // removed.
                                PreferencesHelper[this, it] = ""
                            }
                            // The stored login state is set to false before the quit events go
                            // out.
                            setLogin(this, false)
                            // The same "quit" value is posted on both channels, so observers of
                            // either one learn the user was logged out.
                            LiveEventBus.get<String>("loginStatus").post("quit")
                            LiveEventBus.get<String>("mainLogin").post("quit")
                            // Pops the stack so that only MainActivity remains, and LoginActivity
                            // is then started on top of it.
                            ActivityStack.getScreenManager().popAllActivityExceptOne(MainActivity::class.java)
                            startActivity<LoginActivity>()
                        })
            }
        }
    }
}
