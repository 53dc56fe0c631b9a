/*
 * Settings screen that lists account, security, payment and info rows, shows real-name and
 * image-cache status, and clears the image cache or logs the user out. onCreate inflates the
 * layout before calling initTitle, and the initTitle override attaches a throttled click stream to
 * each row. onStart refreshes the two status labels whenever the screen becomes visible.
 * Verification state is read from the stored realName preference, which logout blanks along with
 * the other user fields.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.common_ui.helper.setLogin
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.WebActivity
import com.zenvenor.utils.DialogHelper
import com.zenvenor.utils.GlideCacheUtil
import com.jakewharton.rxbinding3.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.android.synthetic.main.activity_setting.*
import org.jetbrains.anko.startActivity
import java.util.concurrent.TimeUnit

class SettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initTitle("设置")
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart, not onCreate, so the label changes after the user comes back from
        // RealActivity; any non-empty stored realName counts as verified.
        setting_real.setRightString(if (PreferencesHelper.get(this, "realName", "").toString().isNotEmpty())
            "已认证" else "去认证")
        // Re-measured on each start; the label shows whatever size string the cache utility
        // returns.
        setting_cache.setRightString(GlideCacheUtil.getInstance().getAllCacheSize(baseContext))
    }

    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        // Each stream uses throttleFirst with a 1000 ms window, so only the first tap in any
        // one-second window is handled; a quick double tap launches one screen, not two.
        setting_info.clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe {
                startActivity<InfoActivity>()
            }
        setting_real.clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe {
                // Verified users get no response from this row; only an empty realName opens
                // verification.
                if (PreferencesHelper.get(this, "realName", "").toString().isEmpty())
                    startActivity<RealActivity>()
            }
        setting_login.clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe {
                startActivity<SettingLoginActivity>()
            }
        setting_phone.clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe {
                startActivity<SettingPhoneActivity>()
            }
        setting_pay.clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe {
                // Payment settings need verification, so unverified users get a prompt whose
                // confirm button leads to RealActivity instead.
                if (PreferencesHelper.get(this, "realName", "").toString().isEmpty())
                    DialogHelper.showHintDialog(this, "实名认证", "您还未进行实名认证，是否现在去认证？",
                        sure = "去认证") {
                        startActivity<RealActivity>()
                    }
                else startActivity<SettingPayActivity>()
            }
        setting_about.clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe {
                startActivity<AboutActivity>()
            }
        setting_deal.clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe {
                // Both web rows open the same WebActivity and differ only in the "title" extra.
                startActivity<WebActivity>("title" to "用户协议")
            }
        setting_secret.clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe {
                startActivity<WebActivity>("title" to "隐私政策")
            }
        setting_cache.clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe {
                DialogHelper.showHintDialog(this, "清空缓存", "确定要清空缓存吗？",
                    onSure = {
                        GlideCacheUtil.getInstance().clearImageAllCache(baseContext)
                        setting_cache.setRightString("0B")
                    })
            }
        bt_quit.clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe {
                DialogHelper.showHintDialog(this, "退出登录", "确定要退出当前账户？",
                    onSure = {
                        // Reset every stored user field to an empty value
                        arrayOf("userId", "nickName", "shopName", "headImg", "shopId", "balance",
                            "openId",
                            "realName", "bankCard", "bindId", "bindImg", "bindName", "createData", "password")
                            .forEach { PreferencesHelper.put(this, it, "") }
                        setLogin(this, false)
                        LiveEventBus.get<String>("loginStatus").post("quit")
                        LiveEventBus.get<String>("mainLogin").post("quit")
                        ActivityStack.screenManager.popActivities(this::class.java)
                    })
            }
    }
}
