package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.settings.TippingSettings
import com.melvavik.ono.common.store.StateMachine

class MiuraStateMachine : StateMachine<MiuraStateMachine.MiuraData> {

    data class TipPromptSettings(
        val topLinePromptIndex: Int = 0,
        val secondLinePromptIndex: Int = 43,
        val thirdLinePromptIndex: Int = 0,
        val maxNumIntDigits: Int = 8,
        val numFractalDigits: Int = 2,
        val numberPlaceHolder: String = "0.00",
    ) {
        // Values in the map that are missing, not integers or out of range keep the current setting.
        fun updatedFromMap(map: Map<String, Any?>): TipPromptSettings {
            // A non-map value here throws ClassCastException, while a missing or null entry
            // returns this unchanged.
            val tippingSettingsMap = map[TippingSettings.TIPPING_SETTINGS.dataKey] as Map<*, *>? ?: return this
            // A Long or Double value falls back rather than being converted.
            val topLinePromptIndex = (tippingSettingsMap[TippingSettings.TOP_LINE_PROMPT_INDEX.dataKey] as? Int)?.takeIf { it >= 0 } ?: topLinePromptIndex
            val secondLinePromptIndex = (tippingSettingsMap[TippingSettings.SECOND_LINE_PROMPT_INDEX.dataKey] as? Int)?.takeIf { it >= 0 } ?: secondLinePromptIndex
            val thirdLinePromptIndex = (tippingSettingsMap[TippingSettings.THIRD_LINE_PROMPT_INDEX.dataKey] as? Int)?.takeIf { it >= 0 } ?: thirdLinePromptIndex
            // Zero is rejected here, unlike the index and fraction fields, which accept it.
            val maxNumIntDigits = (tippingSettingsMap[TippingSettings.MAX_NUM_INT_DIGITS.dataKey] as? Int)?.takeIf { it > 0 } ?: maxNumIntDigits
            val numFractalDigits = (tippingSettingsMap[TippingSettings.NUM_FRACTAL_DIGITS.dataKey] as? Int)?.takeIf { it >= 0 } ?: numFractalDigits
            return copy(
                topLinePromptIndex = topLinePromptIndex,
                secondLinePromptIndex = secondLinePromptIndex,
                thirdLinePromptIndex = thirdLinePromptIndex,
                maxNumIntDigits = maxNumIntDigits,
                numFractalDigits = numFractalDigits,
            ).let {
                // The placeholder always follows numFractalDigits, so a numberPlaceHolder set
                // earlier is replaced: 2 gives "0.00", 0 gives "0".
                val placeHolder = if (it.numFractalDigits > 0) "0.${"0".repeat(it.numFractalDigits)}" else "0"
                it.copy(
                    numberPlaceHolder = placeHolder,
                )
            }
        }
    }
}
