@file:JvmName("TerminalBindingKt")

package com.melvavik.payment_ui_sdk.presentation.binding.terminal

import com.melvavik.ono.common.modules.terminal.enums.TerminalState
import com.melvavik.shared.data.terminal.connectedStates

/**
 * Delegates to the shared connectedStates check instead of comparing against one state.
 */
fun TerminalBinding.isTerminalConnected(): Boolean = state.connectedStates()

fun TerminalBinding.isTerminalRequestingTip(): Boolean = state == TerminalState.BUSY_TIP_ENTRY

fun TerminalBinding.isTerminalUpdating(): Boolean = state == TerminalState.UPDATING

fun TerminalBinding.isTerminalConnecting(): Boolean = state == TerminalState.CONNECTING
