/*
 * A receipt row view that prints the bound cell's receipt when its button is tapped, or on its own
 * when the SDK printer config has autoPrint set. bind puts the cell into the data binding and
 * wires the button. Attaching prints once if the current config asks for it, then observes later
 * config changes, and detaching removes that observer. Each print asks the SDK whether a printer
 * is available, passes the payment or refund result to the cell's callback, and redraws the row
 * for every state the callback reports.
 */
package com.melvavik.payment_ui_sdk.screens.receipt.views

import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.data.enums.ReceiptState
import com.melvavik.payment_ui_sdk.data.enums.SupportedReceiptType
import com.melvavik.payment_ui_sdk.data.params.PrinterConfig
import com.melvavik.payment_ui_sdk.databinding.ItemReceiptBinding
import com.melvavik.payment_ui_sdk.screens.receipt.cells.ReceiptCell

internal class ReceiptPrintView(context: Context) : LinearLayout(context) {
    private lateinit var mBinding: ItemReceiptBinding
    /**
     * Kept so that detaching removes the same observer instance that attaching registered.
     */
    private var printerConfigObserver: Observer<PrinterConfig>? = null
    // The config that has auto-printed the cell. The observer is first handed the current config,
    // which the check on attach may have printed already.
    private var autoPrintedConfig: PrinterConfig? = null

    init {
        init()
    }

    private fun init() {
        orientation = VERTICAL
        val layoutInflater = LayoutInflater.from(context)
        mBinding = ItemReceiptBinding.inflate(layoutInflater, this, true)
    }

    /**
     * The payment result is used when the cell is a transaction and the refund result otherwise.
     * The lambda may be called several times, once per reported state, and each call stores the
     * state on the cell and rebinds it at once so the row shows it.
     */
    private fun printReceipt(item: ReceiptCell) {
        YocoSDK.isPrinterAvailable { isAvailable: Boolean, error: String? ->
            val content =
                if (item.isTransaction) YocoSDK.paymentResult else YocoSDK.refundResult
            item.callback.printReceipt(
                isAvailable,
                error,
                content,
                fun(state: ReceiptState) {
                    item.state = state
                    mBinding.cell = item
                    mBinding.executePendingBindings()
                    if (item.state is ReceiptState.Complete) {
                        // A finished print clears any print error shown earlier, before the
                        // two-second reset back to Initial.
                        item.printErrorHandler?.apply { onClearPrintError() }
                        // Reset the receipt back to its initial state after two seconds
                        object : CountDownTimer(2000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {}
                            override fun onFinish() {
                                item.state = ReceiptState.Initial()
                                mBinding.cell = item
                                mBinding.executePendingBindings()
                            }
                        }.start()
                    }
                    // Complete and Error are checked separately, so an Error state keeps its
                    // message on the row and is passed to the error handler, with no timed reset.
                    if (item.state is ReceiptState.Error) {
                        item.printErrorHandler?.apply {
                            onPrintError((item.state as ReceiptState.Error).message)
                        }
                    }
                })
        }
    }

    /**
     * The click handler hears about every receipt type, but only PRINT starts a print from this
     * view; other types only report the click.
     */
    fun bind(cell: ReceiptCell) {
        mBinding.cell = cell
        mBinding.button.setOnClickListener {
            cell.buttonClickHandler.onButtonClicked(cell.type)
            when (cell.type) {
                SupportedReceiptType.PRINT -> {
                    printReceipt(cell)
                }
                else -> {}
            }
        }
        mBinding.executePendingBindings()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Check for autoprint
        val config = YocoSDK.printerConfig
        if (config!= null){
            val prefs = config.value
            if (prefs != null){
                if (prefs.autoPrint) {
                    // Auto print reads the cell from the binding, so it only happens if bind ran
                    // before the view was attached; otherwise nothing prints and autoPrintedConfig
                    // stays unset.
                    mBinding.cell?.let {
                        printReceipt(it)
                        autoPrintedConfig = prefs
                    }
                }
            }
        }

        // Observe printer config changes
        val owner = findViewTreeLifecycleOwner()
        if (owner != null) {
            val printerConfig = YocoSDK.printerConfig
            if (printerConfig != null) {
                // Each config change with autoPrint set prints the bound cell again. The observer
                // is removed on detach, so each attach has one.
                printerConfigObserver = Observer<PrinterConfig> { changes ->
                    if (changes.autoPrint && changes !== autoPrintedConfig) {
                        // The check is by identity: if attaching printed config A, the observer's
                        // first delivery of A is skipped, while a new config B with autoPrint
                        // prints again even if its contents match A.
                        mBinding.cell?.let {
                            printReceipt(it)
                            autoPrintedConfig = changes
                        }
                    }
                }.also { printerConfig.observe(owner, it) }
            }
        }
    }

    override fun onDetachedFromWindow() {
        printerConfigObserver?.let { YocoSDK.printerConfig?.removeObserver(it) }
        super.onDetachedFromWindow()
    }
}
