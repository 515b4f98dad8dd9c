/*
 * A single-constant enum, so a when over it needs no else branch.
 */
package com.melvavik.ono.common.dspread.service.qpos.enums

enum class OnoQposEmvOption {
	START_WITH_FORCE_ONLINE
}
