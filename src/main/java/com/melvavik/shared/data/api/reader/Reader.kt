/*
 * Reader identity whose manufacturer and model are typed enums, not plain strings.
 */
package com.melvavik.shared.data.api.reader

import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel

data class Reader(
    val manufacturer: Manufacturer,
    val model: TerminalModel,
    val serialNumber: String
)
