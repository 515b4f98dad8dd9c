package com.melvavik.payment_ui_sdk.presentation.router

import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType

/**
 * In showTerminalConnection the optional serialNumber comes before the required address. A caller
 * that leaves serialNumber to its default must pass address and the later arguments by name. An
 * explicit null for fromTerminalTypeSelection matches the default. showTerminalSelection keeps the
 * current navigation unless resetNavigation is true.
 */
interface TerminalRouter : Router {
    /**
     * Navigates to `Login`
     * @see LoginScreen
     */
    fun showLogin()

    /**
     * Navigates to `TerminalSelection`.
     * @param resetNavigation A boolean value indicating whether to reset the navigation.
     */
    fun showTerminalSelection(resetNavigation: Boolean = false)

    /**
     * Navigates to `TerminalList`.
     * @see TerminalListScreen
     */
    fun showTerminalList()

    /**
     * Navigates to `TerminalInfo`.
     * @see TerminalInfoScreen
     */
    fun showTerminalInfo(type: TerminalType)

    /**
     * Navigates to `TerminalTroubleshooting`.
     * @param type the selected terminal type
     * @see TerminalTroubleshootingScreen
     */
    fun showTroubleshooting(type: TerminalType?)

    /**
     * Navigates to `BluetoothInstruction`.
     * @see BluetoothInstruction
     */
    fun showBluetoothInstruction()

    /**
     * Navigates to `TerminalOnInfo`
     * @see TerminalOnInfo(type: TerminalType)
     */
    fun showTerminalOnInfo(type: TerminalType)

    /**
     * Navigates to `TerminalConnected`
     * @see TerminalConnected
     */
    fun showTerminalConnected()

    /**
     * Navigates to `TerminalUpdate`
     * @see TerminalUpdate
     */
    fun showTerminalUpdate()

    /**
     * Navigates to `TerminalConnection`.
     *
     * @param serialNumber The serial number of the terminal.
     * @param address The address of the terminal.
     * @param manufacturer The manufacturer of the terminal.
     * @param isAllocated Indicates if the terminal is allocated.
     * @param isPaired Indicates if the terminal is paired.
     * @param fromSavedTerminal Represents if the savedTerminal button is clicked
     * @param fromTerminalTypeSelection Show Terminal Type
     */
    fun showTerminalConnection(
        serialNumber: String? = null,
        address: String,
        manufacturer: String,
        isAllocated: Boolean,
        isPaired: Boolean,
        fromSavedTerminal: Boolean = false,
        fromTerminalTypeSelection: TerminalType? = null
    )
}
