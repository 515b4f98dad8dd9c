/*
 * Plain holder pairing a terminal address with its manufacturer, given as a string.
 */
package com.melvavik.shared.data.terminal.params

data class ConnectParam(
    val address: String,
    val manufacturer: String
)
