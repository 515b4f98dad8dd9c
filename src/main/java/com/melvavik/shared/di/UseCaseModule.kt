/*
 * Registers the domain use cases imported above with Koin as factories, so each request for one
 * builds a new instance. Inline entries call the use case constructor with one get() per
 * parameter, each resolved by that parameter's type from whatever modules are loaded. The other
 * entries hand Koin a separately declared definition value through the definition parameter.
 * Nothing is resolved while the module is built, since lookups happen only when a use case is
 * requested, so declaration order inside the block does not matter.
 */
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
 * The module value only describes bindings. It takes effect once passed to startKoin or
 * loadKoinModules, and the modules that supply what these use cases take must be loaded with it,
 * or resolution fails at runtime.
 */
val useCaseModule = module {
    // Koin infers the type of get() from the constructor parameter, so the argument comes from
    // whichever definition is bound to exactly that type.
    factory { InitialiseOnoSDKUseCase(get()) }
    factory { ConfigureOnoSDKUseCase(get()) }
    // Passing a definition value instead of a lambda registers the type that value returns. The
    // value must fit Koin's Definition signature, a function on Scope that takes the parameter
    // holder.
    factory(definition = SaveAppTokenFactory)
    factory(definition = SaveOnoMerchantIdUseCaseDefinition)
    factory(definition = RefreshStateUseCaseDefinition)
    factory(definition = SaveAppSecretUseCaseFactory)
    factory(definition = SaveEnvironmentUseCaseFactory)
    factory(definition = GetAppSecretUseCaseFactory)
    factory(definition = AuthenticateOnoSDKUseCaseFactory)
    // A factory keeps no instance, so any state a caller expects to persist between uses has to
    // live in the injected dependencies, not in the use case object.
    factory { LogoutUseCase(get()) }
    factory { IsAuthenticatedUseCase(get()) }
    // With two get() calls, each argument is resolved on its own by its parameter type. If both
    // parameters have the same type, both come from the same binding unless a qualifier is used.
    factory { AuthWithEmailUseCase(get(), get()) }
    factory { AuthWithMobileUseCase(get(), get()) }
    factory { TrackEventUseCase(get(), get()) }
    factory { GetAllocatedReadersUseCase(get()) }
    factory { AutoAllocateReaderUseCase(get(), get()) }
    factory { StartBluetoothListenerUseCase(get()) }
    factory { GetBluetoothStatusUseCase(get()) }
    factory { IsBluetoothEnabledUseCase(get()) }
    factory { EnableBluetoothUseCase(get()) }
    // A second unqualified definition for a type already bound here may be rejected or may
    // silently replace the earlier one, depending on Koin configuration, so each use case type
    // should appear once in this list.
    factory { ClearLastConnectedTerminalUseCase(get()) }
    factory { SaveLastConnectedTerminalUseCase(get()) }
    factory { GetLastConnectedTerminalUseCase(get()) }
    factory(definition = HasPairedTerminalsFactory)
    factory(definition = GetConnectedTerminalFactory)
    factory(definition = StartTerminalListenerFactory)
    factory(definition = StopTerminalListenerFactory)
    factory(definition = SearchTerminalsFactory)
    factory(definition = StopTerminalSearchFactory)
    factory(definition = ConnectToTerminalFactory)
    factory(definition = PairToTerminalFactory)
    factory(definition = DisconnectFromTerminalFactory)
    factory(definition = ClearTerminalStateFactory)
    factory(definition = StartTransactionListenerFactory)
    factory(definition = StopTransactionListenerFactory)
    factory(definition = StartTransactionFactory)
    factory(definition = GetTransactionFactory)
    factory(definition = GetEMVApplicationListFactory)
    factory(definition = SelectEMVApplicationFactory)
    factory(definition = SubmitSignatureUseCaseDefinition)
    // Adding or removing a constructor parameter on a use case means updating the number of get()
    // calls in its entry (or in its *Factory / *Definition object), or the module no longer
    // compiles.
    factory(definition = CancelTransactionUseCaseDefinition)
    // This definition runs again on every injection, so any work done while constructing the use
    // case repeats each time it is requested.
    factory(definition = RetryAuthUseCaseDefinition)
    factory(definition = QuitRetryingAuthUseCaseDefinition)
    factory(definition = StartQRTransactionListenerUseCaseDefinition)
    factory(definition = StopQRTransactionListenerUseCaseDefinition)
    factory(definition = StartQRTransactionUseCaseDefinition)
    factory(definition = GetQRTransactionUseCaseDefinition)
    factory(definition = CancelQRTransactionUseCaseDefinition)
    factory(definition = LookupLastTransactionUseCaseDefinition)
    factory(definition = LookupIntegratorTransactionsUseCaseDefinition)
    factory(definition = RefundTransactionUseCaseDefinition)
    factory(definition = SaveRefundEmailUseCaseDefinition)
    factory(definition = GetRefundEmailUseCaseDefinition)
    // Entries whose definitions carry a Factory suffix and those with a Definition suffix are
    // registered the same way; the suffix has no effect on how Koin treats them.
    factory(definition = StartPrintingListenerUseCaseDefinition)
    factory(definition = StopPrintingListenerUseCaseFactory)
    factory(definition = StartPrintingUseCaseFactory)
    factory(definition = StartPrintWithLookupUseCaseFactory)
    factory(definition = CheckPrinterStatusUseCaseFactory)
    factory(definition = SendReceiptUseCaseFactory)
    // Because these are factories, none of the use cases is built when Koin starts. Each is first
    // constructed on its first injection, which is where a missing dependency would surface.
    factory(definition = FetchHtmlReceiptUseCaseFactory)
}
