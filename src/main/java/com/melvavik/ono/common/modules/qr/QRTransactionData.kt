/*
 * Store snapshot holding the current QR transaction, null when none exists.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.store.StoreData

data class QRTransactionData(
    val transaction: QRTransaction? = null
) : StoreData
