/*
 * Covers the settings and "mine" screens for a logged-in seed user. It opens each settings row and
 * logs out, and it checks the profile counters. It also changes the login password, pay password
 * and phone, submits real-name verification, and edits the profile, including an avatar upload.
 * Each test logs in through LoginActivity first, then launches a screen directly or reaches it
 * with next(). Results are checked both in the server's user row through me() and in the local
 * preferences. The credential flows fetch SMS codes with the shared code() helper, using the key
 * number that belongs to each screen.
 */
package com.zenvenor

import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.zenvenor.common_ui.helper.isLogin
import com.zenvenor.hassan_food.MainActivity
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.WebActivity
import com.zenvenor.hassan_food.login.LoginActivity
import com.zenvenor.hassan_food.mine.*
import com.zenvenor.hassan_food.sale.ConfirmPayActivity
import com.zenvenor.oss.OSSHelper
import com.allen.library.SuperTextView
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import android.content.Intent
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Settings jobs: settings, passwords, phone, real name, profile, "mine" tab (helpers in AccountJobsTest.kt). */
class AccountSettingsTest : AccountBase() {
    /**
     * The right-hand text of a SuperTextView is read as its child at index 2, which depends on the
     * library's child order.
     */
    fun right(v: View) = ((v as SuperTextView).getChildAt(2) as TextView).text.toString()
    /**
     * Acts on the most recently shown dialog, so it must follow the tap that opened that dialog.
     */
    fun tapDialog(id: Int) = tap(ShadowDialog.getLatestDialog().findViewById(id))
    /**
     * Falls back to the seed phone when the phone preference is empty.
     */
    fun me() = user(pref("phone").ifEmpty { "13800138000" })

    @Test
    fun settingRowsOpenScreensAndLogoutShowsTabOne() {
        login("13800138000", "abc123")
        val main = launch<MainActivity>().get()
        main.click(R.id.main_check5)
        main.click(R.id.five_setting)
        val s = next(main)
        assertEquals("已认证", right(s.findViewById(R.id.setting_real)))
        // Each row is paired with the screen it must start. started() consumes each intent, so
        // every iteration sees only its own.
        for ((id, cls) in listOf(R.id.setting_info to InfoActivity::class.java, R.id.setting_login to SettingLoginActivity::class.java,
                R.id.setting_phone to SettingPhoneActivity::class.java, R.id.setting_pay to SettingPayActivity::class.java,
                R.id.setting_about to AboutActivity::class.java, R.id.setting_deal to WebActivity::class.java, R.id.setting_secret to WebActivity::class.java)) {
            s.click(id); assertEquals(cls, s.started())
        }
        s.click(R.id.setting_real); assertNull(s.started()) // already verified
        s.click(R.id.bt_quit)
        // Confirms in the logout dialog.
        tapDialog(R.id.dialog_sure)
        assertFalse(isLogin(app))
        // Logout clears the user id and nickname but keeps the phone for the next login screen.
        assertEquals(listOf("", "", "13800138000"), listOf(pref("userId"), pref("nickName"), pref("phone")))
        assertTrue(s.isFinishing)
        // After logout the main screen switches back to the first tab.
        assertTrue(main.findViewById<RadioButton>(R.id.main_check1).isChecked)
    }

    @Test
    fun mineTabShowsProfileAndCountsRefreshedOnReturn() {
        login("13800138000", "abc123")
        val c = launch<MainActivity>(); val main = c.get()
        main.click(R.id.main_check5)
        fun t(id: Int) = main.findViewById<TextView>(id)
        waitUntil("profile") { t(R.id.five_name).text == "小王" }
        assertEquals(listOf("1", "2", "1", "1"), listOf(R.id.five_num1, R.id.five_num2, R.id.five_num3, R.id.five_num4).map { t(it).text.toString() })
        assertEquals(listOf("邀请码：1", "520.00"), listOf(t(R.id.five_code).text.toString(), pref("balance")))
        // The user row is a mutable map, so these edits are served on the next fetch.
        me()["nick"] = "王老板"; me()["balance"] = "9.50"; me()["headimg"] = "https://img.mall.example/head/9.jpg"
        server.rows("orders").first { it["id"] == "1" }["state"] = "1"
        // Stops and restarts the activity; the tab must refetch the profile and counts when it
        // resumes.
        c.pause().stop().restart().start().resume()
        waitUntil("refresh") { t(R.id.five_name).text == "王老板" }
        // Once order 1's state changes, the first counter is hidden and the second rises from 2 to
        // 3.
        assertEquals(View.INVISIBLE, t(R.id.five_num1).visibility)
        assertEquals(listOf("3", "9.50", "https://img.mall.example/head/9.jpg"), listOf(t(R.id.five_num2).text.toString(), pref("balance"), pref("headImg")))
    }

