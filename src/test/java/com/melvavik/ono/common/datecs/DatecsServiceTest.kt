/*
 * Tests the Datecs frame codec and the service that turns parsed terminal messages into store
 * actions. Each test frames payloads with DatecsMessagePacket, parses them back with
 * fromByteArray, and feeds the packet to onBluetoothMessage. Every action the service dispatches
 * is collected in order. Localise is set to return default strings, so the asserted messages are
 * the service's own default texts.
 */
package com.melvavik.ono.common.datecs

import com.melvavik.ono.common.datecs.enums.DatecsMessageType
import com.melvavik.ono.common.datecs.models.DatecsMessagePacket
import com.melvavik.ono.common.datecs.service.DatecsService
import com.melvavik.ono.common.datecs.service.MockDatecsService
import com.melvavik.ono.common.datecs.store.DatecsActions
import com.melvavik.ono.common.localisation.IFormat
import com.melvavik.ono.common.localisation.ITranslate
import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.modules.print.OnoPrinterActions
import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus
import com.melvavik.ono.common.modules.print.models.OnoPrintResult
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.store.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * Datecs message framing and what the terminal's messages become in the store.
 */
class DatecsServiceTest {

    private val dispatched = mutableListOf<Action>()
    /**
     * Every dispatched action is appended to the dispatched list. The second argument is a
     * MockDatecsService given a no-op callback.
     */
    private val service = DatecsService({ dispatched += it }, MockDatecsService({}))

    @Before
    fun setUp() {
        // Translation returns the default string and amounts format as plain numbers, so the
        // assertions can compare literal texts.
        Localise.instantiate(
            object : ITranslate {
                override fun string(key: String, locale: String?, defaultString: String, args: List<Any>?) = defaultString
            },
            object : IFormat {
                override fun currencyAndAmount(amount: Number, locale: String?, currency: OnoCurrency, defaultValue: String) = "$amount"
            },
        )
    }

    /** Frames the strings as the terminal sends them and parses them back. */
    private fun fromTerminal(command: DatecsMessageType, vararg strings: String) {
        // Each string is followed by a zero byte. For example, "chip" and "9F2608AABB" become
        // "chip\0" followed by "9F2608AABB\0". With no strings the data is empty.
        val bytes = strings.fold(byteArrayOf()) { acc, s -> acc + s.toByteArray() + 0.toByte() }
        val frame = DatecsMessagePacket(command, bytes).toByteArray()
        var parsed: DatecsMessagePacket? = null
        // fromByteArray returns how many bytes it consumed. Requiring the whole frame here ensures
        // the test packet parsed as exactly one message.
        assertEquals(frame.size, DatecsMessagePacket.fromByteArray(frame) { parsed = it })
        service.onBluetoothMessage(parsed!!)
    }

    @Test
    fun aFrameCarriesLengthCommandDataAndChecksum() {
        val frame = DatecsMessagePacket(DatecsMessageType.TipRequest, byteArrayOf(1, 2, 3, 4)).toByteArray()

        // Ten bytes are the start byte, two length bytes, the command, four data bytes, the
        // checksum and the end byte.
        assertEquals(10, frame.size)
        // The frame holds 7 in the first length byte and 0 in the second for these four data
        // bytes.
        assertEquals(listOf<Byte>(0x02, 7, 0, 'T'.code.toByte(), 1, 2, 3, 4), frame.take(8))
        assertEquals(0x03.toByte(), frame.last())
    }

    @Test
    fun aFrameWithABadChecksumIsDropped() {
        val frame = DatecsMessagePacket(DatecsMessageType.TipResponse, "150".toByteArray()).toByteArray()
        // Alters the byte before the end byte, which is the checksum, so the frame no longer
        // checks out.
        frame[frame.size - 2] = (frame[frame.size - 2] + 1).toByte()
        var parsed = false

        // A frame with a bad checksum is still consumed whole, so the reader moves past it, but
        // the callback never runs.
        assertEquals(frame.size, DatecsMessagePacket.fromByteArray(frame) { parsed = true })
        assertTrue(!parsed)
    }

