/*
 * Final sign-up step: it collects a password, its confirmation and a shop name, checks them
 * locally, then submits them with the invite code and phone number carried in the launching
 * intent. On success the JSON reply is copied field by field into preferences, the login flag is
 * set, three event-bus channels are notified and the screens from LoginActivity through this one
 * are popped. On an exception only the registration screens and this one are popped, so
 * LoginActivity stays in the stack. The order of the local checks decides which field gets focus
 * and which message the user sees first.
 */
package com.zenvenor.hassan_food.login

import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.NameLengthFilter
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.isPasswordWithAndNumber
import com.zenvenor.common_ui.helper.setLogin
import com.zenvenor.common_ui.helper.textString
import com.zenvenor.hassan_food.R
import com.zenvenor.utils.getExtra
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByNoErrorWithException
import com.zenvenor.viewmodel.LoginViewModel
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Describe: 注册
 * 完成 页面
 */
class RegisterDoneActivity : BaseActivity() {

    /**
     * Resolved through Koin each time it is read; getFinish and the error handling in doClick both
     * go through this instance.
     */
    override val viewModel: LoginViewModel
        get() = getViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_done)
        initTitle("注册完成")
    }

    /**
     * The shop-name length filter is attached here, after the base title setup, so it takes effect
     * as soon as onCreate calls initTitle.
     */
    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        findViewById<EditText>(R.id.register_name).run {
            filters = arrayOf<InputFilter>(NameLengthFilter(20))
        }
    }

    /**
     * Checks run in a fixed order: blank password, blank confirmation, blank shop name, password
     * format, then mismatch. The first failing check shows a toast and returns, so no request is
     * sent. For example, with both passwords filled but the name blank, the name field is focused
     * and the format is never checked.
     */
    override fun doClick(v: View) {
        super.doClick(v)
        when (v.id) {
            R.id.bt_done -> {
                //注册执行
                if (findViewById<EditText>(R.id.register_pwd).text.isBlank()) {
                    findViewById<EditText>(R.id.register_pwd).requestFocus()
                    Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show()
                    return
                }
                if (findViewById<EditText>(R.id.register_confirm).text.isBlank()) {
                    findViewById<EditText>(R.id.register_confirm).requestFocus()
                    Toast.makeText(this, "请再次输入新密码", Toast.LENGTH_SHORT).show()
                    return
                }
                if (findViewById<EditText>(R.id.register_name).text.isBlank()) {
                    findViewById<EditText>(R.id.register_name).requestFocus()
                    Toast.makeText(this, "请输入自己的店铺名称", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!isPasswordWithAndNumber(findViewById<EditText>(R.id.register_pwd).text)) {
                    Toast.makeText(this, "密码应设置为6~20位字母加数字组合", Toast.LENGTH_SHORT).show()
                    return
                }
                if ((textString(findViewById<EditText>(R.id.register_pwd))) !=
                    textString(findViewById<EditText>(R.id.register_confirm))
                ) {
                    Toast.makeText(this, "密码输入不一致，请重新输入", Toast.LENGTH_SHORT).show()
                    return
                }
                // The invite code and phone come from the intent extras "code" and "phone", while
                // the password and shop name are read from the fields at click time.
                viewModel.getFinish(
                    "inviteCode" to getExtra(intent, "code"),
                    "phone" to getExtra(intent, "phone"),
                    "password" to textString(findViewById<EditText>(R.id.register_pwd)),
                    "shopname" to textString(findViewById<EditText>(R.id.register_name)),
                ).bindLifeCycle(lifecycleOwner)
                    .subscribeByNoErrorWithException(viewModel, { s ->
                        val result = JSONObject(s)
                        //保存 登录结果,方便下次 使用
                        PreferencesHelper.put(this, "phone", result.optStringOrEmpty("phone"))
                        // Every key is written even when the reply lacks that field, because
                        // optStringOrEmpty turns a missing field into an empty string.
                        PreferencesHelper.put(this, "userId", result.optStringOrEmpty("id"))
                        PreferencesHelper.put(this, "nickName", result.optStringOrEmpty("nick"))
                        PreferencesHelper.put(this, "shopName", result.optStringOrEmpty("shopname"))
                        PreferencesHelper.put(this, "headImg", result.optStringOrEmpty("headimg"))
                        PreferencesHelper.put(this, "shopId", result.optStringOrEmpty("shopid"))
                        PreferencesHelper.put(this, "shopCode", result.optStringOrEmpty("shopqrcode"))
                        PreferencesHelper.put(this, "balance", result.optStringOrEmpty("balance"))
                        PreferencesHelper.put(this, "openId", result.optStringOrEmpty("wx_open_id"))
                        PreferencesHelper.put(this, "realName", result.optStringOrEmpty("realname"))
                        PreferencesHelper.put(this, "bankCard", result.optStringOrEmpty("bankCardNumber"))
                        PreferencesHelper.put(this, "bindId", result.optStringOrEmpty("bind_wx_id"))
                        PreferencesHelper.put(this, "bindImg", result.optStringOrEmpty("bind_wx_img"))
                        PreferencesHelper.put(this, "bindName", result.optStringOrEmpty("bind_wx_nick"))
                        PreferencesHelper.put(this, "createData", result.optStringOrEmpty("upgradedate"))
                        //标识登录状态
                        setLogin(true)
                        //发消息 更新 状态
                        LiveEventBus.get<String>("loginStatus").post("login")
                        // Three separate channels are posted to, "loginStatus" with "login" and
                        // "mainLogin" and "otherLogin" with "refresh", so each listener only needs
                        // its own key.
                        LiveEventBus.get<String>("mainLogin").post("refresh")
                        LiveEventBus.get<String>("otherLogin").post("refresh")
                        //界面 跳转
                        ActivityStack.screenManager.popActivities(
                            LoginActivity::class.java,
                            RegisterCodeActivity::class.java,
                            RegisterPhoneActivity::class.java,
                            this@RegisterDoneActivity.javaClass
                        )
                    }, onException = {
                        ActivityStack.screenManager.popActivities(
                            RegisterCodeActivity::class.java,
                            RegisterPhoneActivity::class.java,
                            this@RegisterDoneActivity.javaClass
                        )
                    })
            }
        }
    }

    /** 取字符串字段,缺失或值为 "null" 时返回空串 */
    private fun JSONObject.optStringOrEmpty(name: String): String {
        // isNull covers both a missing key and a JSON null, and the second check also blanks a
        // literal "null" string. For example, {"nick":null} gives "" from the first line, and
        // {"nick":"null"} gives "null" there and "" on return.
        val value = if (isNull(name)) "" else optString(name, "")
        return if (value == "null") "" else value
    }
}
