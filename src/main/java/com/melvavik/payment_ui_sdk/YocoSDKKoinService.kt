/*
 * Gives SDK code access to use cases for setup, credentials, terminal handling, transactions,
 * tracking, authentication and printing, resolved through Koin. Every property is delegated to
 * inject(), so nothing is resolved when the class is constructed; the lookup runs on the first
 * read of each property and later reads reuse that result. Koin must be started with a definition
 * for each type before any property is read, otherwise that read fails.
 */
package com.melvavik.payment_ui_sdk

import com.melvavik.shared.domain.auth.IsAuthenticatedUseCase
import com.melvavik.shared.domain.core.ConfigureOnoSDKUseCase
import com.melvavik.shared.domain.core.InitialiseOnoSDKUseCase
import com.melvavik.shared.domain.core.LogoutUseCase
import com.melvavik.shared.domain.core.SaveAppSecretUseCase
import com.melvavik.shared.domain.core.SaveAppTokenUseCase
import com.melvavik.shared.domain.core.SaveEnvironmentUseCase
import com.melvavik.shared.domain.core.SaveOnoMerchantIdUseCase
import com.melvavik.shared.domain.printing.StartPrintWithLookupUseCase
import com.melvavik.shared.domain.printing.StartPrintingUseCase
import com.melvavik.shared.domain.terminal.DisconnectFromTerminalUseCase
import com.melvavik.shared.domain.terminal.SaveLastConnectedTerminalUseCase
import com.melvavik.shared.domain.tracking.TrackEventUseCase
import com.melvavik.shared.domain.transaction.LookupLastTransactionUseCase

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 *
 * Lazily resolves the SDK's use cases from the Koin root scope.
 *
 */
class YocoSDKKoinService: KoinComponent {

    /**
     * Whether separate instances of this class get the same object depends on how the type is
     * declared in the Koin module, not on this delegate.
     */
    val initialiseOnoSDKUseCase: InitialiseOnoSDKUseCase by inject()

    val configureOnoSDKUseCase: ConfigureOnoSDKUseCase by inject()

    /**
     * Being private, this one can be reached only from inside this class.
     */
    private val saveAppSecretUseCase: SaveAppSecretUseCase by inject()

    val saveEnvironmentUseCase: SaveEnvironmentUseCase by inject()

    val saveAppTokenUseCase: SaveAppTokenUseCase by inject()

    val saveOnoMerchantIdUseCase: SaveOnoMerchantIdUseCase by inject()

    val saveLastConnectedTerminalUseCase: SaveLastConnectedTerminalUseCase by inject()

    private val disconnectFromTerminalUseCase: DisconnectFromTerminalUseCase by inject()

    private val logoutUseCase: LogoutUseCase by inject()

    val lookupLastTransactionUseCase: LookupLastTransactionUseCase by inject()

    val trackEventUseCase: TrackEventUseCase by inject()

    private val isAuthenticatedUseCase: IsAuthenticatedUseCase by inject()

    private val startPrintingUseCase: StartPrintingUseCase by inject()

    private val startPrintWithLookupUseCase: StartPrintWithLookupUseCase by inject()


}