    @Test
    fun changeLoginPasswordLogsOut() {
        login("13800138000", "abc123")
        val a = launch<SettingLoginActivity>().get()
        val code = a.code(R.id.bt_yzm, "13800138000/2")
        a.type(R.id.login_pwd, "abc123"); a.type(R.id.login_yzm, code); a.type(R.id.login_new, "xyz789"); a.type(R.id.login_confirm, "xyz788")
        // A mismatched new password is refused before any request.
        a.click(R.id.bt_sure); assertEquals("新密码输入不一致，请重新输入", lastToast())
        a.type(R.id.login_confirm, "xyz789")
        a.click(R.id.bt_sure)
        waitUntil("logged out") { !isLogin(app) }
        assertEquals(LoginActivity::class.java, a.started())
        // The server stores the new password, and the local user id is cleared by the logout.
        assertEquals(listOf("xyz789", ""), listOf(me()["password"], pref("userId")))
    }

    @Test
    fun changePayPassword() {
        login("13800138000", "abc123")
        val a = launch<SettingPayActivity>().get()
        val code = a.code(R.id.bt_yzm, "13800138000/2")
        a.type(R.id.pay_pwd, "666666"); a.type(R.id.pay_yzm, code); a.type(R.id.pay_new, "888888"); a.type(R.id.pay_confirm, "888888")
        a.click(R.id.bt_sure)
        waitUntil("changed") { lastToast() == "支付密码修改成功！" }
        assertEquals("888888", me()["paypwd"]); assertTrue(a.isFinishing)
        // The finishing activity's views still respond, so the forget link is checked on the same
        // instance.
        a.click(R.id.pay_forget); assertEquals(SettingForgetActivity::class.java, a.started())
    }

    @Test
    fun forgottenPayPasswordResetFromPayDialogLink() {
        login("13800138000", "abc123")
        // The screen needs the "price" and "express" extras and loads the balance before paying.
        val pay = launch<ConfirmPayActivity>(Intent(app, ConfirmPayActivity::class.java).putExtra("price", "10").putExtra("express", "0")).get()
        waitUntil("balance") { pay.findViewById<TextView>(R.id.pay_balance).text.contains("520") }
        pay.findViewById<RadioButton>(R.id.pay_check1).isChecked = true
        pay.click(R.id.bt_pay)
        // The pay dialog opened by bt_pay offers the forget link, which starts the reset screen.
        tapDialog(R.id.dialog_forget)
        val f = next(pay)
        val code = f.code(R.id.bt_yzm, "13800138000/2")
        f.type(R.id.forget_name, "王小明"); f.type(R.id.forget_id, "110101199001011234"); f.type(R.id.forget_yzm, code)
        f.type(R.id.forget_new, "135790"); f.type(R.id.forget_confirm, "135790")
        // This ID number and the one below differ only in their last digit; this one is refused on
        // the device with a toast.
        f.click(R.id.bt_sure); assertEquals("请输入正确的身份证号码", lastToast())
        f.type(R.id.forget_id, "110101199001011237")
        f.click(R.id.bt_sure)
        waitUntil("reset") { lastToast() == "支付密码重置成功！" }
        // The reset also stores the new pay password locally under the "password" key.
        assertEquals(listOf("135790", "135790"), listOf(me()["paypwd"], pref("password")))
        val s = launch<SettingActivity>().get()
        s.click(R.id.bt_quit); tapDialog(R.id.dialog_sure)
        assertEquals("", pref("password")) // logging out drops it
    }

    @Test
    fun changePhoneWithBothCodesLogsOut() {
        login("13800138000", "abc123")
        val a = launch<SettingPhoneActivity>().get()
        // The old phone is pre-filled from the logged-in user.
        assertEquals("13800138000", a.findViewById<EditText>(R.id.phone_old).text.toString())
        // The old and the new phone each get their own code, both requested with key number 3.
        val old = a.code(R.id.bt_yzm01, "13800138000/3")
        a.type(R.id.phone_new, "13700137001")
        val new = a.code(R.id.bt_yzm02, "13700137001/3")
        a.type(R.id.phone_yzm01, old); a.type(R.id.phone_yzm02, new)
        a.click(R.id.bt_sure)
        waitUntil("logged out") { !isLogin(app) }
        assertEquals(LoginActivity::class.java, a.started())
        // The same server row (id 1) now carries the new phone, and the local phone preference
        // follows it.
        assertEquals(listOf("13700137001", "1"), listOf(pref("phone"), me()["id"]))
    }

