/*
 * Registers a Koin module that tells the dependency container how to build each of the seven
 * screen-level view models in the payment UI. Each viewModel block is a factory lambda. Koin runs
 * it only when a ViewModelStoreOwner asks for that type and has no live instance yet, and the
 * result then stays in that owner's store across configuration changes. Inside each lambda,
 * get<T>() pulls a use case from other loaded modules. Those modules must be started together with
 * presentationModule, or the lookup fails the first time that view model is requested.
 */
package com.melvavik.payment_ui_sdk.di

import com.melvavik.payment_ui_sdk.presentation.auth.AuthenticationViewModel
import com.melvavik.payment_ui_sdk.presentation.bluetooth.BluetoothViewModel
import com.melvavik.payment_ui_sdk.presentation.printing.PrintViewModel
import com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import com.melvavik.shared.domain.auth.AuthWithEmailUseCase
import com.melvavik.shared.domain.auth.AuthWithMobileUseCase
import com.melvavik.shared.domain.auth.IsAuthenticatedUseCase
import com.melvavik.shared.domain.bluetooth.EnableBluetoothUseCase
import com.melvavik.shared.domain.bluetooth.GetBluetoothStatusUseCase
import com.melvavik.shared.domain.bluetooth.IsBluetoothEnabledUseCase
import com.melvavik.shared.domain.bluetooth.StartBluetoothListenerUseCase
import com.melvavik.shared.domain.core.AuthenticateOnoSDKUseCase
import com.melvavik.shared.domain.core.GetAppSecretUseCase
import com.melvavik.shared.domain.core.LogoutUseCase
import com.melvavik.shared.domain.core.RefreshStateUseCase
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
import com.melvavik.shared.domain.transaction.GetEMVApplicationListUseCase
import com.melvavik.shared.domain.transaction.GetTransactionUseCase
import com.melvavik.shared.domain.transaction.LookupIntegratorTransactionsUseCase
import com.melvavik.shared.domain.transaction.LookupLastTransactionUseCase
import com.melvavik.shared.domain.transaction.QuitRetryingAuthUseCase
import com.melvavik.shared.domain.transaction.RetryAuthUseCase
import com.melvavik.shared.domain.transaction.SelectEMVApplicationUseCase
import com.melvavik.shared.domain.transaction.StartTransactionListenerUseCase
import com.melvavik.shared.domain.transaction.StartTransactionUseCase
import com.melvavik.shared.domain.transaction.StopTransactionListenerUseCase
import com.melvavik.shared.domain.transaction.SubmitSignatureUseCase
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Presentation layer module
 */
