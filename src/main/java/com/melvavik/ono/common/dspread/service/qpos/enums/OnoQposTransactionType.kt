/*
 * Only GOODS is defined, so every value of this type is GOODS.
 */
package com.melvavik.ono.common.dspread.service.qpos.enums

enum class OnoQposTransactionType {
	GOODS
}
