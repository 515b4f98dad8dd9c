package com.melvavik.shared.data.api.reader.converter

import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.shared.data.api.reader.AllocatedReadersResponse
import com.melvavik.shared.data.api.reader.Reader

/**
 * Converts AllocatedReadersResponse to a list of Reader models.
 */
object ReaderConverter {
    fun fromResponse(response: AllocatedReadersResponse): List<Reader> {
        // A null reader list yields an empty list. A reader is kept if either its manufacturer or
        // its model is recognised, so model can still be UNKNOWN. An unrecognised manufacturer
        // becomes DSPREAD unless it reads "KOZEN".
        return response.data.readers
            ?.filter { readerData: AllocatedReadersResponse.ReaderData ->
                Manufacturer.valueOrNull(readerData.manufacturer) != null ||
                    TerminalModel.tryValueOf(readerData.model) != TerminalModel.UNKNOWN
            }
            ?.map { readerData: AllocatedReadersResponse.ReaderData ->
                Reader(
                    manufacturer = Manufacturer.valueOrNull(readerData.manufacturer)
                        ?: if (readerData.manufacturer == "KOZEN") Manufacturer.KOZEN else Manufacturer.DSPREAD,
                    model = if (readerData.model == "BLUE_PAD55") TerminalModel.NEO
                    else TerminalModel.tryValueOf(readerData.model),
                    serialNumber = readerData.serialNumber
                )
            }
            ?: emptyList()
    }
}
