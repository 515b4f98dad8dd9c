/*
 * Data binding adapters for transaction screens: one shows an amount with its currency, and one
 * picks the card prompt illustration. setTransactionImage first chooses a helper by terminal type.
 * Most helpers then look at the transaction state and, for PRESENT_CARD, at the card prompt mode.
 * Every path sets exactly one drawable, so a transaction in any state still shows an image once
 * both inputs are non-null.
 */
package com.melvavik.payment_ui_sdk.screens.transaction.binding

import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter
import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.TransactionBinding
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType

class TransactionViewBinding {

    companion object {

        @JvmStatic
        @BindingAdapter("currencyAmount", "amountCurrency")
        fun setCurrencyAmount(view: TextView, amount: Long?, currency: OnoCurrency?) {
            if (amount != null && currency != null) {
                view.text = Localise.currencyAndAmount(
                    amount.toFloat() / 100,
                    currency
                )
            }
        }

        /**
         * With requireAll, the adapter is used only where a layout sets both attributes. The bound
         * values can still be null at runtime, which is why the function checks them.
         */
        @JvmStatic
        @BindingAdapter(
            "terminalType", "bindingTransaction",
            requireAll = true
        )
        fun setTransactionImage(
            imageView: AppCompatImageView,
            terminalType: TerminalType?,
            transaction: TransactionBinding?
        ) {
            // An early return on null leaves whatever image the view already shows.
            terminalType ?: return
            transaction ?: return

            // PRO and PRO_LITE share the Pro images. Any type not listed here, including ones
            // added later to TerminalType, falls through to the Lite images.
            when (terminalType) {
                TerminalType.GO -> setTransactionGoImage(imageView, transaction)
                TerminalType.PRO_LITE, TerminalType.PRO -> setTransactionProImage(
                    imageView,
                    transaction
                )
                TerminalType.NEO -> setTransactionNeoImage(imageView, transaction)
                else -> setTransactionLiteImage(
                    imageView,
                    transaction
                )
            }
        }

        /**
         * Example: state PRESENT_CARD with mode SWIPE_ONLY_WITH_FORCED_PIN matches the swipe
         * branch and shows img_go_swipe. Forced-PIN variants use the same image as their plain
         * modes. Any other mode, and any state other than PRESENT_CARD or ENTER_PIN, shows the
         * tap-and-insert image.
         */
        private fun setTransactionGoImage(
            imageView: AppCompatImageView,
            transaction: TransactionBinding
        ) {
            when (transaction.state) {
                TransactionState.PRESENT_CARD -> {
                    when (transaction.cardPresentationMode) {
                        CardPromptMode.INSERT_ONLY -> {
                            imageView.setImageDrawable(
                                ContextCompat.getDrawable(
                                    imageView.context, R.drawable.img_go_insert
                                )
                            )
                        }
                        CardPromptMode.SWIPE_ONLY, CardPromptMode.SWIPE_ONLY_WITH_FORCED_PIN -> {
                            imageView.setImageDrawable(
                                ContextCompat.getDrawable(
                                    imageView.context, R.drawable.img_go_swipe
                                )
                            )
                        }
                        CardPromptMode.INSERT_OR_SWIPE, CardPromptMode.INSERT_OR_SWIPE_WITH_FORCED_PIN -> {
                            imageView.setImageDrawable(
                                ContextCompat.getDrawable(
                                    imageView.context, R.drawable.img_go_insert_swipe
                                )
                            )
                        }
                        else -> {
                            imageView.setImageDrawable(
                                ContextCompat.getDrawable(
                                    imageView.context, R.drawable.img_go_tap_insert
                                )
                            )
                        }
                    }
                }
                TransactionState.ENTER_PIN -> {
                    imageView.setImageDrawable(
                        ContextCompat.getDrawable(
                            imageView.context, R.drawable.img_go_enter_pin
                        )
                    )
                }
                else -> {
                    imageView.setImageDrawable(
                        ContextCompat.getDrawable(
                            imageView.context, R.drawable.img_go_tap_insert
                        )
                    )
                }
            }
        }

        /**
         * Unlike Go and Pro, Lite has no tap image and no separate insert-or-swipe branch.
         * Insert-or-swipe modes, all other modes, and all states other than PRESENT_CARD and
         * ENTER_PIN show img_lite_insert_swipe.
         */
        private fun setTransactionLiteImage(
            imageView: AppCompatImageView,
            transaction: TransactionBinding
        ) {
            when (transaction.state) {
                TransactionState.PRESENT_CARD -> {
                    when (transaction.cardPresentationMode) {
                        CardPromptMode.INSERT_ONLY -> {
                            imageView.setImageDrawable(
                                ContextCompat.getDrawable(
                                    imageView.context, R.drawable.img_lite_insert
                                )
                            )
                        }
                        CardPromptMode.SWIPE_ONLY, CardPromptMode.SWIPE_ONLY_WITH_FORCED_PIN -> {
                            imageView.setImageDrawable(
                                ContextCompat.getDrawable(
                                    imageView.context, R.drawable.img_lite_swipe
                                )
                            )
                        }
                        else -> {
                            imageView.setImageDrawable(
                                ContextCompat.getDrawable(
                                    imageView.context, R.drawable.img_lite_insert_swipe
                                )
                            )
                        }
                    }
                }
                TransactionState.ENTER_PIN -> {
                    imageView.setImageDrawable(
                        ContextCompat.getDrawable(
                            imageView.context, R.drawable.img_lite_enter_pin
                        )
                    )
                }
                else -> {
                    imageView.setImageDrawable(
                        ContextCompat.getDrawable(
                            imageView.context, R.drawable.img_lite_insert_swipe
                        )
                    )
                }
            }
        }

        /**
         * The transaction is not read, so Neo always shows the same image whatever the state or
         * prompt mode.
         */
        private fun setTransactionNeoImage(
            imageView: AppCompatImageView,
            transaction: TransactionBinding
        ) {
            imageView.setImageDrawable(
                ContextCompat.getDrawable(
                    imageView.context, R.drawable.img_neo_select
                )
            )
        }

        /**
         * Follows the same branching as the Go helper with Pro drawables. For example, ENTER_PIN
         * shows img_pro_enter_pin, and INSERT_OR_SWIPE_WITH_FORCED_PIN under PRESENT_CARD shows
         * img_pro_insert_swipe.
         */
        private fun setTransactionProImage(
            imageView: AppCompatImageView,
            transaction: TransactionBinding
        ) {
            when (transaction.state) {
                TransactionState.PRESENT_CARD -> {
                    when (transaction.cardPresentationMode) {
                        CardPromptMode.INSERT_ONLY -> {
                            imageView.setImageDrawable(
                                ContextCompat.getDrawable(
                                    imageView.context, R.drawable.img_pro_insert
                                )
                            )
                        }
                        CardPromptMode.SWIPE_ONLY, CardPromptMode.SWIPE_ONLY_WITH_FORCED_PIN -> {
                            imageView.setImageDrawable(
                                ContextCompat.getDrawable(
                                    imageView.context, R.drawable.img_pro_swipe
                                )
                            )
                        }
                        CardPromptMode.INSERT_OR_SWIPE, CardPromptMode.INSERT_OR_SWIPE_WITH_FORCED_PIN -> {
                            imageView.setImageDrawable(
                                ContextCompat.getDrawable(
                                    imageView.context, R.drawable.img_pro_insert_swipe
                                )
                            )
                        }
                        else -> {
                            imageView.setImageDrawable(
                                ContextCompat.getDrawable(
                                    imageView.context, R.drawable.img_pro_tap_insert
                                )
                            )
                        }
                    }
                }
                TransactionState.ENTER_PIN -> {
                    imageView.setImageDrawable(
                        ContextCompat.getDrawable(
                            imageView.context, R.drawable.img_pro_enter_pin
                        )
                    )
                }
                else -> {
                    // States with no specific image, such as processing or completion states if
                    // the enum has them, fall back to the tap-and-insert prompt.
                    imageView.setImageDrawable(
                        ContextCompat.getDrawable(
                            imageView.context, R.drawable.img_pro_tap_insert
                        )
                    )
                }
            }
        }
    }
}
