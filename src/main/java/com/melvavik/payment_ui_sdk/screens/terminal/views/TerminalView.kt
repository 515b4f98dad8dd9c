/*
 * Renders one terminal through an ItemTerminalBinding and reports when the user picks it. bind
 * sets the data and wires both a root tap and the terminalSelected toggle to mark the row selected
 * and call the listener. The parent then fixes the final state of every row through
 * setSelectedState.
 */
package com.melvavik.payment_ui_sdk.screens.terminal.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.melvavik.payment_ui_sdk.databinding.ItemTerminalBinding
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding

class TerminalView(context: Context): LinearLayout(context) {

    private var mBinding: ItemTerminalBinding
    var listener: OnTerminalSelectedListener? = null


    init {
        orientation = VERTICAL
        val inflater = LayoutInflater.from(context)
        mBinding = ItemTerminalBinding.inflate(inflater, this, true)
    }

    fun bind(terminal: TerminalBinding) {
        mBinding.terminal = terminal
        mBinding.executePendingBindings()
        mBinding.root.setOnClickListener {
            // Taps on a row that is already selected are ignored, so the listener fires only on a
            // change.
            if (!mBinding.selected) {
                mBinding.selected = true
                listener?.onTerminalSelected(this, terminal)
            }
        }
        mBinding.terminalSelected.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                mBinding.selected = true
                listener?.onTerminalSelected(this, terminal)
            }
        }
    }

    /**
     * Called by the parent list to clear or set this row when another row is picked.
     */
    fun setSelectedState(isSelected: Boolean) {
        mBinding.selected = isSelected
    }

    fun setTerminalListener(listener: OnTerminalSelectedListener?) {
        this.listener = listener
    }

    interface OnTerminalSelectedListener {
        fun onTerminalSelected(selectedButton: TerminalView, selectedTerminal: TerminalBinding)
    }
}
