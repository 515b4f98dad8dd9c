/*
 * Builds a vertical list of receipt rows from the receipt types a ReceiptDelegate reports. The
 * layout is inflated once at construction. Each call to bind then clears the container and turns
 * every reported type into a ReceiptCell that carries its icon, texts, keyboard type, the delegate
 * and both handlers. A row view matching the cell's type is created for each cell, added, and
 * bound to it, in the order the types were reported.
 */
package com.melvavik.payment_ui_sdk.screens.receipt.views

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.data.delegates.ReceiptDelegate
import com.melvavik.payment_ui_sdk.data.enums.ReceiptState
import com.melvavik.payment_ui_sdk.data.enums.SupportedReceiptType
import com.melvavik.payment_ui_sdk.databinding.LayoutReceiptContainerBinding
import com.melvavik.payment_ui_sdk.screens.receipt.cells.ReceiptCell

/**
 * The constructor needs a non-null AttributeSet, so this view is made through XML inflation and
 * not with a context alone.
 */
class ReceiptContainerView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Passed unchanged to every cell; bind accepts null here, so rows must cope without an error
     * handler.
     */
    interface ReceiptPrintErrorHandler {
        fun onPrintError(message: String)
        fun onClearPrintError()
    }

    /**
     * Every row shares the one handler given to bind and reports its own SupportedReceiptType
     * through it.
     */
    interface ReceiptButtonHandler {
        fun onButtonClicked(type: SupportedReceiptType)
    }

    /**
     * Set in init, which runs at construction, so it is assigned before any call to bind.
     */
    private lateinit var mBinding: LayoutReceiptContainerBinding

    init {
        init()
    }

    private fun init() {
        orientation = VERTICAL
        // With attachToRoot set to true, the inflated layout becomes a child of this container.
        mBinding =
            LayoutReceiptContainerBinding.inflate(LayoutInflater.from(context), this, true)
    }

    fun bind(
        isTransaction: Boolean,
        delegate: ReceiptDelegate,
        buttonClickHandler: ReceiptButtonHandler,
        printErrorHandler: ReceiptPrintErrorHandler?
    ) {
        // Removes every child, including the layout inflated in init, so repeated binds replace
        // the rows instead of stacking them.
        removeAllViews()
        // Row order follows this list; a repeated type gives a repeated row, and an empty list
        // leaves the container empty.
        val types = delegate.supportedReceiptTypes()
        val cells = mutableListOf<ReceiptCell>()
        for (type in types) {
            when (type) {
                // The phone input class gives this row's field a numeric, phone-style keyboard.
                SupportedReceiptType.SMS ->
                    cells.add(
                        ReceiptCell(
                            isTransaction,
                            SupportedReceiptType.SMS,
                            ReceiptState.Initial(),
                            R.drawable.ic_sms,
                            context.getString(R.string.paymentsSdk_sms_hint),
                            context.getString(R.string.paymentsSdk_sms_label),
                            context.getString(R.string.paymentsSdk_send_button),
                            InputType.TYPE_CLASS_PHONE,
                            delegate,
                            buttonClickHandler,
                            printErrorHandler
                        )
                    )
                SupportedReceiptType.EMAIL ->
                    cells.add(
                        ReceiptCell(
                            isTransaction,
                            SupportedReceiptType.EMAIL,
                            ReceiptState.Initial(),
                            R.drawable.ic_email,
                            context.getString(R.string.paymentsSdk_receipt_email_hint),
                            context.getString(R.string.paymentsSdk_receipt_email_label),
                            context.getString(R.string.paymentsSdk_send_button),
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                            delegate,
                            buttonClickHandler,
                            printErrorHandler
                        )
                    )
                // Print rows use the print label as both hint and label, and leave the input type
                // to the cell's default through named arguments.
                SupportedReceiptType.PRINT ->
                    cells.add(
                        ReceiptCell(
                            isTransaction,
                            SupportedReceiptType.PRINT,
                            ReceiptState.Initial(),
                            R.drawable.ic_print,
                            context.getString(R.string.paymentsSdk_print_label),
                            context.getString(R.string.paymentsSdk_print_label),
                            context.getString(R.string.paymentsSdk_print_button),
                            callback = delegate,
                            printErrorHandler = printErrorHandler,
                            buttonClickHandler = buttonClickHandler
                        )
                    )
                // The view row reuses the print icon.
                SupportedReceiptType.VIEW ->
                    cells.add(
                        ReceiptCell(
                            isTransaction,
                            SupportedReceiptType.VIEW,
                            ReceiptState.Initial(),
                            R.drawable.ic_print,
                            context.getString(R.string.paymentsSdk_view_receipt_label),
                            context.getString(R.string.paymentsSdk_view_receipt_label),
                            context.getString(R.string.paymentsSdk_view_receipt_button),
                            callback = delegate,
                            printErrorHandler = printErrorHandler,
                            buttonClickHandler = buttonClickHandler
                        )
                    )
            }
        }

        for (cell in cells) {
            // Both this when and the one above list every SupportedReceiptType, so a new enum
            // value needs a branch in each.
            val view: LinearLayout =
                when (cell.type) {
                    SupportedReceiptType.EMAIL -> ReceiptInputView(context)
                    SupportedReceiptType.SMS -> ReceiptInputView(context)
                    SupportedReceiptType.PRINT -> ReceiptPrintView(context)
                    SupportedReceiptType.VIEW -> ReceiptView(context)
                }
            // Each row is attached to the container before it is bound to its cell.
            addView(view)
            // Smart casts let each row class receive the cell through its own bind method.
            when (view) {
                is ReceiptPrintView -> view.bind(cell)
                is ReceiptInputView -> view.bind(cell)
                is ReceiptView -> view.bind(cell)
            }
        }
        // Asks for a new layout pass, since the set of children has changed.
        requestLayout()
    }
}
