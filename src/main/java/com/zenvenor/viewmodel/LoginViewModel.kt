/*
 * Wraps the login and registration endpoints: invite-code check, verification-code request and
 * check, finishing registration or upgrade, login, user info and password reset. Each one passes
 * its named parameters through getParams to RxSingleHelper.requestString, then applies the shared
 * scheduler transformer. Every request method except userInfo shows the inherited loading
 * indicator on subscribe. It dismisses the indicator in doFinally, so the indicator clears on
 * success, on error and on disposal alike. countDown sends no request and is only a local timer.
 */
package com.zenvenor.viewmodel

import com.zenvenor.model.BaseUrl
import com.zenvenor.utils.applyFlowableSchedulers
import com.zenvenor.utils.applySchedulers
import com.ixretor.okrx.RxSingleHelper
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

/**
 * getFinish forwards its vararg pairs to getParams unchanged, so the keys and values sent to the
 * upgrade endpoint come entirely from the caller. countDown emits count + 1 values from 0 to
 * count, the first at once and then one per second. With the default of 180 it emits 0 through 180
 * over 180 seconds, and the remaining seconds are count minus the emitted value. userInfo runs
 * without the loading indicator.
 */
class LoginViewModel : BaseViewModel() {
    /**
     * 邀请码验证
     */
    fun checkCode(code: String) =
            RxSingleHelper.requestString(url = BaseUrl.checkInvite,
                    params = getParams(
                            "inviteCode" to code
                    ))
                    .compose(applySchedulers())
                    .doOnSubscribe { showLoading() }
                    .doFinally { dismissLoading() }

    /**
     * 获取验证码
     */
    fun getCode(phone: String, type: String) =
            RxSingleHelper.requestString(url = BaseUrl.getCode,
                    params = getParams(
                            "phone" to phone,
                            "type" to type
                    ))
                    .compose(applySchedulers())
                    .doOnSubscribe { showLoading() }
                    .doFinally { dismissLoading() }

    /**
     * 验证码验证
     */
    fun checkPhone(phone: String, code: String) =
            RxSingleHelper.requestString(url = BaseUrl.checkPhone,
                    params = getParams(
                            "phone" to phone,
                            "code" to code
                    ))
                    .compose(applySchedulers())
                    .doOnSubscribe { showLoading() }
                    .doFinally { dismissLoading() }

    /**
     * 完成注册&升级
     */
    fun getFinish(vararg params: Pair<String, Any>) =
            RxSingleHelper.requestString(url = BaseUrl.upgrade,
                    params = getParams(*params))
                    .compose(applySchedulers())
                    .doOnSubscribe { showLoading() }
                    .doFinally { dismissLoading() }

    /**
     * 用户登录
     */
    fun login(phone: String, pwd: String) =
            RxSingleHelper.requestString(url = BaseUrl.login,
                    params = getParams(
                            "phone" to phone,
                            "password" to pwd
                    ))
                    .compose(applySchedulers())
                    .doOnSubscribe { showLoading() }
                    .doFinally { dismissLoading() }

    /**
     * 用户信息
     */
    fun userInfo(userId: String) =
            RxSingleHelper.requestString(url = BaseUrl.getUserInfo,
                    params = getParams(
                            "userid" to userId
                    ))
                    .compose(applySchedulers())


    /**
     * 重置密码
     */
    fun resetPwd(phone: String, code: String, pwd: String) =
            RxSingleHelper.requestString(url = BaseUrl.resetPwd,
                    params = getParams(
                            "phone" to phone,
                            "code" to code,
                            "pwd" to pwd
                    ))
                    .compose(applySchedulers())
                    .doOnSubscribe { showLoading() }
                    .doFinally { dismissLoading() }

    /**
     * 倒计时
     */
    fun countDown(count: Long = 180) =
            Flowable.intervalRange(0, count + 1, 0, 1, TimeUnit.SECONDS).compose(applyFlowableSchedulers())

}
