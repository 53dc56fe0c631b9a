/*
 * Sets up process-wide services once, when the process starts and before any activity is created:
 * screen-size adaptation, the Koin container loaded with appModule, the network helper, the event
 * bus, the OSSHelper manager and the WeChat helper. Each call configures a global singleton that
 * later code reads.
 */
package com.zenvenor

import androidx.multidex.MultiDexApplication

import com.zenvenor.common_ui.helper.version
import com.zenvenor.oss.OSSHelper
import com.zenvenor.view.WXRequest
import com.zenvenor.viewmodel.BaseViewModel
import com.zenvenor.viewmodel.appModule
import com.jeremyliao.liveeventbus.LiveEventBus
import com.kongqw.wechathelper.WeChatHelper
import com.ixretor.OkGoHelper

import me.jessyan.autosize.AutoSizeConfig

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

/**
 *
 * @Description:    自定义application，初始化相关配置和依赖注入
 */

@Suppress("unused")
class Application : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        AutoSizeConfig.getInstance().setCustomFragment(true)
        startKoin {
            // Koin 2.1 times module loading at INFO with the kotlin.time API of Kotlin 1.3, which later runtimes changed
            androidLogger(Level.ERROR)
            androidContext(this@Application)
            modules(appModule)
        }
        // Copies the version value into a static field on BaseViewModel so view models can read it
        // without a Context.
        BaseViewModel.mVersion = version
        OkGoHelper.initOkGo(this, "Demo_App", false)
        LiveEventBus.config().lifecycleObserverAlwaysActive(true)
            .enableLogger(false)
        OSSHelper.manager.initOSS(this)
        WeChatHelper.getInstance(this)
            .init(false, WXRequest())

    }

}
