/*
 * Maps the ErrorType shown on an error screen onto that screen's title, description, button label,
 * image and help link through Data Binding adapters. Each public adapter first skips a null error.
 * It then checks which ErrorType subclass it holds and hands off to a private helper for that
 * kind. The helper picks a string or drawable resource from the nested type enum and, for
 * transaction titles and descriptions, from the payment type. Some description cases show a
 * caller-supplied text in place of their resource string. Bluetooth descriptions are formatted
 * with a phone or tablet label read from a boolean resource. The adapters share no state; each
 * call reads only its arguments and the view's own context and resources.
 */
package com.melvavik.payment_ui_sdk.screens.error.binding

import android.os.Build
import android.text.Html
import android.text.Html.FROM_HTML_MODE_LEGACY
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.databinding.BindingAdapter
import com.melvavik.ono.common.modules.transaction.enums.PaymentType
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.PrintErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.RefundErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.TerminalErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.TransactionErrorType

/**
 * Holds its adapters only in the companion object; an instance carries no fields.
 */
class ErrorViewBinding {

    companion object {
        /**
         * Bound from the errorTitle attribute; it sets the title text according to the kind of
         * error.
         */
        @JvmStatic
        @BindingAdapter("errorTitle")
        fun setErrorTitle(
            textView: TextView,
            error: ErrorType?
        ) {
            // A null error skips everything, so the view keeps whatever text the layout or an
            // earlier binding put there.
            error?.let {
                // Each branch hands the smart-cast error to the helper that owns that kind's title
                // rules.
                when (it) {
                    is ErrorType.TransactionError -> {
                        setTransactionErrorTitle(textView, it)
                    }
                    is ErrorType.TerminalError -> {
                        setTerminalErrorTitle(textView, it)
                    }
                    is ErrorType.RefundError -> {
                        setRefundErrorTitle(textView, it)
                    }
                    is ErrorType.PrintError -> {
                        setPrintErrorTitle(textView, it)
                    }
                    else -> textView.context.getString(R.string.transactionErrors_transaction_error_title)
                }
            }
        }

        /**
         * Data Binding's requireAll defaults to true, so this adapter applies only when a view
         * sets both errorDescription and errorType. errorDescription is an optional caller text
         * that some error types show instead of their resource string.
         */
        @JvmStatic
        @BindingAdapter("errorDescription", "errorType")
        fun setErrorDescription(
            textView: TextView,
            errorDescription: String?,
            errorType: ErrorType?
        ) {
            // Dispatch runs on errorType alone; when it is null, errorDescription is ignored
            // entirely.
            errorType?.let {
                when (it) {
                    is ErrorType.TransactionError -> {
                        setTransactionErrorDescription(textView, errorDescription, it)
                    }
                    is ErrorType.TerminalError -> {
                        // Terminal errors take no caller text, so their description always comes
                        // from resources.
                        setTerminalErrorDescription(textView, it)
                    }
                    is ErrorType.RefundError -> {
                        setRefundErrorDescription(textView, errorDescription, it)
                    }
                    is ErrorType.PrintError -> {
                        setPrintErrorDescription(textView, errorDescription, it)
                    }
                    else -> textView.context.getString(R.string.transactionErrors_transaction_error_description)
                }
            }
        }

        /**
         * Bound from errorButton. It takes a TextView, so a Button, which extends TextView, can
         * carry the attribute as well.
         */
        @JvmStatic
        @BindingAdapter("errorButton")
        fun setErrorButton(
            textView: TextView,
            error: ErrorType?
        ) {
            error?.let {
                when (error) {
                    is ErrorType.TerminalError -> {
                        setTerminalErrorButton(textView, error)
                    }
                    is ErrorType.TransactionError -> {
                        setTransactionErrorButton(textView, error)
                    }
                    is ErrorType.RefundError -> {
                        setRefundErrorButton(textView, error)
                    }
                    else -> textView.context.getString(R.string.common_dismiss_button)
                }
            }
        }

        /**
         * The parameter is an AppCompatImageView, so this adapter matches only views of that type.
         * The private helpers accept any ImageView, which AppCompatImageView extends.
         */
        @JvmStatic
        @BindingAdapter("errorImage")
        fun setErrorImage(
            imageView: AppCompatImageView,
            error: ErrorType?
        ) {
            // A null error leaves the drawable that was already set in place.
            error?.let {
                when (it) {
                    is ErrorType.TerminalError -> {
                        setTerminalErrorImage(imageView, it)
                    }
                    is ErrorType.TransactionError -> {
                        setTransactionErrorImage(imageView, it)
                    }
                    is ErrorType.RefundError -> {
                        setRefundErrorImage(imageView, it)
                    }
                    else -> imageView.setImageResource(R.drawable.ic_generic_error)
                }
            }
        }

        /**
         * Bound from errorLink. It either fills the view with a clickable help article or sets it
         * to GONE, so the view takes no layout space.
         */
        @JvmStatic
        @BindingAdapter("errorLink")
        fun setErrorLink(
            textView: TextView,
            error: ErrorType?
        ) {
            error?.let {
                when (it) {
                    is ErrorType.TerminalError -> {
                        setTerminalErrorLink(textView, it)
                    }
                    is ErrorType.TransactionError -> {
                        setTransactionErrorLink(textView, it)
                    }
                    is ErrorType.RefundError -> {
                        setRefundErrorLink(textView, it)
                    }
                    else -> textView.visibility = View.GONE
                }
            }
        }

        /**
         * The title depends first on paymentType. Only CARD payments get a title chosen by error
         * type. Any other payment type, or a null one, gets the generic transaction error title.
         */
        @Suppress("DEPRECATION")
        private fun setTransactionErrorTitle(
            textView: TextView,
            error: ErrorType.TransactionError
        ) {
            // The let returns the chosen string and the elvis supplies the generic title when
            // paymentType is null, so this method always assigns some text.
            textView.text = error.paymentType?.let {
                when (it) {
                    PaymentType.CARD -> {
                        when (error.type) {
                            // SWITCH_UNAUTHORISED and DECLINED share one title, so both reach the
                            // user as a declined transaction.
                            TransactionErrorType.SWITCH_UNAUTHORISED,
                            TransactionErrorType.DECLINED -> {
                                textView.context.getString(R.string.transactionErrors_transaction_declined_title)
                            }
                            TransactionErrorType.TIMED_OUT -> {
                                textView.context.getString(R.string.transactionErrors_timeout_error_title)
                            }
                            TransactionErrorType.CANCELLED -> {
                                textView.context.getString(R.string.transactionErrors_cancelled_error_title)
                            }
                            TransactionErrorType.HTTP_WHITE_LIST -> {
                                textView.context.getString(R.string.transactionErrors_whitelist_error_title)
                            }
                            // TERMINAL and BLUETOOTH_DISABLED share the Bluetooth title. For
                            // example, a CARD payment failing with type TERMINAL shows the same
                            // title as one where Bluetooth was off.
                            TransactionErrorType.TERMINAL,
                            TransactionErrorType.BLUETOOTH_DISABLED -> {
                                textView.context.getString(R.string.transactionErrors_bluetooth_error_title)
                            }
                            TransactionErrorType.TERMINAL_DISCONNECTED -> {
                                textView.context.getString(R.string.transactionErrors_disconnected_error_title)
                            }
                            TransactionErrorType.TERMINAL_BUSY -> {
                                textView.context.getString(R.string.transactionErrors_busy_error_title)
                            }
                            TransactionErrorType.TERMINAL_UPDATE -> {
                                textView.context.getString(R.string.transactionErrors_update_error_title)
                            }
                            else -> textView.context.getString(R.string.transactionErrors_transaction_error_title)
                        }
                    }
                    else -> textView.context.getString(R.string.transactionErrors_transaction_error_title)
                }
            } ?: run {
                textView.context.getString(R.string.transactionErrors_transaction_error_title)
            }
        }

        /**
         * Update failure and allocation get their own titles. Every other terminal type,
         * BLUETOOTH_TROUBLESHOOTING included, falls to the Bluetooth title.
         */
        private fun setTerminalErrorTitle(
            textView: TextView,
            error: ErrorType.TerminalError
        ) {
            textView.text = when (error.type) {
                TerminalErrorType.UPDATE_FAILED -> {
                    textView.context.getString(R.string.transactionErrors_update_error_title)
                }
                // ALLOCATION reuses the whitelist title that the HTTP_WHITE_LIST transaction case
                // also shows.
                TerminalErrorType.ALLOCATION -> {
                    textView.context.getString(R.string.transactionErrors_whitelist_error_title)
                }
                else -> { textView.context.getString(R.string.transactionErrors_bluetooth_error_title)
                }
            }
        }

        /**
         * Sets text for the CONNECTION and FAILED values, and both get the same refund title.
         */
        private fun setRefundErrorTitle(
            textView: TextView,
            error: ErrorType.RefundError
        ) {
            when (error.type) {
                RefundErrorType.CONNECTION,
                RefundErrorType.FAILED -> {
                    textView.text = textView.context.getString(R.string.transactionErrors_refund_error_title)}
            }
        }

        /**
         * Every branch yields the same print error title. Because this when is an expression with
         * no else, it has to name each PrintErrorType value, so a new value will not compile until
         * a branch is added here.
         */
        private fun setPrintErrorTitle(
            textView: TextView,
            error: ErrorType.PrintError
        ) {
            textView.text = when (error.type) {
                PrintErrorType.BUSY -> {
                    textView.context.getString(R.string.printErrors_print_error_title)
                }
                PrintErrorType.OUT_OF_PAPER -> {
                    textView.context.getString(R.string.printErrors_print_error_title)
                }
                PrintErrorType.OVERHEATED -> {
                    textView.context.getString(R.string.printErrors_print_error_title)
                }
                PrintErrorType.FAULTY -> {
                    textView.context.getString(R.string.printErrors_print_error_title)
                }
                PrintErrorType.NO_DEVICE -> {
                    textView.context.getString(R.string.printErrors_print_error_title)
                }
                PrintErrorType.UNKNOWN -> {
                    textView.context.getString(R.string.printErrors_print_error_title)
                }
                PrintErrorType.OTHER -> {
                    textView.context.getString(R.string.printErrors_print_error_title)
                }
            }
        }

        /**
         * As with the title, only CARD payments get text chosen by error type. MASTERPASS gets the
         * QR description, and any other or null payment type gets the generic description.
         */
        @Suppress("DEPRECATION")
        private fun setTransactionErrorDescription(
            textView: TextView,
            errorDescription: String?,
            error: ErrorType.TransactionError
        ) {
            // The isTablet boolean resource picks the device word that fills the placeholder of
            // the Bluetooth description, so one sentence reads correctly on a phone or a tablet.
            val isTablet = textView.context.resources.getBoolean(R.bool.isTablet)
            val device = if (isTablet) textView.context.getString(R.string.paymentsSdk_tablet)
            else textView.context.getString(R.string.paymentsSdk_phone)

            textView.text = error.paymentType?.let {
                when (it) {
                    PaymentType.CARD -> {
                        when (error.type) {
                            TransactionErrorType.TIMED_OUT -> {
                                // For TIMED_OUT a caller-supplied description wins, and only a
                                // null one falls back to the timeout resource text.
                                errorDescription ?: run {
                                    textView.context.getString(R.string.transactionErrors_timeout_error_description)
                                }
                            }
                            TransactionErrorType.CANCELLED -> {
                                textView.context.getString(R.string.transactionErrors_cancelled_error_description)
                            }
                            TransactionErrorType.HTTP_WHITE_LIST -> {
                                textView.context.getString(R.string.transactionErrors_whitelist_error_description)
                            }
                            TransactionErrorType.TERMINAL,
                            TransactionErrorType.BLUETOOTH_DISABLED -> {
                                // The two-argument getString formats the device label into the
                                // description string's placeholder.
                                textView.context.getString(
                                    R.string.transactionErrors_bluetooth_error_description,
                                    device
                                )
                            }
                            TransactionErrorType.TERMINAL_DISCONNECTED -> {
                                textView.context.getString(R.string.transactionErrors_disconnected_error_description)
                            }
                            TransactionErrorType.TERMINAL_BUSY -> {
                                textView.context.getString(R.string.transactionErrors_busy_error_description)
                            }
                            TransactionErrorType.TERMINAL_UPDATE -> {
                                textView.context.getString(R.string.transactionErrors_update_error_description)
                            }
                            // DECLINED, HTTP, TERMINAL_CARD_REMOVED and TRANSACTION_ERROR_DETAILS
                            // all prefer the caller text and share one card error fallback. For
                            // example, a DECLINED error bound with a null errorDescription shows
                            // the card error description, while one bound with a non-null text
                            // shows that text unchanged.
                            TransactionErrorType.DECLINED -> {
                                errorDescription ?: run {
                                    textView.context.getString(R.string.transactionErrors_transaction_card_error_description)
                                }
                            }
                            TransactionErrorType.HTTP -> {
                                errorDescription ?: run {
                                    textView.context.getString(R.string.transactionErrors_transaction_card_error_description)
                                }
                            }
                            // Internal server and IO failures share the internal server error
                            // description and ignore any caller text.
                            TransactionErrorType.HTTP_INTERNAL -> {
                                textView.context.getString(R.string.transactionErrors_internal_server_error_description)
                            }
                            TransactionErrorType.HTTP_IOEXCEPTION -> {
                                textView.context.getString(R.string.transactionErrors_internal_server_error_description)
                            }
                            // Caller text is also ignored for unauthorised, connection and
                            // not-found failures, which use fixed resource strings.
                            TransactionErrorType.HTTP_UNAUTHORISED -> {
                                textView.context.getString(R.string.transactionErrors_unauthorised_error_description)
                            }
                            TransactionErrorType.HTTP_CONNECTION -> {
                                textView.context.getString(R.string.transactionErrors_connection_error_description)
                            }
                            TransactionErrorType.HTTP_NOT_FOUND -> {
                                textView.context.getString(R.string.transactionErrors_not_found)
                            }
                            TransactionErrorType.TERMINAL_CARD_REMOVED -> {
                                errorDescription ?: run {
                                    textView.context.getString(R.string.transactionErrors_transaction_card_error_description)
                                }
                            }
                            TransactionErrorType.TRANSACTION_ERROR_DETAILS -> {
                                errorDescription ?: run {
                                    textView.context.getString(R.string.transactionErrors_transaction_card_error_description)
                                }
                            }
                            // Even under a CARD payment, TRANSACTION_ERROR_QR falls back to the QR
                            // description rather than the card one.
                            TransactionErrorType.TRANSACTION_ERROR_QR -> {
                                errorDescription ?: run {
                                    textView.context.getString(R.string.transactionErrors_transaction_qr_error_description)
                                }
                            }
                            TransactionErrorType.UPDATE_REQUIRED -> {
                                textView.context.getString(R.string.transactionErrors_transaction_switch_reject_update_required)
                            }
                            // SWITCH_UNAUTHORISED falls back to the declined description, which
                            // matches the declined title it gets in setTransactionErrorTitle.
                            TransactionErrorType.SWITCH_UNAUTHORISED -> {
                                errorDescription ?: run {
                                    textView.context.getString(R.string.transactionErrors_declined_error_description)
                                }
                            }
                            else -> textView.context.getString(R.string.transactionErrors_transaction_card_error_description)
                        }
                    }
                    // MASTERPASS payments get the QR description whatever their error type, and
                    // any caller text is not used.
                    PaymentType.MASTERPASS -> {
                        textView.context.getString(R.string.transactionErrors_transaction_qr_error_description)
                    }
                    else -> textView.context.getString(R.string.transactionErrors_transaction_error_description)
                }
            } ?: run {
                textView.context.getString(R.string.transactionErrors_transaction_error_description)
            }
        }

        /**
         * Uses the same phone or tablet label as the transaction descriptions. The else branch
         * covers BLUETOOTH_TROUBLESHOOTING and any other terminal type apart from UPDATE_FAILED
         * and ALLOCATION, and formats that label into the Bluetooth description.
         */
        private fun setTerminalErrorDescription(
            textView: TextView,
            type: ErrorType.TerminalError
        ) {
            val isTablet = textView.context.resources.getBoolean(R.bool.isTablet)
            val device = if (isTablet) textView.context.getString(R.string.paymentsSdk_tablet)
            else textView.context.getString(R.string.paymentsSdk_phone)

            textView.text = when (type.type) {
                TerminalErrorType.UPDATE_FAILED -> {
                    textView.context.getString(R.string.transactionErrors_update_error_description)
                }
                TerminalErrorType.ALLOCATION -> {
                    textView.context.getString(R.string.transactionErrors_whitelist_error_description)
                }
                else -> { textView.context.getString(
                    R.string.transactionErrors_bluetooth_error_description,
                    device
                )}
            }
        }

        /**
         * Both refund types prefer the caller text. Only the fallback differs: a
         * connection-specific description for CONNECTION and the general refund description for
         * FAILED.
         */
        private fun setRefundErrorDescription(
            textView: TextView,
            errorDescription: String?,
            error: ErrorType.RefundError
        ) {
            // This when is an expression with no else, so it has to cover every RefundErrorType
            // value; adding a value means adding a branch here.
            textView.text = when (error.type) {
                RefundErrorType.CONNECTION -> {
                    errorDescription ?: run {
                        textView.context.getString(R.string.transactionErrors_refund_connection_error_description)
                    }
                }
                RefundErrorType.FAILED -> {
                    errorDescription ?: run {
                        textView.context.getString(R.string.transactionErrors_refund_error_description)
                    }
                }
            }
        }

        /**
         * Each print type has its own resource text. Only OTHER lets a caller-supplied description
         * replace its fallback, and that fallback is the same text UNKNOWN shows.
         */
        private fun setPrintErrorDescription(
            textView: TextView,
            errorDescription: String?,
            error: ErrorType.PrintError
        ) {
            textView.text = when (error.type) {
                PrintErrorType.BUSY -> {
                    textView.context.getString(R.string.printErrors_print_error_busy)
                }
                PrintErrorType.OUT_OF_PAPER -> {
                    textView.context.getString(R.string.printErrors_print_error_out_of_paper)
                }
                PrintErrorType.OVERHEATED -> {
                    textView.context.getString(R.string.printErrors_print_error_overheated)
                }
                PrintErrorType.FAULTY -> {
                    textView.context.getString(R.string.printErrors_print_error_faulty)
                }
                PrintErrorType.NO_DEVICE -> {
                    textView.context.getString(R.string.printErrors_print_error_no_device)
                }
                PrintErrorType.UNKNOWN -> {
                    textView.context.getString(R.string.printErrors_print_error_unknown)
                }
                PrintErrorType.OTHER -> {
                    errorDescription ?: run {
                        textView.context.getString(R.string.printErrors_print_error_unknown)
                    }
                }
            }
        }

        /**
         * Unlike the title and description, the button ignores paymentType. HTTP_UNAUTHORISED asks
         * the user to log in again, and SWITCH_REJECT and SWITCH_UNAUTHORISED get the close label.
         * Everything else gets dismiss, including HTTP_WHITE_LIST and TERMINAL_UPDATE, which are
         * listed by name.
         */
        private fun setTransactionErrorButton(
            textView: TextView,
            error: ErrorType.TransactionError
        ) {
            textView.text = when (error.type) {
                TransactionErrorType.HTTP_UNAUTHORISED -> {
                    textView.context.getString(R.string.common_login_again_button)
                }
                TransactionErrorType.HTTP_WHITE_LIST,
                TransactionErrorType.TERMINAL_UPDATE -> {
                    textView.context.getString(R.string.common_dismiss_button)
                }
                TransactionErrorType.SWITCH_REJECT,
                TransactionErrorType.SWITCH_UNAUTHORISED -> {
                    textView.context.getString(R.string.common_close_button)
                }
                else -> textView.context.getString(R.string.common_dismiss_button)
            }
        }

        /**
         * ALLOCATION gets the dismiss label; every other terminal type offers try again.
         */
        private fun setTerminalErrorButton(
            textView: TextView,
            error: ErrorType.TerminalError
        ) {
            textView.text = when (error.type) {
                TerminalErrorType.ALLOCATION -> {
                    textView.context.getString(R.string.common_dismiss_button)
                }
                else -> textView.context.getString(R.string.paymentsSdk_try_again_button)}
        }

        /**
         * Both refund types label the button dismiss.
         */
        private fun setRefundErrorButton(
            textView: TextView,
            error: ErrorType.RefundError
        ) {
            textView.text = when (error.type) {
                RefundErrorType.CONNECTION -> {
                    textView.context.getString(R.string.common_dismiss_button)
                }
                RefundErrorType.FAILED -> {
                    textView.context.getString(R.string.common_dismiss_button)
                }
            }
        }

        /**
         * The image depends only on the transaction type, never on paymentType. Any unlisted type,
         * for example SWITCH_REJECT, shows the generic payment failed drawable.
         */
        @Suppress("DEPRECATION")
        private fun setTransactionErrorImage(
            imageView: ImageView,
            error: ErrorType.TransactionError
        ) {
            val drawableRes = when (error.type) {
                TransactionErrorType.TIMED_OUT -> {
                    R.drawable.ic_payment_timedout
                }
                TransactionErrorType.CANCELLED -> {
                    R.drawable.ic_payment_cancelled
                }
                TransactionErrorType.HTTP_WHITE_LIST -> {
                    R.drawable.ic_wrong_device_connected
                }
                // Disconnected and busy terminals share the Bluetooth failure image with the plain
                // TERMINAL case.
                TransactionErrorType.TERMINAL,
                TransactionErrorType.TERMINAL_DISCONNECTED,
                TransactionErrorType.TERMINAL_BUSY -> { R.drawable.ic_bluetooth_failed }
                TransactionErrorType.TERMINAL_UPDATE -> { R.drawable.ic_terminal_update }
                // Declined and switch-unauthorised errors share the card declined image, in line
                // with their shared title.
                TransactionErrorType.DECLINED,
                TransactionErrorType.SWITCH_UNAUTHORISED -> { R.drawable.ic_card_declined }
                // Every HTTP failure kind, unauthorised included, shows the no connection
                // drawable.
                TransactionErrorType.HTTP_UNAUTHORISED -> { R.drawable.ic_no_connection }
                TransactionErrorType.HTTP_CONNECTION -> { R.drawable.ic_no_connection }
                TransactionErrorType.HTTP_IOEXCEPTION -> { R.drawable.ic_no_connection }
                TransactionErrorType.HTTP_INTERNAL -> { R.drawable.ic_no_connection }
                TransactionErrorType.HTTP -> {R.drawable.ic_no_connection}
                else -> R.drawable.ic_payment_failed
            }
            imageView.setImageResource(drawableRes)
        }

        /**
         * ALLOCATION shows the wrong-device image, as HTTP_WHITE_LIST does for transactions.
         * UPDATE_FAILED reuses the no connection image, and every other terminal type shows the
         * Bluetooth image.
         */
        private fun setTerminalErrorImage(
            imageView: ImageView,
            error: ErrorType.TerminalError
        ) {
            val drawableRes = when (error.type) {
                TerminalErrorType.ALLOCATION -> {
                    R.drawable.ic_wrong_device_connected
                }
                TerminalErrorType.UPDATE_FAILED -> { R.drawable.ic_no_connection}
                TerminalErrorType.BLUETOOTH_TROUBLESHOOTING -> { R.drawable.ic_bluetooth_failed}
                else -> R.drawable.ic_bluetooth_failed
            }
            imageView.setImageResource(drawableRes)
        }

        /**
         * A drawable is set only for the two listed refund types; the empty else leaves the
         * current image as it is.
         */
        private fun setRefundErrorImage(
            imageView: ImageView,
            error: ErrorType.RefundError
        ) {
            when (error.type) {
                RefundErrorType.CONNECTION ->  {imageView.setImageResource(R.drawable.ic_no_connection)
                }
                RefundErrorType.FAILED ->  {imageView.setImageResource(R.drawable.ic_refund_unsuccessful)}
                else -> {}
            }
        }

        /**
         * Only HTTP_WHITE_LIST gets the help article link; every other transaction type sets the
         * view to GONE.
         */
        @Suppress("DEPRECATION")
        private fun setTransactionErrorLink(
            textView: TextView,
            type: ErrorType.TransactionError
        ) {
            when (type.type) {
                TransactionErrorType.HTTP_WHITE_LIST -> {
                    // The fromHtml overload that takes flags exists from API 24 (N). Older devices
                    // use the one-argument form, which is deprecated, and the method suppresses
                    // that deprecation warning.
                    textView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        Html.fromHtml(
                            textView.context.getString(R.string.paymentsSdk_help_article),
                            FROM_HTML_MODE_LEGACY
                        ) else
                        Html.fromHtml(textView.context.getString(R.string.paymentsSdk_help_article))
                    // LinkMovementMethod makes any link spans parsed from the HTML respond to
                    // taps; without it the links would show but do nothing.
                    textView.isClickable = true
                    textView.movementMethod = LinkMovementMethod.getInstance()
                }
                else -> textView.visibility = View.GONE
            }
        }

        /**
         * ALLOCATION, which also shares the whitelist title and the wrong-device image, gets the
         * same help article link; every other terminal type sets the view to GONE.
         */
        @Suppress("DEPRECATION")
        private fun setTerminalErrorLink(
            textView: TextView,
            type: ErrorType.TerminalError
        ) {
            when (type.type) {
                TerminalErrorType.ALLOCATION -> {
                    textView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        Html.fromHtml(
                            textView.context.getString(R.string.paymentsSdk_help_article),
                            FROM_HTML_MODE_LEGACY
                        ) else
                        Html.fromHtml(textView.context.getString(R.string.paymentsSdk_help_article))
                    textView.isClickable = true
                    textView.movementMethod = LinkMovementMethod.getInstance()
                }
                else -> textView.visibility = View.GONE
            }
        }

        /**
         * Refund failures link to a refund-specific help article parsed the same way, while
         * CONNECTION refund errors set the link view to GONE.
         */
        @Suppress("DEPRECATION")
        private fun setRefundErrorLink(
            textView: TextView,
            type: ErrorType.RefundError
        ) {
            when (type.type) {
                RefundErrorType.FAILED -> {
                    textView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        Html.fromHtml(
                            textView.context.getString(R.string.paymentsSdk_refund_help_article),
                            FROM_HTML_MODE_LEGACY
                        ) else
                        Html.fromHtml(textView.context.getString(R.string.paymentsSdk_refund_help_article))
                    textView.isClickable = true
                    textView.movementMethod = LinkMovementMethod.getInstance()
                }
                else -> textView.visibility = View.GONE
            }
        }
    }
}
