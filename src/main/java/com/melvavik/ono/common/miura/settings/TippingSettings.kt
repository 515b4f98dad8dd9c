/*
 * Names the data keys for tip prompt settings, such as prompt line indexes, digit limits and a
 * number placeholder.
 */
package com.melvavik.ono.common.miura.settings

enum class TippingSettings(val dataKey : String){
    TIPPING_SETTINGS(dataKey = "tipPromptSettings"),
    TOP_LINE_PROMPT_INDEX(dataKey = "topLinePromptIndex"),
    SECOND_LINE_PROMPT_INDEX(dataKey = "secondLinePromptIndex"),
    THIRD_LINE_PROMPT_INDEX(dataKey = "thirdLinePromptIndex"),
    MAX_NUM_INT_DIGITS(dataKey ="maxNumIntDigits"),
    NUM_FRACTAL_DIGITS(dataKey ="numFractalDigits"),
    NUMBER_PLACEHOLDER(dataKey = "numberPlaceHolder")
}
