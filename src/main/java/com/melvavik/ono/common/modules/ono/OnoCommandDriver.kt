/*
 * Routes store commands to the matching call on the injected Ono API service. Each recognised
 * command type is matched in one when, and its fields are forwarded as named arguments, mostly
 * unchanged. The driver keeps no state of its own. receiveCommand returns Unit, so nothing from a
 * service call is passed back to the caller here. Command types without a branch reach the empty
 * else and are dropped silently, so a new command does nothing until it gets a case here.
 */
package com.melvavik.ono.common.modules.ono

import com.melvavik.ono.common.api.bodies.OnoLoginBody
import com.melvavik.ono.common.modules.ono.service.OnoApiServiceProtocol
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver

/**
 * Holds only the service given to the constructor, so the driver works with any
 * OnoApiServiceProtocol implementation.
 */
internal class OnoCommandDriver(
    private val onoApiService: OnoApiServiceProtocol
) : CommandDriver() {
    override fun receiveCommand(command: Command) {
        // The when is used as a statement, so it need not be exhaustive, and the else branch lets
        // unrelated commands pass without error.
        when (command) {
            is OnoCommands.CheckForUpdates -> {
                // An update check needs only the terminal and the request id from the command.
                onoApiService.checkForUpdates(
                    terminal = command.terminal,
                    requestID = command.requestID
                )
            }
            is OnoCommands.UpdateBaseURL ->
                onoApiService.baseURLUpdated(baseUrl = command.baseURL)
            is OnoCommands.UpdateMerchantIdentity ->
                onoApiService.merchantIdentityUpdated(id = command.id)
            is OnoCommands.UpdateMerchantSecret ->
                onoApiService.merchantSecretUpdated(secret = command.secret)
            is OnoCommands.ClearMerchant ->
                onoApiService.clearMerchant()
            is OnoCommands.ClearMerchantToken ->
                onoApiService.clearMerchantSecret()
            is OnoCommands.AuthorizeTransaction -> {
                // Authorization forwards four fields, including the card bin carried on the
                // command.
                onoApiService.authorizeTransaction(
                    chargeTransactionBody = command.chargeTransactionBody,
                    bin = command.bin,
                    requestID = command.requestID,
                    includeReceiptInfo = command.includeReceiptInfo
                )
            }
            is OnoCommands.RefundTransaction -> {
                // Refund forwards the same four fields as authorization and differs only in the
                // service method it calls.
                onoApiService.refundTransaction(
                    chargeTransactionBody = command.chargeTransactionBody,
                    bin = command.bin,
                    requestID = command.requestID,
                    includeReceiptInfo = command.includeReceiptInfo
                )
            }
            is OnoCommands.FinalizeTransaction -> {
                // Names change between command and service here: switchTransactionId becomes
                // transactionId and expectedFinalTransactionState becomes transactionState, while
                // finalizeState is passed on its own.
                onoApiService.finalizeTransaction(
                    transactionId = command.switchTransactionId,
                    transactionState = command.expectedFinalTransactionState,
                    finalizeState = command.finalizeState,
                    finalizationBody = command.finalizationBody,
                    requestID = command.requestID,
                    timeoutSeconds = command.timeoutSeconds
                )
            }
            is OnoCommands.SubmitSignature -> {
                // Signature submission carries its own timeout in seconds, forwarded unchanged.
                onoApiService.submitTransactionSignature(
                    transactionId = command.transactionId,
                    signatureBody = command.signatureBody,
                    requestID = command.requestID,
                    timeoutSeconds = command.timeoutSeconds
                )
            }
            is OnoCommands.BackgroundVoidTransaction -> {
                // The void attempt counter comes from the command, so the issuer of the command
                // tracks the count, not this driver.
                onoApiService.silentVoidTransaction(transaction = command.transaction, attempt = command.attempt)
            }
            is OnoCommands.BackgroundVoidByClientId -> {
                // Unlike the void by transaction, this variant sends a client transaction id
                // together with a void body.
                onoApiService.silentVoidTransactionByClientId(clientTransactionId=command.clientTransactionId, voidBody = command.voidBody, attempt = command.attempt)
            }
            is OnoCommands.DelayBackgroundVoidTransaction -> {
                // The delayed void takes the same arguments as the immediate void but calls the
                // service's delay method instead.
                onoApiService.delaySilentVoidCall(transaction = command.transaction, attempt = command.attempt)
            }
            is OnoCommands.DelayBackgroundVoidTransactionByClientID -> {
                // This is the delayed counterpart of the void by client id, with the same three
                // arguments.
                onoApiService.delaySilentVoidByClientIDCall(clientTransactionId=command.clientTransactionId, voidBody = command.voidBody, attempt=command.attempt)
            }
            is OnoCommands.ProcessRkiServerRequest -> {
                // A fresh RKI request always starts with attempt 0, whatever the command holds.
                onoApiService.postRkiRequest(terminal = command.terminal, rkiRequestMap = command.rkiRequestData, requestID = command.requestID, attempt = 0)
            }
            is OnoCommands.GetLastResponseByClientId -> {
                // This command maps to retryTransactionAuthorization, keyed by client transaction
                // id, with the command's attempt and timeout.
                onoApiService.retryTransactionAuthorization(
                    clientTransactionId = command.clientTransactionId,
                    attempt = command.attempt,
                    requestID = command.requestID,
                    includeReceiptInfo = command.includeReceiptInfo,
                    timeoutSeconds = command.timeoutSeconds
                )
            }
            is OnoCommands.GetLastResponseByClientIdAfterPending -> {
                // The lookup after a pending result passes no timeout, unlike the retry lookup
                // above.
                onoApiService.lookupTransactionAfterPending(
                    clientTransactionId = command.clientTransactionId,
                    attempt = command.attempt,
                    requestID = command.requestID,
                    includeReceiptInfo = command.includeReceiptInfo
                )
            }
            is OnoCommands.RetryRkiServerRequest -> {
                // A retry forwards the command's attempt value instead of resetting it to 0 as a
                // fresh request does.
                onoApiService.retryRkiServerRequest(
                    terminal = command.terminal,
                    rkiRequestMap = command.rkiRequestData,
                    requestID = command.requestID,
                    attempt = command.attempt
                )
            }
            is OnoCommands.ChargeTransaction -> {
                // The charge call gets its auth token and its send delay in milliseconds from the
                // command, so any wait before sending is set by whoever builds the command.
                onoApiService.chargeTransaction(
                    chargeTransactionBody = command.chargeTransactionBody,
                   requestID = command.requestID, onoAuthToken = command.onoAuthToken,
                    sendAfterDelayMillis = command.sendAfterDelayMillis,
                    includeReceiptInfo = command.includeReceiptInfo
                )
            }
            is OnoCommands.PollChargeStatus -> {
                // Polling names the charge by both client and switch transaction ids and also
                // carries a send delay.
                onoApiService.pollChargeStatus(
                    clientTransactionId = command.clientTransactionId, switchTransactionId = command.switchTransactionId,
                    requestID = command.requestID,
                    sendAfterDelayMillis = command.sendAfterDelayMillis,
                    includeReceiptInfo = command.includeReceiptInfo
                )
            }
            is OnoCommands.ConfirmTransaction -> {
                // Confirmation forwards only the finalization body, the request id and the send
                // delay.
                onoApiService.confirmTransaction(
                    confirmationFinalizationBody = command.confirmationFinalizationBody,
                   requestID = command.requestID ,
                    sendAfterDelayMillis = command.sendAfterDelayMillis
                )
            }
            is OnoCommands.RejectTransaction -> {
                // Rejection takes the same three kinds of argument as confirmation, with a
                // rejection body.
                onoApiService.rejectTransaction(
                    rejectionFinalizationBody = command.rejectionFinalizationBody,
                   requestID = command.requestID ,
                    sendAfterDelayMillis = command.sendAfterDelayMillis
                )
            }
            is OnoCommands.RejectTransactionByClientId -> {
                // Rejection by client id uses its own rejection body rather than a finalization
                // body.
                onoApiService.rejectTransactionByClientTransactionId(
                    rejectionBody = command.rejectionBody,
                   requestID = command.requestID ,
                    sendAfterDelayMillis = command.sendAfterDelayMillis
                )
            }
            is OnoCommands.LookupTransactionByClientId -> {
                // The command's onComplete and onError callbacks are handed to the service; the
                // command field is requestId while the parameter is requestID.
                onoApiService.lookupTransactionByClientId(
                    clientTransactionId = command.clientTransactionId, onoAuthToken = command.onoAuthToken,
                    onComplete = command.onComplete, onError = command.onError,
                    includeReceiptInfo = command.includeReceiptInfo,
                    requestID = command.requestId
                )
            }
            is OnoCommands.DeviceLogin -> {
                // The login body is built here from the terminal, with a fixed second argument of
                // 0. Without a terminal there is nothing to log in.
                command.terminal?.let { onoApiService.deviceLogin(OnoLoginBody(it, 0)) }
            }
            else -> {}
        }
    }
}