val presentationModule = module {

    // ViewModels
    viewModel {
        // Named arguments bind each dependency by parameter name, so reordering the constructor's
        // parameters is harmless, but renaming one breaks this call at compile time. The explicit
        // type argument on every get fixes the lookup to that exact type rather than leaving it to
        // inference from the parameter's declared type.
        AuthenticationViewModel(
            isAuthenticatedUseCase = get<IsAuthenticatedUseCase>(),
            getAppSecretUseCase = get<GetAppSecretUseCase>(),
            authWithEmailUseCase = get<AuthWithEmailUseCase>(),
            authWithMobileUseCase = get<AuthWithMobileUseCase>(),
            authenticateOnoSDKUseCase = get<AuthenticateOnoSDKUseCase>(),
            logoutUseCase = get<LogoutUseCase>()
        )
    }
    viewModel {
        // Only a start listener is passed here, whereas the terminal, transaction and print view
        // models each receive a matching start and stop pair of listener use cases.
        BluetoothViewModel(
            startBluetoothListenerUseCase = get<StartBluetoothListenerUseCase>(),
            getBluetoothStatusUseCase = get<GetBluetoothStatusUseCase>(),
            isBluetoothEnabledUseCase = get<IsBluetoothEnabledUseCase>(),
            enableBluetoothUseCase = get<EnableBluetoothUseCase>()
        )
    }
    viewModel {
        // Two parameters are named differently from the types bound to them.
        // saveConnectedTerminalUseCase receives SaveLastConnectedTerminalUseCase, and
        // hasPairedDeviceUseCase receives HasPairedTerminalsUseCase. When tracing either
        // dependency, search by the type in get rather than by the parameter name.
        TerminalViewModel(
            startTerminalListenerUseCase = get<StartTerminalListenerUseCase>(),
            stopTerminalListenerUseCase = get<StopTerminalListenerUseCase>(),
            getConnectedTerminalUseCase = get<GetConnectedTerminalUseCase>(),
            searchTerminalsUseCase = get<SearchTerminalsUseCase>(),
            stopTerminalSearchUseCase = get<StopTerminalSearchUseCase>(),
            connectToTerminalUseCase = get<ConnectToTerminalUseCase>(),
            pairToTerminalUseCase = get<PairToTerminalUseCase>(),
            saveConnectedTerminalUseCase = get<SaveLastConnectedTerminalUseCase>(),
            getAllocatedReadersUseCase = get<GetAllocatedReadersUseCase>(),
            clearTerminalStateUseCase = get<ClearTerminalStateUseCase>(),
            getLastConnectedTerminalUseCase = get<GetLastConnectedTerminalUseCase>(),
            hasPairedDeviceUseCase = get<HasPairedTerminalsUseCase>(),
            clearLastConnectedTerminalUseCase = get<ClearLastConnectedTerminalUseCase>(),
            autoAllocateReaderUseCase = get<AutoAllocateReaderUseCase>(),
            refreshStatesUseCase = get<RefreshStateUseCase>()
        )
    }
    // RefreshStateUseCase is requested here and again by TransactionViewModel below. Whether both
    // view models receive the same object depends on how the container's definition for that type
    // is scoped, not on anything in this module.
    viewModel {
        // Card and QR payments each get their own start and stop listener, get, start and cancel
        // use case, so both flows can be driven from one view model. The EMV application list and
        // selection, signature submission and the retry or quit pair for authorization are passed
        // alongside them.
        TransactionViewModel(
            startTransactionListenerUseCase = get<StartTransactionListenerUseCase>(),
            stopTransactionListenerUseCase = get<StopTransactionListenerUseCase>(),
            startQRTransactionListenerUseCase = get<StartQRTransactionListenerUseCase>(),
            stopQRTransactionListenerUseCase = get<StopQRTransactionListenerUseCase>(),
            getTransactionUseCase = get<GetTransactionUseCase>(),
            getQRTransactionUseCase = get<GetQRTransactionUseCase>(),
            startTransactionUseCase = get<StartTransactionUseCase>(),
            startQRTransactionUseCase = get<StartQRTransactionUseCase>(),
            getEMVApplicationListUseCase = get<GetEMVApplicationListUseCase>(),
            selectEMVApplicationUseCase = get<SelectEMVApplicationUseCase>(),
            submitSignatureUseCase = get<SubmitSignatureUseCase>(),
            refreshStatesUseCase = get<RefreshStateUseCase>(),
            cancelTransactionUseCase = get<CancelTransactionUseCase>(),
            cancelQRTransactionUseCase = get<CancelQRTransactionUseCase>(),
            lookupLastTransactionUseCase = get<LookupLastTransactionUseCase>(),
            lookupIntegratorTransactionsUseCase = get<LookupIntegratorTransactionsUseCase>(),
            retryAuthUseCase = get<RetryAuthUseCase>(),
            quitRetryingAuthUseCase = get<QuitRetryingAuthUseCase>()
        )
    }
    viewModel {
        // Takes a single dependency, so event tracking can be created and held independently of
        // the payment flows above.
        EventTrackingViewModel(
            trackEventUseCase = get<TrackEventUseCase>()
        )
    }
    viewModel {
        // Saving and reading the refund email are passed next to the refund action itself, so one
        // view model can hold an address between refunds.
        RefundViewModel(
            refundTransactionUseCase = get<RefundTransactionUseCase>(),
            saveRefundEmailUseCase = get<SaveRefundEmailUseCase>(),
            getRefundEmailUseCase = get<GetRefundEmailUseCase>()
        )
    }

    viewModel {
        // Two separate ways to start printing are provided, one plain and one that goes through a
        // lookup, plus a printer status check and the start and stop listener pair.
        PrintViewModel(
            startPrintingListenerUseCase = get<StartPrintingListenerUseCase>(),
            stopPrintingListenerUseCase = get<StopPrintingListenerUseCase>(),
            startPrintingUseCase = get<StartPrintingUseCase>(),
            startPrintWithLookupUseCase = get<StartPrintWithLookupUseCase>(),
            checkPrinterStatusUseCase = get<CheckPrinterStatusUseCase>()
        )
    }
}
