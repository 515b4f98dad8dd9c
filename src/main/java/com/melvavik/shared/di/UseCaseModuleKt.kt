/*
 * Registers each domain use case with the Koin container as a lazily created singleton, so every
 * component that asks for one shares the same instance. Each constructor argument is filled by
 * get(), which Koin resolves by the parameter's type when the use case is first requested, not
 * when the module is loaded.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.auth.AuthWithEmailUseCase
import com.melvavik.shared.domain.auth.AuthWithMobileUseCase
import com.melvavik.shared.domain.auth.IsAuthenticatedUseCase
import com.melvavik.shared.domain.bluetooth.EnableBluetoothUseCase
import com.melvavik.shared.domain.bluetooth.GetBluetoothStatusUseCase
import com.melvavik.shared.domain.bluetooth.IsBluetoothEnabledUseCase
import com.melvavik.shared.domain.bluetooth.StartBluetoothListenerUseCase
import com.melvavik.shared.domain.core.ConfigureOnoSDKUseCase
import com.melvavik.shared.domain.core.InitialiseOnoSDKUseCase
import com.melvavik.shared.domain.core.LogoutUseCase
import com.melvavik.shared.domain.reader.AutoAllocateReaderUseCase
import com.melvavik.shared.domain.reader.GetAllocatedReadersUseCase
import com.melvavik.shared.domain.terminal.ClearLastConnectedTerminalUseCase
import com.melvavik.shared.domain.terminal.GetLastConnectedTerminalUseCase
import com.melvavik.shared.domain.terminal.SaveLastConnectedTerminalUseCase
import com.melvavik.shared.domain.tracking.TrackEventUseCase
import org.koin.core.module.Module
import org.koin.dsl.module

val useCaseModule: Module = module {
    // The null argument is the qualifier, so this is the default, unnamed binding for the type; a
    // lookup with a named qualifier would not match it.
    single<InitialiseOnoSDKUseCase>(null) { InitialiseOnoSDKUseCase(get()) }

    single<ConfigureOnoSDKUseCase>(null) { ConfigureOnoSDKUseCase(get()) }

    // Each get() is resolved separately by its constructor parameter's type; if no definition for
    // that type is loaded, Koin throws when this use case is first requested.
    single<AuthWithEmailUseCase>(null) { AuthWithEmailUseCase(get(), get()) }

    single<AuthWithMobileUseCase>(null) { AuthWithMobileUseCase(get(), get()) }

    single<IsAuthenticatedUseCase>(null) { IsAuthenticatedUseCase(get()) }

    single<LogoutUseCase>(null) { LogoutUseCase(get()) }

    single<IsBluetoothEnabledUseCase>(null) { IsBluetoothEnabledUseCase(get()) }

    single<EnableBluetoothUseCase>(null) { EnableBluetoothUseCase(get()) }

    single<GetBluetoothStatusUseCase>(null) { GetBluetoothStatusUseCase(get()) }

    single<StartBluetoothListenerUseCase>(null) { StartBluetoothListenerUseCase(get()) }

    single<SaveLastConnectedTerminalUseCase>(null) { SaveLastConnectedTerminalUseCase(get()) }

    single<GetLastConnectedTerminalUseCase>(null) { GetLastConnectedTerminalUseCase(get()) }

    single<ClearLastConnectedTerminalUseCase>(null) { ClearLastConnectedTerminalUseCase(get()) }

    single<AutoAllocateReaderUseCase>(null) { AutoAllocateReaderUseCase(get(), get()) }

    single<GetAllocatedReadersUseCase>(null) { GetAllocatedReadersUseCase(get()) }

    // Because resolution is deferred until first request, the order of these declarations does not
    // matter.
    single<TrackEventUseCase>(null) { TrackEventUseCase(get(), get()) }

}
