/*
 * Shows one receipt input row bound to a ReceiptCell, checks what the user types and sends the
 * receipt by SMS or email when the button is tapped. bind does all the wiring: it attaches the
 * cell to the data binding, sets the button listener, adds a text watcher, then flushes pending
 * bindings. The cell is the shared state: the watcher and the send callbacks both write cell.state
 * and push the same cell back into the binding so the layout redraws. A Complete state stops
 * validation until a timer sets the cell back to Initial.
 */
package com.melvavik.payment_ui_sdk.screens.receipt.views

import android.content.Context
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.data.enums.ReceiptState
import com.melvavik.payment_ui_sdk.data.enums.SupportedReceiptType
import com.melvavik.payment_ui_sdk.databinding.ItemReceiptInputBinding
import com.melvavik.payment_ui_sdk.extensions.isValidEmail
import com.melvavik.payment_ui_sdk.extensions.isValidPhone
import com.melvavik.payment_ui_sdk.extensions.value
import com.melvavik.payment_ui_sdk.screens.receipt.cells.ReceiptCell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReceiptInputView : LinearLayout {

    /**
     * Set once by init from the constructor, and every other member reads it, so the layout is
     * inflated before bind can run.
     */
    private lateinit var mBinding: ItemReceiptInputBinding

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    /**
     * Stacks children vertically and inflates the row layout attached to this view, so the bound
     * views become its children.
     */
    private fun init(attrs: AttributeSet?, defStyle: Int) {
        orientation = VERTICAL
        mBinding = ItemReceiptInputBinding.inflate(LayoutInflater.from(context), this, true)
    }

    /**
     * Touches views, so it runs on the main thread; the cell passed in is captured by both
     * listeners, so later state changes land on this same object.
     */
    fun bind(cell: ReceiptCell) {
        // With Main.immediate, the assignment runs at once when already on the main thread and is
        // otherwise posted to the main looper.
        CoroutineScope(Job() + Dispatchers.Main.immediate).launch(Dispatchers.Main.immediate) {
            mBinding.cell = cell
        }
        mBinding.button.setOnClickListener {

            // Notify the cell's button click handler
            cell.buttonClickHandler.onButtonClicked(cell.type)

            // Only SMS and EMAIL send anything; any other receipt type only fires the click
            // handler above.
            when (cell.type) {
                SupportedReceiptType.SMS -> {
                    // Sends the input's current text with the stored payment result for a
                    // transaction cell or the refund result otherwise; the lambda receives each
                    // new state the callback reports.
                    cell.callback.sendSMSReceipt(context, mBinding.input.value(), if (cell.isTransaction) YocoSDK.paymentResult else YocoSDK.refundResult) {
                        cell.state = it
                        mBinding.cell = cell
                        // Makes the layout show the new state now rather than on the next frame.
                        mBinding.executePendingBindings()

                        // Reset UI back to initial state 5 seconds after completion
                        if (cell.state is ReceiptState.Complete) {
                            // onFinish fires after 5000 ms; the ticks every 1000 ms do nothing, so
                            // only the reset matters.
                            object : CountDownTimer(5000, 1000) {
                                override fun onTick(millisUntilFinished: Long) {}

                                override fun onFinish() {
                                    cell.state = ReceiptState.Initial()
                                    mBinding.cell = cell
                                    mBinding.executePendingBindings()
                                }
                            }.start()
                        }

                    }
                }
                SupportedReceiptType.EMAIL -> {
                    // Same flow as SMS, through the email sender.
                    cell.callback.sendEmailReceipt(context, mBinding.input.value(), if (cell.isTransaction) YocoSDK.paymentResult else YocoSDK.refundResult) {
                        cell.state = it
                        mBinding.cell = cell
                        mBinding.executePendingBindings()

                        // Reset UI back to initial state 5 seconds after completion
                        if (cell.state is ReceiptState.Complete) {
                            object : CountDownTimer(5000, 1000) {
                                override fun onTick(millisUntilFinished: Long) {}

                                override fun onFinish() {
                                    cell.state = ReceiptState.Initial()
                                    mBinding.cell = cell
                                    mBinding.executePendingBindings()
                                }
                            }.start()
                        }
                    }
                }
                else -> {}
            }
        }

        // Input field validation
        mBinding.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // While Complete, edits leave the state alone, so the success view stays until the
                // timer resets it to Initial.
                when (cell.state is ReceiptState.Complete) {
                    true -> { /* do nothing here */ }
                    false -> {
                        // An empty or whitespace-only field returns to Initial instead of showing
                        // an error.
                        if (s.toString().isBlank()) {
                            cell.state = ReceiptState.Initial()
                        } else {
                            // Types other than SMS and EMAIL keep whatever state they already had.
                            when (cell.type) {
                                SupportedReceiptType.SMS -> {
                                    cell.state = when (s.toString().isValidPhone()) {
                                        true -> ReceiptState.Valid()
                                        false -> {
                                            // The Error state carries the localized message so the
                                            // layout can display it.
                                            val errorMsg = mBinding.input.context.getString(R.string.paymentsSdk_invalid_mobile_number)
                                            ReceiptState.Error(errorMsg)
                                        }
                                    }
                                }
                                SupportedReceiptType.EMAIL -> {
                                    cell.state = when (s.toString().isValidEmail()) {
                                        true -> ReceiptState.Valid()
                                        false -> {
                                            val errorMsg = mBinding.input.context.getString(R.string.paymentsSdk_invalid_email)
                                            ReceiptState.Error(errorMsg)
                                        }
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                        // The state is already set; rebinding the cell and flushing makes the
                        // valid or error styling appear as the user types.
                        CoroutineScope(Job() + Dispatchers.Main.immediate).launch(Dispatchers.Main.immediate) {
                            mBinding.cell = cell
                        }
                        mBinding.executePendingBindings()
                    }
                }
            }
        })

        // Flushes the first cell assignment so the row renders before any input.
        mBinding.executePendingBindings()
    }

}
