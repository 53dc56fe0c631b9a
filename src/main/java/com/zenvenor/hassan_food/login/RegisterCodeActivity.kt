/*
 * Collects an invitation code and checks it with the server before registration continues.
 * initTitle sets the title, sets InputLowerToUpper as the code field's transformation method and
 * sends each throttled tap on bt_next through LoginViewModel.checkCode; only a successful check
 * opens RegisterPhoneActivity with the code passed as the "code" extra.
 */
package com.zenvenor.hassan_food.login

import android.os.Bundle
import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.helper.InputLowerToUpper
import com.zenvenor.common_ui.helper.textString
import com.zenvenor.hassan_food.R
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.LoginViewModel
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_register_code.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * 邀请码界面
 */
class RegisterCodeActivity : BaseActivity() {
    override val viewModel: LoginViewModel get() = getViewModel(LoginViewModel::class, null, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_code)
        initTitle("邀请码")
    }

    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        // A transformation method changes only how the text is drawn, not the text itself, so
        // textString() at the tap returns the characters as typed rather than the displayed form.
        register_code.transformationMethod = InputLowerToUpper()
        // Taps within 1000 ms of an accepted tap are dropped, so a double tap sends one check
        // request.
        bt_next.clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe(object : Consumer<Unit>{
                override fun accept(t: Unit?) {
                    // RegisterPhoneActivity opens only on success, with the code the server checked,
                    // even if the field was edited during the request.
                    val code = register_code.textString()
                    viewModel.checkCode(code).bindLifeCycle(lifecycleOwner).subscribeByNoError(viewModel,onSuccess = {
                        startActivity<RegisterPhoneActivity>("code" to code)
                    })
                }
            })
    }
}