    @Test
    fun aFrameWaitsForItsEtxAndBytesWithoutAStartByteAreConsumed() {
        val frame = DatecsMessagePacket(DatecsMessageType.TipResponse, "150".toByteArray()).toByteArray()
        var parsed: DatecsMessagePacket? = null

        // A frame missing its last byte returns -1 and consumes nothing, so the caller must wait
        // for more bytes.
        assertEquals(-1, DatecsMessagePacket.fromByteArray(frame.copyOf(frame.size - 1)) { parsed = it })
        assertEquals(null, parsed)
        assertEquals(frame.size, DatecsMessagePacket.fromByteArray(frame) { parsed = it })
        assertEquals("150", String(parsed!!.data!!))

        val noise = byteArrayOf(0x10, 0x7F, 0x7F, 0x41, 0x42)
        // Bytes with no start byte are consumed entirely and produce no packet.
        assertEquals(noise.size, DatecsMessagePacket.fromByteArray(noise) { })
    }

    @Test
    fun theTerminalsAuthorizationRequestAndResultReachTheStore() {
        fromTerminal(DatecsMessageType.TransactionRequest, "chip", "9F2608AABB")
        // The presentation text "chip" becomes PresentationMode.CHIP, and the second string is
        // passed through as the TLV value. The charge response's state and message become the
        // completion.
        fromTerminal(DatecsMessageType.ChargeResponse, "APPROVED", "Approved")

        val authorize = dispatched[0] as DatecsActions.TransactionAuthorize
        assertEquals(PresentationMode.CHIP, authorize.presentation)
        assertEquals("9F2608AABB", authorize.tlv.value)
        assertEquals(DatecsActions.TransactionCompleted(TransactionState.APPROVED, "Approved"), dispatched[1])
    }

    @Test
    fun anAuthorizationRequestWithoutAKnownPresentationEndsTheTransaction() {
        // An unknown presentation dispatches only an error completion and no authorize action.
        fromTerminal(DatecsMessageType.TransactionRequest, "teleport", "9F2608AABB")

        val completed = dispatched.single() as DatecsActions.TransactionCompleted
        assertEquals(TransactionState.ERROR, completed.transactionState)
        assertEquals("Invalid presentation mode", completed.message)
    }

    @Test
    fun anAuthorizationRequestWithoutCardDataOrAResultWithAnUnknownStateEndsInError() {
        // A request without the TLV string is an error, not an authorize.
        fromTerminal(DatecsMessageType.TransactionRequest, "chip")
        fromTerminal(DatecsMessageType.ChargeResponse, "EXPLODED")
        // Lowercase "approved" is still approved. Like "EXPLODED", it sends no message string, yet
        // the completions carry "Approved" and "ERROR" as their messages.
        fromTerminal(DatecsMessageType.ChargeResponse, "approved")

        assertEquals(DatecsActions.TransactionCompleted(TransactionState.ERROR, "Invalid authorization payload"), dispatched[0])
        assertEquals(DatecsActions.TransactionCompleted(TransactionState.ERROR, "ERROR"), dispatched[1])
        assertEquals(DatecsActions.TransactionCompleted(TransactionState.APPROVED, "Approved"), dispatched[2])
    }

    @Test
    fun theTerminalsTipEntryGivesTheAmountOrAFailureAndItsProgressTheDescription() {
        // The tip text "150" becomes the amount 150. An empty tip response is a failure, and
        // progress text becomes the description.
        fromTerminal(DatecsMessageType.TipResponse, "150")
        fromTerminal(DatecsMessageType.TipResponse)
        fromTerminal(DatecsMessageType.ProgressResponse, "Insert card")

        assertEquals(TerminalActions.TipAmountValue(150), dispatched[0])
        assertEquals(TerminalActions.TipRequestFailed("Tip entry failed on the terminal"), dispatched[1])
        assertEquals(TransactionActions.StatelessDescriptionUpdated("Insert card"), dispatched[2])
    }

    @Test
    fun thePrinterStatusAnswersAPrintOrAStatusCheck() {
        // The template gives the decimal text "48". Received with no print pending, it is reported
        // as an OutOfPaper status.
        fromTerminal(DatecsMessageType.PrinterStatusResponse, "${0x30}")
        service.printReceipt("{}")
        // After printReceipt, the status "0" answers the print as a successful finish instead of a
        // status.
        fromTerminal(DatecsMessageType.PrinterStatusResponse, "0")

        assertEquals(OnoPrinterActions.PrinterStatus(OnoPrinterStatus.OutOfPaper), dispatched[0])
        assertEquals(OnoPrinterActions.PrintFinished(OnoPrintResult.Successful), dispatched[1])
    }
}
