/*
 * Holds one alignment value, so every use resolves to LCD_MODE_ALIGNCENTER.
 */
package com.melvavik.ono.common.dspread.service.qpos.enums

enum class OnoQposLcdModeAlign {
	LCD_MODE_ALIGNCENTER
}
