/*
 * Shows terminals as TerminalView rows split into allocated and unallocated sections, with at most
 * one row selected. bind rebuilds both sections and restores the selection by matching addresses
 * against the last chosen terminal. Each row reports a tap back through onTerminalSelected, which
 * clears every row in both containers, marks the tapped row and forwards the terminal to the outer
 * listener. setTerminalListener must run before bind for the single-terminal report to reach
 * anyone.
 */
package com.melvavik.payment_ui_sdk.screens.terminal.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.melvavik.payment_ui_sdk.databinding.LayoutTerminalListBinding
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding

class TerminalListView(context: Context, attrs: AttributeSet)
    : LinearLayout(context, attrs), TerminalView.OnTerminalSelectedListener {

    var mBinding: LayoutTerminalListBinding
    /**
     * Last terminal the user picked; it outlives bind so that a rebuilt list keeps the same
     * address selected.
     */
    private var selectedTerminal: TerminalBinding? = null
    private var listener: OnTerminalListListener? = null


    init {
        orientation = VERTICAL
        val inflater = LayoutInflater.from(context)
        mBinding = LayoutTerminalListBinding.inflate(inflater, this, true)
    }

    /**
     * A section title becomes visible once that section gets a terminal. bind hides both titles
     * before adding terminals again.
     */
    private fun addTerminalView(terminal: TerminalBinding, selected: Boolean) {
        val terminalView = TerminalView(context)
        terminalView.setTerminalListener(this)
        terminalView.bind(terminal)
        terminalView.setSelectedState(selected)
        if (terminal.isAllocated) {
            mBinding.allocatedTitle.visibility = View.VISIBLE
            mBinding.terminalContainer.addView(terminalView)
        } else {
            mBinding.unallocatedTitle.visibility = View.VISIBLE
            mBinding.unallocatedTerminalContainer.addView(terminalView)
        }
    }

    private fun setAllButtonsToUnselectedState() {
        val container = mBinding.terminalContainer
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child is TerminalView) {
                setButtonToUnselectedState(child)
            }
        }
    }

    private fun setAllUnAllocatedButtonsToUnselectedState() {
        val container = mBinding.unallocatedTerminalContainer
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child is TerminalView) {
                setButtonToUnselectedState(child)
            }
        }
    }

    private fun setButtonToUnselectedState(button: TerminalView) {
        button.setSelectedState(false)
    }

    private fun setSelectedButtonToSelectedState(button: TerminalView) {
        button.setSelectedState(true)
    }

    fun bind(terminals: List<TerminalBinding>) {
        // Old rows and titles are cleared first, so calling bind again replaces the list instead
        // of appending to it.
        mBinding.terminalContainer.removeAllViews()
        mBinding.unallocatedTerminalContainer.removeAllViews()
        mBinding.allocatedTitle.visibility = View.GONE
        mBinding.unallocatedTitle.visibility = View.GONE
        for (item in terminals) {
            // While nothing is selected the receiver is null, and the comparison then holds only
            // for an item whose address is null.
            addTerminalView(item, selectedTerminal?.address.equals(item.address, false))
        }
        // With exactly one terminal, it is passed straight to the listener; its row is not marked
        // selected, and selectedTerminal stays unchanged.
        if (terminals.size == 1) {
            listener?.onTerminalSelected(terminals.first())
        }
    }

    override fun onTerminalSelected(selectedButton: TerminalView, selectedTerminal: TerminalBinding) {
        this.selectedTerminal = selectedTerminal
        // Both containers are cleared, so the tapped row ends up the only selected one, whichever
        // section it sits in.
        setAllButtonsToUnselectedState()
        setAllUnAllocatedButtonsToUnselectedState()
        setSelectedButtonToSelectedState(selectedButton)
        listener?.onTerminalSelected(selectedTerminal)
    }

    fun setTerminalListener(listener: OnTerminalListListener?) {
        this.listener = listener
    }

    /**
     * Receives the terminal chosen by a tap, or the only terminal when bind gets a one-item list.
     */
    interface OnTerminalListListener {
        fun onTerminalSelected(terminal: TerminalBinding?)
    }
}
