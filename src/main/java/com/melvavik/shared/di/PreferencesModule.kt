/*
 * Registers one PreferenceStorage singleton for Koin, built from the Android Application context.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.data_prefs.PreferenceStorageImpl
import org.koin.android.ext.koin.androidApplication
import org.koin.core.module.Module
import org.koin.dsl.module

val preferencesModule: Module = module {

    // androidApplication() fails unless Koin was started with the Android context.
    single<PreferenceStorage> { PreferenceStorageImpl(androidApplication()) }

}
