/*
 * Ten possible trade outcomes, with NONE declared first at ordinal zero.
 */
package com.melvavik.ono.common.dspread.service.qpos.enums

enum class OnoQposDoTradeResult {
	NONE,
	MCR,
	ICC,
	NOT_ICC,
	BAD_SWIPE, 
	NO_RESPONSE,
	NO_UPDATE_WORK_KEY,
	NFC_ONLINE,
	NFC_OFFLINE,
	NFC_DECLINED
}
