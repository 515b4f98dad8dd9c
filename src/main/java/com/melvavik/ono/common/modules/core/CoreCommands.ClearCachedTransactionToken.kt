package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.store.Command

/**
 * onoMerchantId may be null, so handlers must accept the null case.
 */
data class ClearCachedTransactionToken(val onoMerchantId: String?) : Command.FullContentOnLog()
