/*
 * Merges connection info, the transaction's metadata and the app and system locales into one map.
 * On a duplicate key the later map wins, so the locale entries override the others; a missing
 * locale maps to null.
 */
package com.melvavik.ono.common.api.bodies.models

import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.transaction.models.ATransaction

internal data class OnoMetadata(val transaction: ATransaction) {

	fun getMappedData() = with(Logger.globalMetadata to Logger.connectionInfo) {
		val (globalMetadata, connectionInfo) = this

		connectionInfo.getMappedData() + transaction.onoMetaData() + mapOf(
			Logger.KEY_APP_LOCALE to globalMetadata[Logger.KEY_APP_LOCALE]?.toString(),
			Logger.KEY_SYSTEM_LOCALE to globalMetadata[Logger.KEY_SYSTEM_LOCALE]?.toString(),
		)
	}
}
