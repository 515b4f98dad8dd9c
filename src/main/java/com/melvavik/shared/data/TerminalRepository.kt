package com.melvavik.shared.data

import androidx.lifecycle.LiveData
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.shared.data.result.DataResult

interface TerminalRepository {
	fun setTerminalRepoListener(addListener: Boolean)
	fun searchTerminals(): LiveData<DataResult<List<Terminal>>>
	fun getConnectedTerminal(): LiveData<DataResult<Terminal>>
	/**
	 * Both take the terminal's address and the exact name of its Manufacturer constant.
	 */
	fun pairToTerminal(serialNumber: String, readerType: String)
	fun connectToTerminal(serial: String, readerType: String)
	fun clearTerminalState()
	fun disconnectFromTerminal()
	fun stopSearch()
	fun hasPairedDevice(): Boolean
}