    @Test
    fun realNameChecksIdNumberAndSavesIdentity() {
        login("13900139001", "abc123")
        val s = launch<SettingActivity>().get()
        // This seed user is not verified, so the row offers verification and opens the form.
        assertEquals("去认证", right(s.findViewById(R.id.setting_real)))
        s.click(R.id.setting_real)
        val r = next(s)
        r.type(R.id.real_name, "李四"); r.type(R.id.real_pwd, "123456")
        // The rejected cases are 17 digits, 18 digits with a different last digit, and a birth
        // month of 13.
        for (id in listOf("11010119950315107", "110101199503151071", "110101199513151079")) {
            r.type(R.id.real_card, id); r.click(R.id.bt_sure); assertEquals(id, "请输入正确的身份证号码", lastToast())
        }
        // A lower-case x is accepted and stored in upper case, as the assertion below shows.
        r.type(R.id.real_card, "11010119950315107x")
        r.click(R.id.bt_sure)
        waitUntil("saved") { lastToast() == "实名认证提交成功！" }
        // The pay password typed on this form is stored as the user's pay password.
        assertEquals(listOf("李四", "11010119950315107X", "123456", "李四"), listOf(me()["realname"], me()["idno"], me()["paypwd"], pref("realName")))
        assertTrue(r.isFinishing)
    }

    @Test
    fun infoShowsProfileQrAvatarUploadAndNameEdits() {
        login("13800138000", "abc123")
        val c = launch<InfoActivity>(); val a = c.get()
        assertEquals(listOf("小王", "小王的零食铺"), listOf(right(a.findViewById(R.id.info_name)), right(a.findViewById(R.id.info_shop))))
        a.click(R.id.info_code)
        val qr = ShadowDialog.getLatestDialog()
        assertEquals(listOf("小王的零食铺", "邀请码：1"), listOf(R.id.dialog_name, R.id.dialog_code).map { qr.findViewById<TextView>(it).text.toString() })
        qr.dismiss()
        // avatar: the app's OSS init ran before the test server's address was set in the first test; run it again
        val old = OSSHelper.manager.mClient
        OSSHelper.manager.initOSS(app)
        // Identity comparison, so the wait ends once initOSS has replaced the client object.
        waitUntil("oss client") { OSSHelper.manager.mClient !== old }
        a.click(R.id.info_img_ll)
        assertEquals("com.luck.picture.lib.PictureSelectorActivity", a.started()?.name)
        // Writes a 64×64 single-colour JPEG into the cache to use as the picked image.
        val img = File(app.cacheDir, "head.jpg").apply {
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFCC3300.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // Calls the selector's result listener directly, as if the picker screen had returned this
        // file as a compressed image.
        PictureSelectionConfig.listener.onResult(listOf(LocalMedia().apply { path = img.path; compressPath = img.path; isCompressed = true }))
        // The upload gets up to 20 s.
        waitUntil("uploaded", 20000) { lastToast() == "图片上传成功！" }
        val url = me()["headimg"].toString()
        assertEquals(url, pref("headImg"))
        // The stored object key is the bucket name plus the URL's part after ".example/", and the
        // bytes must match the file exactly.
        assertArrayEquals(img.readBytes(), server.objects["sample-bucket/" + url.substringAfter(".example/")])
        // nick name, then shop name
        for ((row, value) in listOf(R.id.info_name to "小王二号", R.id.info_shop to "小王超市")) {
            a.click(row)
            val m = next(a)
            // An empty name is refused on the device with a toast that starts with "请输入".
            m.type(R.id.info_name, ""); m.click(R.id.bt_sure)
            assertTrue(lastToast()!!.startsWith("请输入"))
            m.type(R.id.info_name, value); m.click(R.id.bt_sure)
            // Saving finishes the edit screen once the server replies.
            waitUntil("saved $value") { m.isFinishing }
            // Resuming the profile screen must re-read the edited value into its row.
            c.pause().stop().restart().start().resume()
            assertEquals(value, right(a.findViewById(row)))
        }
        assertEquals(listOf("小王二号", "小王超市"), listOf(me()["nick"], me()["shopname"]))
    }
}
