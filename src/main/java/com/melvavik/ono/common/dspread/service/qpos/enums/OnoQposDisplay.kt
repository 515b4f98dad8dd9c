/*
 * A closed set of fourteen display states. Declaration order fixes each constant's ordinal, so
 * inserting or reordering constants shifts those ordinals.
 */
package com.melvavik.ono.common.dspread.service.qpos.enums

enum class OnoQposDisplay {
	TRY_ANOTHER_INTERFACE,
	PLEASE_WAIT, 
	REMOVE_CARD,
	CLEAR_DISPLAY_MSG, 
	PROCESSING,
	PIN_OK,
	TRANSACTION_TERMINATED,
	INPUT_PIN_ING, 
	MAG_TO_ICC_TRADE,
	INPUT_OFFLINE_PIN_ONLY,
	CARD_REMOVED,
	INPUT_LAST_OFFLINE_PIN,
	MSR_DATA_READY, 
	QPOS_MEMORY_OVERFLOW
}
