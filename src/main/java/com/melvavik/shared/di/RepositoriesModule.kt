/*
 * Binds each repository interface to one concrete implementation as a Koin singleton, so every
 * injection point in the same Koin container shares one instance. Implementations without
 * constructor arguments are built directly. The others take one dependency resolved by get() from
 * the Koin graph, so that definition must be loaded alongside this module. Nothing is built until
 * it is first requested.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.AuthRepository
import com.melvavik.shared.data.BluetoothRepository
import com.melvavik.shared.data.OnoSDKRepository
import com.melvavik.shared.data.PrintingRepository
import com.melvavik.shared.data.QRTransactionRepository
import com.melvavik.shared.data.ReaderRepository
import com.melvavik.shared.data.RefundRepository
import com.melvavik.shared.data.TerminalRepository
import com.melvavik.shared.data.TrackingRepository
import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.data_api.auth.AuthRepositoryImpl
import com.melvavik.shared.data_api.reader.ReaderRepositoryImpl
import com.melvavik.shared.data_api.refund.RefundRepositoryImpl
import com.melvavik.shared.data_api.tracking.TrackingRepositoryImpl
import com.melvavik.shared.data_ono.BluetoothRepositoryImpl
import com.melvavik.shared.data_ono.OnoSDKRepositoryImpl
import com.melvavik.shared.data_ono.PrintingRepositoryImpl
import com.melvavik.shared.data_ono.QRTransactionRepositoryImpl
import com.melvavik.shared.data_ono.TerminalRepositoryImpl
import com.melvavik.shared.data_ono.TransactionRepositoryImpl
import org.koin.core.module.Module
import org.koin.dsl.module

val repositoriesModule: Module = module {
    // get() infers the needed type from the constructor parameter; a missing definition fails only
    // when this singleton is first resolved.
    single<AuthRepository> { AuthRepositoryImpl(get()) }

    single<TrackingRepository> { TrackingRepositoryImpl(get()) }
    single<ReaderRepository> { ReaderRepositoryImpl(get()) }

    single<RefundRepository> { RefundRepositoryImpl(get()) }
    // These are built with no arguments, so they depend on no other Koin definitions.
    single<OnoSDKRepository> { OnoSDKRepositoryImpl() }
    single<BluetoothRepository> { BluetoothRepositoryImpl() }
    single<TerminalRepository> { TerminalRepositoryImpl() }
    single<TransactionRepository> { TransactionRepositoryImpl(get()) }
    single<QRTransactionRepository> { QRTransactionRepositoryImpl() }
    single<PrintingRepository> { PrintingRepositoryImpl() }
}
