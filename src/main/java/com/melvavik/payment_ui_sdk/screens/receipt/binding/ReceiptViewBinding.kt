/*
 * Static helpers map a nullable ReceiptState onto the receipt screen's views: the field's text,
 * colour and enabled flag, the visibility of progress, icons, error text and buttons, and the
 * outline backgrounds. Each is @JvmStatic in a companion object, so it can be called as a static
 * method, and each reads only its own view and state, with nothing shared between calls. Together
 * they set up one screen. For example, InProgress shows the progress view, disables the button
 * text, hides the print button and makes the receipt button INVISIBLE, while Complete switches
 * colours to color_success and locks the field.
 */
package com.melvavik.payment_ui_sdk.screens.receipt.binding

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.data.enums.ReceiptState
import com.melvavik.payment_ui_sdk.extensions.setDrawableColor

class ReceiptViewBinding {
    companion object {
        @JvmStatic
        fun setReceiptTextState(textView: TextView, state: ReceiptState?, defaultText: String?) {
            // An AppCompatEditText is cleared on Initial and filled on Complete, but in other
            // states it keeps what the user typed; any other TextView always shows the state
            // message or defaultText.
            when (textView) {
                is AppCompatEditText -> {
                    when (state){
                        is ReceiptState.Initial -> {
                            if (!textView.text.isNullOrBlank()) textView.setText("")
                            // Re-enabling here undoes the isEnabled = false set for Complete
                            // further down, so a cell that goes back to Initial becomes editable
                            // again.
                            textView.isEnabled = true
                        }
                        is ReceiptState.Complete -> {
                            // A null or blank message falls back to defaultText; Complete with
                            // message " " shows defaultText.
                            textView.setText(if(state.message.isNullOrBlank()) {
                                defaultText
                            } else {
                                state.message
                            })
                        }
                        else -> {}
                    }
                }
                else -> {
                    when (state) {
                        is ReceiptState.InProgress -> {
                            textView.text = if(state.message.isNullOrBlank()) {
                                defaultText
                            } else {
                                state.message
                            }
                        }
                        is ReceiptState.Complete -> {
                            textView.text = if(state.message.isNullOrBlank()) {
                                defaultText
                            } else {
                                state.message
                            }
                        }
                        else -> {
                            // Every other state, including null, shows defaultText.
                            textView.text = defaultText
                        }
                    }
                }
            }
            // This runs after the text branch for both view kinds. Only the edit text's Initial
            // branch re-enables the view, so a plain TextView stays disabled after Complete.
            when (state){
                is ReceiptState.Complete -> {
                    textView.setTextColor(ContextCompat.getColor(textView.context, R.color.color_success))
                    textView.setDrawableColor(R.color.color_success)
                    textView.isEnabled = false
                }
                else -> {
                    textView.setTextColor(ContextCompat.getColor(textView.context, R.color.color_text))
                    textView.setDrawableColor(R.color.color_text)
                }
            }
        }

        @JvmStatic
        fun showReceiptProgress(
            view: View,
            state: ReceiptState?,
        ) {
            // The progress view is shown only while InProgress, and removed from layout otherwise.
            view.visibility = when (state) {
                is ReceiptState.InProgress -> View.VISIBLE
                else -> View.GONE
            }
        }

        @JvmStatic
        fun showReceiptIconAndTitle(
            view: View,
            state: ReceiptState?,
        ) {
            // Visible for any non-null state except Complete, so a null state hides it just as
            // Complete does.
            view.visibility = if (state != null && state !is ReceiptState.Complete) View.VISIBLE else View.GONE
        }

        @JvmStatic
        fun showReceiptCompleteIcon(
            view: View,
            state: ReceiptState?,
        ) {
            view.visibility = if (state is ReceiptState.Complete) View.VISIBLE else View.GONE
        }

        @JvmStatic
        fun setupReceiptInputField(
            layout: ConstraintLayout,
            state: ReceiptState?,
        ) {
            // Unlike setupPrintReceiptCellContentview, this outline also has an Error case.
            when (state) {
                is ReceiptState.Complete -> layout.setBackgroundResource(R.drawable.rounded_complete_outline)
                is ReceiptState.Error -> layout.setBackgroundResource(R.drawable.rounded_error_outline)
                else -> layout.setBackgroundResource(R.drawable.rounded_outline)
            }
        }

        @JvmStatic
        fun setupPrintReceiptCellContentview(
            layout: ConstraintLayout,
            state: ReceiptState?,
        ) {
            when(state) {
                is ReceiptState.Complete -> {
                    layout.setBackgroundResource(R.drawable.rounded_complete_outline)
                }
                else -> {
                    layout.setBackgroundResource(R.drawable.rounded_outline)
                }
            }
        }

        @JvmStatic
        fun setReceiptErrorTextState(
            textView: TextView,
            state: ReceiptState?,
        ) {
            // Any non-Error state, including null, only hides the view; its old text stays set.
            when (state) {
                is ReceiptState.Error -> {
                    // An error without a message leaves the view as it is
                    val message = state.message
                    if (message != null) {
                        textView.text = message
                        textView.visibility = View.VISIBLE
                    }
                }
                else -> textView.visibility = View.GONE
            }
        }

        @JvmStatic
        fun receiptLabelColor(
            textView: TextView,
            state: ReceiptState?,
        ) {
            when {
                // Only Error turns the label red; every other state, null included, uses
                // color_text.
                state is ReceiptState.Error -> {
                    textView.setTextColor(ContextCompat.getColor(textView.context, R.color.color_error))
                    textView.setDrawableColor(R.color.color_error)
                }
                else -> {
                    textView.setTextColor(ContextCompat.getColor(textView.context, R.color.color_text))
                    textView.setDrawableColor(R.color.color_text)
                }
            }
        }

        @JvmStatic
        fun setReceiptButtonTextState(textView: TextView, state: ReceiptState?) {
            // Disabled while InProgress or when no state is set, and enabled for every other
            // state.
            textView.isEnabled = when (state) {
                is ReceiptState.InProgress,
                null -> false
                else -> true
            }
        }

        @JvmStatic
        fun showPrintButton(view: View, state: ReceiptState?) {
            // The same gating as setReceiptButtonTextState, applied to visibility.
            when (state) {
                is ReceiptState.InProgress,
                null-> view.visibility = View.GONE
                else -> view.visibility = View.VISIBLE
            }
        }

        @JvmStatic
        fun showReceiptButton(view: View, state: ReceiptState?) {
            when (state) {
                is ReceiptState.Complete,
                is ReceiptState.InProgress -> {
                    // INVISIBLE rather than GONE keeps the button's layout space, so the views
                    // around it do not shift.
                    view.visibility = View.INVISIBLE
                }
                else -> {
                    view.visibility = View.VISIBLE
                }
            }
        }

        @JvmStatic
        fun enableReceiptButton(view: View, state: ReceiptState?) {
            // Only Valid enables the view; unlike setReceiptButtonTextState, a null state or any
            // other state disables it.
            view.isEnabled = when (state) {
                is ReceiptState.Valid -> true
                else -> false
            }
        }
    }
}
