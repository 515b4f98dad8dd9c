/*
 * Store state for the Ono module, held in read-only properties: the current request id, base URL
 * and merchant credentials, the retry schedule for network posts, and which transaction is busy
 * being finalized, signed or authorized, each as a nullable id.
 */
package com.melvavik.ono.common.modules.ono

import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.store.StoreData

data class OnoStateData(
    val currentRequestID: Int,
    val baseURL: String?,
    val merchantId: String?,
    val merchantToken: SensitiveString?,
    val networkPostRetrySchedule: List<Int>,
    val busyFinalizingTransactionId: String?,
    val busySubmittingSignatureForTransactionId: String?,
    val unhandledApiTriesBeforeBaseUrlConfig: Int = 0,
    val isFetchingToken: Boolean = false,
    val authorizationError: ErrorDetails? = null,
    val busyAuthorizingClientId: String?,
    val startedAuthorizingAtTimeMillis: Long? = null,
    val retryAttempts: Int = 0
) : StoreData
