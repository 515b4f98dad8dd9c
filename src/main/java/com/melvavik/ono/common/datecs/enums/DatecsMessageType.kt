/*
 * Defines the message kinds of the Datecs protocol and maps each one to the single command byte
 * carried in a frame, and back again.
 */
package com.melvavik.ono.common.datecs.enums

enum class DatecsMessageType {
    NullRequest,
    ChargeRequest,
    ChargeResponse,
    TipRequest,
    TipResponse,
    TerminalRequest,
    TerminalResponse,
    ProgressResponse,
    CancelRequest,
    WebRequest,
    WebResponse,
    TransactionDismissed,
    TransactionRequest,
    TransactionResponse,
    PrintRequest,
    PrinterStatusRequest,
    PrinterStatusResponse;

    /**
     * Each constant maps to a distinct ASCII character, so the result always fits in a signed
     * Byte; NullRequest becomes the zero byte.
     */
    fun toByte() = when (this) {
        NullRequest             -> '\u0000'
        ChargeRequest           -> 'C'
        ChargeResponse          -> 'c'
        TipRequest              -> 'T'
        TipResponse             -> 't'
        TerminalRequest         -> 'R'
        TerminalResponse        -> 'r'
        ProgressResponse        -> 'p'
        CancelRequest           -> 'X'
        WebRequest              -> 'W'
        WebResponse             -> 'w'
        TransactionDismissed    -> 'D'
        TransactionRequest      -> 'a'
        TransactionResponse     -> 'N'
        PrintRequest            -> 'P'
        PrinterStatusRequest    -> 'S'
        PrinterStatusResponse   -> 's'
    }.toByte()

    companion object {
        // Inverts toByte for every constant, so fromByte(t.toByte()) returns t for each constant
        // t. Matching is case sensitive, so 'C' is a ChargeRequest and 'c' a ChargeResponse. Any
        // byte without a match, including zero and every negative byte, yields NullRequest.
        fun fromByte(x: Byte) = when (x.toInt()) {
            'C'.toInt() -> ChargeRequest
            'c'.toInt() -> ChargeResponse
            'T'.toInt() -> TipRequest
            't'.toInt() -> TipResponse
            'R'.toInt() -> TerminalRequest
            'r'.toInt() -> TerminalResponse
            'p'.toInt() -> ProgressResponse
            'X'.toInt() -> CancelRequest
            'W'.toInt() -> WebRequest
            'w'.toInt() -> WebResponse
            'D'.toInt() -> TransactionDismissed
            'a'.toInt() -> TransactionRequest
            'N'.toInt() -> TransactionResponse
            'P'.toInt() -> PrintRequest
            'S'.toInt() -> PrinterStatusRequest
            's'.toInt() -> PrinterStatusResponse
            else        -> NullRequest
        }
    }
}
