/*
 * A receipt row view whose button asks the cell's callback to show the receipt for the current
 * payment or refund, looked up by its clientTransactionId. Each state the callback reports is
 * stored on the cell and rebound at once. A Complete state returns the row to Initial after two
 * seconds.
 */
package com.melvavik.payment_ui_sdk.screens.receipt.views

import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.data.enums.ReceiptState
import com.melvavik.payment_ui_sdk.databinding.ItemReceiptBinding
import com.melvavik.payment_ui_sdk.screens.receipt.cells.ReceiptCell

internal class ReceiptView(context: Context) : LinearLayout(context) {
    private lateinit var mBinding: ItemReceiptBinding

    init {
        init()
    }

    private fun init() {
        orientation = VERTICAL
        val layoutInflater = LayoutInflater.from(context)
        mBinding = ItemReceiptBinding.inflate(layoutInflater, this, true)
    }

    /**
     * The result is read at tap time, not at bind time, so a tap shows whatever payment or refund
     * the SDK holds when it happens. The callback gets the view's context and the transaction id.
     * Each tap notifies the click handler before the receipt is requested, whatever the cell's
     * type.
     */
    fun bind(cell: ReceiptCell) {
        mBinding.cell = cell
        mBinding.button.setOnClickListener {
            cell.buttonClickHandler.onButtonClicked(cell.type)
            val content =
                if (cell.isTransaction) YocoSDK.paymentResult else YocoSDK.refundResult
            cell.callback.viewReceipt(
                context,
                content.clientTransactionId,
                fun(state: ReceiptState) {
                    cell.state = state
                    mBinding.cell = cell
                    mBinding.executePendingBindings()
                    // States other than Complete, such as errors, stay on the row until the
                    // callback reports another state, because only Complete starts the timed
                    // reset.
                    if (cell.state is ReceiptState.Complete) {
                        // Reset the receipt back to its initial state after two seconds
                        object : CountDownTimer(2000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {}
                            override fun onFinish() {
                                cell.state = ReceiptState.Initial()
                                mBinding.cell = cell
                                mBinding.executePendingBindings()
                            }
                        }.start()
                    }
                })
        }
        mBinding.executePendingBindings()
    }
}
