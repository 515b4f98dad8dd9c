/*
 * Serializable record of whether the success or failure final screen was shown.
 */
package com.melvavik.ono.common.modules.persist.enums

import kotlinx.serialization.Serializable

@Serializable
enum class ShownFinalScreen {
    TX_SUCCESS,
    TX_FAILURE
}
