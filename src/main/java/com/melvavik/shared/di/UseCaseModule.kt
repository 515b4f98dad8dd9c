package com.melvavik.shared.di

import com.melvavik.shared.domain.auth.AuthWithEmailUseCase
import com.melvavik.shared.domain.auth.AuthWithMobileUseCase
import com.melvavik.shared.domain.auth.IsAuthenticatedUseCase
import com.melvavik.shared.domain.bluetooth.EnableBluetoothUseCase
import com.melvavik.shared.domain.bluetooth.GetBluetoothStatusUseCase
import com.melvavik.shared.domain.bluetooth.IsBluetoothEnabledUseCase
import com.melvavik.shared.domain.bluetooth.StartBluetoothListenerUseCase
import com.melvavik.shared.domain.core.AuthenticateOnoSDKUseCase
import com.melvavik.shared.domain.core.ConfigureOnoSDKUseCase
import com.melvavik.shared.domain.core.GetAppSecretUseCase
import com.melvavik.shared.domain.core.InitialiseOnoSDKUseCase
import com.melvavik.shared.domain.core.LogoutUseCase
import com.melvavik.shared.domain.core.RefreshStateUseCase
import com.melvavik.shared.domain.core.SaveAppSecretUseCase
import com.melvavik.shared.domain.core.SaveAppTokenUseCase
import com.melvavik.shared.domain.core.SaveEnvironmentUseCase
import com.melvavik.shared.domain.core.SaveOnoMerchantIdUseCase
import com.melvavik.shared.domain.printing.CheckPrinterStatusUseCase
import com.melvavik.shared.domain.printing.StartPrintWithLookupUseCase
import com.melvavik.shared.domain.printing.StartPrintingListenerUseCase
import com.melvavik.shared.domain.printing.StartPrintingUseCase
import com.melvavik.shared.domain.printing.StopPrintingListenerUseCase
import com.melvavik.shared.domain.qr.GetQRTransactionUseCase
import com.melvavik.shared.domain.qr.StartQRTransactionListenerUseCase
import com.melvavik.shared.domain.qr.StartQRTransactionUseCase
import com.melvavik.shared.domain.qr.StopQRTransactionListenerUseCase
import com.melvavik.shared.domain.reader.AutoAllocateReaderUseCase
import com.melvavik.shared.domain.reader.GetAllocatedReadersUseCase
import com.melvavik.shared.domain.refund.GetRefundEmailUseCase
import com.melvavik.shared.domain.refund.RefundTransactionUseCase
import com.melvavik.shared.domain.refund.SaveRefundEmailUseCase
import com.melvavik.shared.domain.terminal.ClearLastConnectedTerminalUseCase
import com.melvavik.shared.domain.terminal.ClearTerminalStateUseCase
import com.melvavik.shared.domain.terminal.ConnectToTerminalUseCase
import com.melvavik.shared.domain.terminal.DisconnectFromTerminalUseCase
import com.melvavik.shared.domain.terminal.GetConnectedTerminalUseCase
import com.melvavik.shared.domain.terminal.GetLastConnectedTerminalUseCase
import com.melvavik.shared.domain.terminal.HasPairedTerminalsUseCase
import com.melvavik.shared.domain.terminal.PairToTerminalUseCase
import com.melvavik.shared.domain.terminal.SaveLastConnectedTerminalUseCase
import com.melvavik.shared.domain.terminal.SearchTerminalsUseCase
import com.melvavik.shared.domain.terminal.StartTerminalListenerUseCase
import com.melvavik.shared.domain.terminal.StopTerminalListenerUseCase
import com.melvavik.shared.domain.terminal.StopTerminalSearchUseCase
import com.melvavik.shared.domain.tracking.TrackEventUseCase
import com.melvavik.shared.domain.transaction.CancelQRTransactionUseCase
import com.melvavik.shared.domain.transaction.CancelTransactionUseCase
import com.melvavik.shared.domain.transaction.FetchHtmlReceiptUseCase
import com.melvavik.shared.domain.transaction.GetEMVApplicationListUseCase
import com.melvavik.shared.domain.transaction.GetTransactionUseCase
import com.melvavik.shared.domain.transaction.LookupIntegratorTransactionsUseCase
import com.melvavik.shared.domain.transaction.LookupLastTransactionUseCase
import com.melvavik.shared.domain.transaction.QuitRetryingAuthUseCase
import com.melvavik.shared.domain.transaction.RetryAuthUseCase
import com.melvavik.shared.domain.transaction.SelectEMVApplicationUseCase
import com.melvavik.shared.domain.transaction.SendReceiptUseCase
import com.melvavik.shared.domain.transaction.StartTransactionListenerUseCase
import com.melvavik.shared.domain.transaction.StartTransactionUseCase
import com.melvavik.shared.domain.transaction.StopTransactionListenerUseCase
import com.melvavik.shared.domain.transaction.SubmitSignatureUseCase

