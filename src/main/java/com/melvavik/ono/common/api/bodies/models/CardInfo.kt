/*
 * Wraps a terminal with optional card data and flattens it into a request-body map. Terminal
 * details come from TerminalDetails, while the tlv and transactionData keys appear only when those
 * values are set.
 */
package com.melvavik.ono.common.api.bodies.models

import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.models.FallbackEntry
import java.util.Locale

internal data class CardInfo(
	val terminal: Terminal,
	val fallbackHistory: Set<FallbackEntry>? = null,
	val tlv: SensitiveString? = null,
	val tlvKSN: SensitiveString? = null,
	val transactionData: SensitiveMap? = null,
) {

	/**
	 * attemptedInputModes is always present but null without fallback history; each mode name is
	 * lowercased using the root locale.
	 */
	fun getMappedData() = mutableMapOf<String, Any?>(
		"terminal" to TerminalDetails(terminal).getMappedData(),
		"attemptedInputModes" to fallbackHistory?.toList()?.map { it.fallbackFrom.name.lowercase(Locale.ROOT) }
	).apply {
		// Puts the unwrapped tlv text and transaction value map into the body, rather than the
		// sensitive wrapper objects.
		tlv?.let { tlv ->
			put("tlv", tlv.value)
		}
		transactionData?.let { transactionData ->
			put("transactionData", transactionData.valueMap)
		}
	}.toMap()
}
