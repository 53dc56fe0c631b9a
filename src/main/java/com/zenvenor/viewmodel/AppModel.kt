/*
 * Declares a Koin module that builds eight view models from no-argument constructors, and exposes
 * it inside a list for loading.
 */
package com.zenvenor.viewmodel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Koin's viewModel definitions keep each instance in the requesting owner's ViewModelStore, so it
 * survives configuration changes.
 */
val viewModelModule = module {
    viewModel { HomeViewModel() }

    viewModel { LoginViewModel() }

    viewModel { GoodsViewModel() }

    viewModel { NoticeViewModel() }

    viewModel { AdressViewModel() }

    viewModel { OrderViewModel() }

    viewModel { SettingViewModel() }

    viewModel { WalletViewModel() }

}


val appModule = listOf(viewModelModule)
