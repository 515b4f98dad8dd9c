package com.melvavik.shared.data

import androidx.lifecycle.LiveData
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.shared.data.result.DataResult

interface TerminalRepository {
	fun setTerminalRepoListener(addListener: Boolean)
	fun searchTerminals(): LiveData<DataResult<List<Terminal>?>?>
	fun getConnectedTerminal(): LiveData<DataResult<Terminal?>?>
	/**
	 * pairToTerminal accepts a null serial, but connectToTerminal requires one. readerType may be
	 * null in both.
	 */
	fun pairToTerminal(serialNumber: String?, readerType: String?)
	fun connectToTerminal(serial: String, readerType: String?)
	fun clearTerminalState()
	fun disconnectFromTerminal()
	fun stopSearch()
	fun hasPairedDevice(): Boolean
}
