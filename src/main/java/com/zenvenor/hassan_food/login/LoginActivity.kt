/*
 * Signs a user in with a phone number and password and caches the returned profile locally. On
 * creation the screen is laid out, and initTitle prefills the account field from the stored
 * "phone" preference and wires the forgot-password and register buttons, each throttled, to open
 * their screens. A tap on bt_login reaches doClick, which runs local checks in a fixed order and
 * only then calls LoginViewModel.login. On success the JSON reply is copied field by field into
 * PreferencesHelper, the login flag is set, three LiveEventBus channels are notified and
 * LoginActivity is popped through ActivityStack.
 */
package com.zenvenor.hassan_food.login

import android.os.Bundle
import android.view.View
import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.isMobile
import com.zenvenor.common_ui.helper.isPasswordWithAndNumber
import com.zenvenor.common_ui.helper.setLogin
import com.zenvenor.common_ui.helper.textString
import com.zenvenor.hassan_food.R
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.LoginViewModel
import com.jakewharton.rxbinding3.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.getViewModel

class LoginActivity: BaseActivity() {
    /**
     * The getter calls Koin's getViewModel on every access instead of holding the result in a
     * field.
     */
    override val viewModel: LoginViewModel get() = getViewModel(LoginViewModel::class, null, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setTransparentAndToolbar(false)
        // Called with no arguments, so the defaults declared by BaseActivity apply; the override
        // below ignores title, name and divider and does not call super.
        initTitle()
    }

    override fun initTitle(title: String, name: String, divider: Boolean) {
        // A blank stored phone, including the empty default when the key was never written, leaves
        // the field untouched; otherwise it is filled with the saved number, such as the one this
        // screen stores after a successful login.
        if (!PreferencesHelper.get(this,"phone","").isBlank()){
            login_account.setText(PreferencesHelper.get(this,"phone",""))
            // Moves the cursor to the end of the prefilled number so typing appends to it.
            login_account.setSelection(login_account.text.length)
        }
        // throttleFirst passes the first tap and drops any further taps for 1000 ms, so a double
        // tap opens ForgetActivity once.
        login_forget.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe(object :Consumer<Unit>{
                override fun accept(t: Unit?) {
                    startActivity<ForgetActivity>()
                }
            })
        bt_register.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe(object :Consumer<Unit>{
                override fun accept(t: Unit?) {
                   startActivity<RegisterCodeActivity>()
                }
            })
    }

    override fun doClick(v: View) {
        super.doClick(v)
        when(v.id){
            // The checks below are a when without a subject, so only the first failing one shows
            // its toast: with both fields blank the user sees only the phone prompt, and the
            // format checks run only once both fields are non-blank.
            R.id.bt_login ->{
                //先执行各项验证
                when{
                    login_account.text.isBlank() -> {//账号为空验证
                        login_account.requestFocus()
                        toast("请输入手机号")
                    }
                    login_pwd.text.isBlank() -> {//密码为空验证
                        login_pwd.requestFocus()
                        toast("请输入登录密码")
                    }
                    !login_account.text.isMobile() -> {//手机号格式验证
                        login_account.requestFocus()
                        toast("请输入正确的手机号")
                    }
                    // Unlike the checks above, this branch shows its toast without moving focus to
                    // the password field.
                    !login_pwd.text.isPasswordWithAndNumber() -> {
                        toast("请输入6~20位字母加数字组合密码")
                    }
                    else -> {
                       // The request is bound to lifecycleOwner, and onSuccess parses the reply
                       // string as a JSON object. Each profile field goes to a preference key of
                       // its own, which does not always match the JSON name (id to userId,
                       // shopqrcode to shopCode, upgradedate to createData). A missing key or JSON
                       // null gives an empty string, and so does the literal text "null"; other
                       // values become text, so {"balance":12.5} stores "12.5". Only after all
                       // writes are the login flag set, the events posted and LoginActivity
                       // popped.
                       viewModel.login(login_account.textString(),login_pwd.textString()).bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel,onSuccess = {
                           val jsonObject =  JSONObject(it)
                           //缺失的字段及"null"字符串均存为空串
                           PreferencesHelper.put(this@LoginActivity,"phone",(if (jsonObject.isNull("phone")) "" else jsonObject.optString("phone","")).let { value -> if (value == "null") "" else value })
                           PreferencesHelper.put(this@LoginActivity,"userId",(if (jsonObject.isNull("id")) "" else jsonObject.optString("id","")).let { value -> if (value == "null") "" else value })
                           PreferencesHelper.put(this@LoginActivity,"nickName",(if (jsonObject.isNull("nick")) "" else jsonObject.optString("nick","")).let { value -> if (value == "null") "" else value })
                           PreferencesHelper.put(this@LoginActivity,"shopName",(if (jsonObject.isNull("shopname")) "" else jsonObject.optString("shopname","")).let { value -> if (value == "null") "" else value })
                           PreferencesHelper.put(this@LoginActivity,"headImg",(if (jsonObject.isNull("headimg")) "" else jsonObject.optString("headimg","")).let { value -> if (value == "null") "" else value })
                           PreferencesHelper.put(this@LoginActivity,"shopId",(if (jsonObject.isNull("shopid")) "" else jsonObject.optString("shopid","")).let { value -> if (value == "null") "" else value })
                           PreferencesHelper.put(this@LoginActivity,"shopCode",(if (jsonObject.isNull("shopqrcode")) "" else jsonObject.optString("shopqrcode","")).let { value -> if (value == "null") "" else value })
                           PreferencesHelper.put(this@LoginActivity,"balance",(if (jsonObject.isNull("balance")) "" else jsonObject.optString("balance","")).let { value -> if (value == "null") "" else value })
                           PreferencesHelper.put(this@LoginActivity,"openId",(if (jsonObject.isNull("wx_open_id")) "" else jsonObject.optString("wx_open_id","")).let { value -> if (value == "null") "" else value })
                           PreferencesHelper.put(this@LoginActivity,"realName",(if (jsonObject.isNull("realname")) "" else jsonObject.optString("realname","")).let { value -> if (value == "null") "" else value })
                           PreferencesHelper.put(this@LoginActivity,"bankCard",(if (jsonObject.isNull("bankCardNumber")) "" else jsonObject.optString("bankCardNumber","")).let { value -> if (value == "null") "" else value })
                           PreferencesHelper.put(this@LoginActivity,"bindId",(if (jsonObject.isNull("bind_wx_id")) "" else jsonObject.optString("bind_wx_id","")).let { value -> if (value == "null") "" else value })
                           PreferencesHelper.put(this@LoginActivity,"bindImg",(if (jsonObject.isNull("bind_wx_img")) "" else jsonObject.optString("bind_wx_img","")).let { value -> if (value == "null") "" else value })
                           PreferencesHelper.put(this@LoginActivity,"bindName",(if (jsonObject.isNull("bind_wx_nick")) "" else jsonObject.optString("bind_wx_nick","")).let { value -> if (value == "null") "" else value })
                           PreferencesHelper.put(this@LoginActivity,"createData",(if (jsonObject.isNull("upgradedate")) "" else jsonObject.optString("upgradedate","")).let { value -> if (value == "null") "" else value })
                           setLogin(this,true)
                           LiveEventBus.get<String>("loginStatus").post("login")
                           LiveEventBus.get<String>("mainLogin").post("refresh")
                           LiveEventBus.get<String>("otherLogin").post("refresh")
                           ActivityStack.screenManager.popActivities(LoginActivity::class.java)
                       })
                    }
                }
            }
        }
    }
}