import org.koin.dsl.module

/**
 * Koin evaluates these definitions lazily, so their order here does not matter. A definition whose
 * get() has no matching binding fails only when that use case is first resolved, not when the
 * module is loaded. Any new use case needs its own entry here before it can be injected.
 */
val useCaseModule = module {
    // Each factory builds a new instance on every injection, so two callers never share a use case
    // object. Changing an entry to single would make one instance shared by all callers for the
    // life of the Koin context.
    factory { InitialiseOnoSDKUseCase(get()) }
    factory { ConfigureOnoSDKUseCase(get()) }
    factory { SaveAppTokenUseCase(get()) }
    factory { SaveOnoMerchantIdUseCase(get()) }
    // Each get() is resolved from the type of the constructor parameter it fills. Two parameters
    // of the same type would receive the same definition unless a qualifier is added.
    factory { RefreshStateUseCase(get(), get()) }
    factory { SaveAppSecretUseCase(get()) }
    factory { SaveEnvironmentUseCase(get()) }
    factory { GetAppSecretUseCase(get()) }
    factory { AuthenticateOnoSDKUseCase(get()) }
    factory { LogoutUseCase(get()) }
    factory { IsAuthenticatedUseCase(get()) }
    factory { AuthWithEmailUseCase(get()) }
    factory { AuthWithMobileUseCase(get()) }
    factory { TrackEventUseCase(get()) }
    factory { GetAllocatedReadersUseCase(get()) }
    factory { AutoAllocateReaderUseCase(get()) }
    factory { StartBluetoothListenerUseCase(get()) }
    factory { GetBluetoothStatusUseCase(get()) }
    factory { IsBluetoothEnabledUseCase(get()) }
    factory { EnableBluetoothUseCase(get()) }
    factory { ClearLastConnectedTerminalUseCase(get()) }
    factory { SaveLastConnectedTerminalUseCase(get()) }
    factory { GetLastConnectedTerminalUseCase(get()) }
    factory { HasPairedTerminalsUseCase(get()) }
    factory { GetConnectedTerminalUseCase(get()) }
    factory { StartTerminalListenerUseCase(get()) }
    factory { StopTerminalListenerUseCase(get()) }
    factory { SearchTerminalsUseCase(get()) }
    factory { StopTerminalSearchUseCase(get()) }
    factory { ConnectToTerminalUseCase(get()) }
    factory { PairToTerminalUseCase(get()) }
    factory { DisconnectFromTerminalUseCase(get()) }
    factory { ClearTerminalStateUseCase(get()) }
    // Start and Stop listener use cases are separate factory instances. Any state that links a
    // start to its later stop must therefore live in the injected dependencies, never in the use
    // case objects themselves.
    factory { StartTransactionListenerUseCase(get(), get()) }
    factory { StopTransactionListenerUseCase(get(), get()) }
    factory { StartTransactionUseCase(get()) }
    factory { GetTransactionUseCase(get()) }
    factory { GetEMVApplicationListUseCase(get()) }
    factory { SelectEMVApplicationUseCase(get()) }
    factory { SubmitSignatureUseCase(get()) }
    // Adding or removing a constructor parameter on a use case means updating the number of get()
    // calls in its entry, or the module no longer compiles.
    factory { CancelTransactionUseCase(get(), get()) }
    factory { RetryAuthUseCase(get(), get()) }
    factory { QuitRetryingAuthUseCase(get(), get()) }
    factory { StartQRTransactionListenerUseCase(get()) }
    factory { StopQRTransactionListenerUseCase(get()) }
    factory { StartQRTransactionUseCase(get()) }
    factory { GetQRTransactionUseCase(get()) }
    factory { CancelQRTransactionUseCase(get(), get()) }
    factory { LookupLastTransactionUseCase(get(), get()) }
    factory { LookupIntegratorTransactionsUseCase(get()) }
    factory { RefundTransactionUseCase(get()) }
    factory { SaveRefundEmailUseCase(get()) }
    factory { GetRefundEmailUseCase(get()) }
    factory { StartPrintingListenerUseCase(get()) }
    factory { StopPrintingListenerUseCase(get()) }
    factory { StartPrintingUseCase(get()) }
    factory { StartPrintWithLookupUseCase(get()) }
    factory { CheckPrinterStatusUseCase(get()) }
    factory { SendReceiptUseCase(get()) }
    factory { FetchHtmlReceiptUseCase(get()) }
}
