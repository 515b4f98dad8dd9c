/*
 * Routes each Core command received by the driver to a single call on the injected
 * CoreApiServiceProtocol, unpacking the command's fields into that call's arguments. The driver
 * keeps no state besides the service, and nothing is returned to the caller. RkiSuccessful, which
 * comes from TerminalCommands rather than CoreCommands, is handled here as well.
 */
package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.modules.core.service.CoreApiServiceProtocol
import com.melvavik.ono.common.modules.terminal.TerminalCommands.RkiSuccessful
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver

/**
 * Driver that forwards Core commands to the Core API service.
 */
class CoreCommandDriver(
    private val coreApiService: CoreApiServiceProtocol
) : CommandDriver() {

    /**
     * Each matching branch makes exactly one service call; since the when matches by type, branch
     * order matters only if one command type extends another.
     */
    override fun receiveCommand(command: Command) {
        // Any command not listed here is silently ignored by the else branch.
        when (command) {
            is CoreCommands.UpdateAuthentication -> {
                coreApiService.authenticationUpdated(
                    command.authenticationToken,
                    command.integrationAuthentication
                )
            }
            is CoreCommands.ClearAuthentication -> {
                coreApiService.clearAuthentication()
            }
            is CoreCommands.UpdateBaseURL -> {
                coreApiService.baseURLUpdated(command.baseURL)
            }
            is CoreCommands.FetchOnoAuthenticationToken -> {
                // The token and integration authentication are taken from the command itself and
                // passed with the merchant id.
                coreApiService.fetchOnoAuthenticationToken(
                    command.onoMerchantId,
                    command.authenticationToken,
                    command.integrationAuthentication
                )
            }
            is CoreCommands.TransactionApproved -> {
                coreApiService.transactionApproved(
                    command.clientTransactionId,
                    command.debuggingInfo
                )
            }
            is CoreCommands.TransactionFailed -> {
                coreApiService.transactionFailed(
                    command.clientTransactionId,
                    command.debuggingInfo
                )
            }
            is CoreCommands.ClearCachedTransactionToken -> {
                // Only the merchant id is forwarded, so the cached token is cleared per merchant.
                coreApiService.clearCachedTransactionToken(command.onoMerchantId)
            }

            is CoreCommands.AssociateThisDeviceWithBusiness -> {
                coreApiService.linkThisDeviceWithBusiness(command.deviceData)
            }

            is CoreCommands.AssociateTerminalWithThisDevice -> {
                // The identifier and terminal travel as one object, left for the service to
                // unpack.
                coreApiService.linkThisDeviceWithTerminal(
                    command.deviceIdentifierAndTerminal
                )
            }

            is RkiSuccessful -> {
                // Only terminal.serialNumber is forwarded, so no other terminal field reaches the
                // service.
                coreApiService.rkiSuccessful(command.terminal.serialNumber)
            }

            is CoreCommands.BackgroundTransactionApproved -> {
                // Background variants read transactionId and debugData, unlike the foreground
                // clientTransactionId and debuggingInfo.
                coreApiService.backgroundTransactionApproved(command.transactionId, command.debugData)
            }

            is CoreCommands.BackgroundTransactionFailed -> {
                coreApiService.backgroundTransactionFailed(command.transactionId, command.debugData)
            }

            is CoreCommands.FetchFeatures -> {
                // No fields of the command are used.
                coreApiService.fetchUserFeatures()
            }
            else -> {}
        }
    }
}
