/*
 * Maps a TerminalType, or a terminal's name and serial number, onto the images and text of
 * terminal screens through static functions. Each function does nothing when given null, so the
 * view keeps whatever it showed before. Where a type has no branch, most functions leave the view
 * unchanged. setTerminalSelectionCTA and setTerminalTipImage instead fall back to a generic button
 * label and the pro tip image. PRO and PRO_LITE share the same resource in every function.
 */
package com.melvavik.payment_ui_sdk.screens.terminal.binding

import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType

class TerminalViewBinding {

    companion object {
        /**
         * JvmStatic exposes these companion functions as static methods of TerminalViewBinding to
         * Java callers.
         */
        @JvmStatic
        fun setTerminalImage(imageView: AppCompatImageView, type: TerminalType?) {
            if (type != null) {
                when (type) {
                    // Only GO, PRO, PRO_LITE, LITE and NEO get an image. Any other type leaves the
                    // current drawable in place.
                    TerminalType.GO -> imageView.setImageResource(R.drawable.img_go_power_button)
                    TerminalType.PRO_LITE, TerminalType.PRO -> imageView.setImageResource(R.drawable.img_pro_power_button)
                    TerminalType.LITE -> imageView.setImageResource(R.drawable.img_lite_power_button)
                    TerminalType.NEO -> imageView.setImageResource(R.drawable.img_neo_power_button)
                    else -> { /* nothing to do */
                    }
                }
            }
        }

        @JvmStatic
        fun setTerminalInfoDescription(textView: TextView, type: TerminalType?) {
            if (type != null) {
                when (type) {
                    // Only PRO, PRO_LITE and LITE have a pairing description. GO, NEO and any
                    // other type keep the text the view already had.
                    TerminalType.PRO_LITE, TerminalType.PRO -> textView.text =
                        textView.context.getString(R.string.paymentsSdk_pro_pairing_info_description)
                    TerminalType.LITE -> textView.text =
                        textView.context.getString(R.string.paymentsSdk_lite_pairing_info_description)
                    else -> { /* nothing to do */
                    }
                }
            }
        }

        @JvmStatic
        fun setTerminalName(textView: TextView, terminal: TerminalBinding?) {
            if (terminal != null) {
                // Example: name "Pro" and serial "123" produce "Pro: 123".
                textView.text = terminal.name + ": " + terminal.serialNumber
            }
        }

        @JvmStatic
        fun setTerminalPairingImage(imageView: AppCompatImageView, type: TerminalType?) {
            if (type != null) {
                when (type) {
                    // GO and NEO reuse their power-button images here, while PRO, PRO_LITE and
                    // LITE get dedicated pairing images.
                    TerminalType.GO -> imageView.setImageResource(R.drawable.img_go_power_button)
                    TerminalType.PRO_LITE, TerminalType.PRO -> imageView.setImageResource(R.drawable.img_pro_pairing)
                    TerminalType.LITE -> imageView.setImageResource(R.drawable.img_lite_pairing)
                    TerminalType.NEO -> imageView.setImageResource(R.drawable.img_neo_power_button)
                    else -> { /* nothing to do */
                    }
                }
            }
        }

        @JvmStatic
        fun setTerminalSelectionCTA(textView: TextView, type: TerminalType?) {
            if (type != null) {
                when (type) {
                    // Unlike the other text setters, this one sets text for every non-null type.
                    // Types other than PRO, PRO_LITE and LITE get the generic card machine label.
                    TerminalType.PRO_LITE, TerminalType.PRO -> textView.text =
                        textView.context.getString(R.string.paymentsSdk_pro_machine_ready_to_pair_button)
                    TerminalType.LITE -> textView.text =
                        textView.context.getString(R.string.paymentsSdk_lite_machine_ready_to_pair_button)
                    else -> textView.text =
                        textView.context.getString(R.string.paymentsSdk_card_machine_ready_to_pair_button)
                }
            }
        }

        @JvmStatic
        fun setTerminalSelectionDescription(textView: TextView, type: TerminalType?) {
            if (type != null) {
                when (type) {
                    // NEO takes its description from the on_neo string, not a selection string
                    // like the other types. Any unlisted type leaves the text unchanged.
                    TerminalType.GO -> textView.text =
                        textView.context.getString(R.string.paymentsSdk_selection_go_info_description)
                    TerminalType.PRO_LITE, TerminalType.PRO -> textView.text =
                        textView.context.getString(R.string.paymentsSdk_selection_pro_info_description)
                    TerminalType.LITE -> textView.text =
                        textView.context.getString(R.string.paymentsSdk_selection_lite_info_description)
                    TerminalType.NEO -> textView.text =
                        textView.context.getString(R.string.paymentsSdk_on_neo_info_description)
                    else -> { /* nothing to do */
                    }
                }
            }
        }

        @JvmStatic
        fun setTerminalTipImage(imageView: AppCompatImageView, type: TerminalType?) {
            if (type != null) {
                when (type) {
                    TerminalType.PRO_LITE, TerminalType.PRO -> imageView.setImageResource(R.drawable.img_pro_add_tip)
                    TerminalType.LITE -> imageView.setImageResource(R.drawable.img_lite_add_tip)
                    // GO and any unlisted type fall back to the pro tip image, so a non-null type
                    // always sets some image.
                    TerminalType.NEO -> imageView.setImageResource(R.drawable.img_neo_add_tip)
                    else -> imageView.setImageResource(R.drawable.img_pro_add_tip)
                }
            }
        }

        @JvmStatic
        fun setTerminalUpdateProgress(textView: TextView, statusMessage: String?) {
            if (statusMessage != null) {
                // Keeps only the first two lines of the message and separates them with a blank
                // line. Example: "Downloading\n45%\nPlease wait" becomes "Downloading\n\n45%". A
                // single-line message is shown unchanged, and a trailing newline turns into a
                // trailing blank line.
                val list = statusMessage.split("\n")
                val text = list.take(2).joinToString("\n\n")
                textView.text = text
            }
        }
    }
}
