package com.melvavik.ono.common.modules.transaction.enums

/**
 * How a charge is finalized on the switch: confirmed or rejected
 */
enum class FinalizeState {
    CONFIRM,
    REJECT
}
