package com.melvavik.payment_ui_sdk.data.params

import com.melvavik.ono.common.models.OnoMerchantInfo
import java.io.Serializable

/**
 * Information about the merchant performing the transaction
 */
data class MerchantInfo(

    /** The merchant Id/Number */
    private val merchantId: String,

    /** The name of the business, which will show on the receipt */
    private val merchantName: String,

    /** The phone number of the business, which will show on the receipt */
    private val phone: String,

    /** The address of the business, which will show on the receipt */
    private val address: String
) : Serializable {

    /**
     * Only the name, address and phone are carried over, and phone is passed as phoneNumber.
     */
    fun toOnoMerchantInfo() =
        OnoMerchantInfo(
            name = merchantName,
            address = address,
            phoneNumber = phone
        )
}
