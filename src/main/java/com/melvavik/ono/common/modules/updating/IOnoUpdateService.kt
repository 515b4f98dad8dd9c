/*
 * Declares a callback-based service that downloads an available update and verifies it before
 * handing over the results.
 */
package com.melvavik.ono.common.modules.updating

import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate

interface IOnoUpdateService {
    fun downloadAndVerifyUpdate(
        availableUpdate: AvailableUpdate,
        onComplete: (Map<String, ByteArray>) -> Unit,
        onFailure: (String) -> Unit
    )
}
