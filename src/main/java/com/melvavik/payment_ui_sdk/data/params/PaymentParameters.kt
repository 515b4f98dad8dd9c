package com.melvavik.payment_ui_sdk.data.params

import com.melvavik.payment_ui_sdk.data.YocoStaff
import com.melvavik.payment_ui_sdk.data.delegates.DefaultReceiptDelegate
import com.melvavik.payment_ui_sdk.data.delegates.ReceiptDelegate
import com.melvavik.payment_ui_sdk.data.result.PaymentResult

data class PaymentParameters(

    /** Delegate for the receipt the customer receives */
    val receiptDelegate: ReceiptDelegate = DefaultReceiptDelegate(),

    /** Extra information supplied by the caller */
    val userInfo: Map<String, Any?>? = null,

    /** The member of staff who is associated with the transaction */
    val staffMember: YocoStaff? = null,

    /** Optional receipt number */
    private val receiptNumber: String? = null,

    /** Optional bill UUID */
    private val billId: String? = null,

    /** Optional note information */
    private val note: String? = null,

    /** Callback invoked with the pairing data */
    val pairingCompletion: ((Map<String, Any?>) -> Unit)? = null,

    /** Callback invoked with the result of a transaction */
    val transactionCompleteNotifier: ((Int, PaymentResult) -> Unit)? = null
)
{

    /** The location at which the sale was made */
    internal var location: Location? = null

    /** Return metadata built from the supplied paymentParameters */
    val metadata: Map<String, String>
        get() {

            // The map is rebuilt on every read, so later changes to location show up here.
            val requestMap: MutableMap<String, String> = mutableMapOf()

            staffMember?.let {
                mapOf(
                    "staffName" to it.name,
                    "staffNumber" to it.staffNumber
                ).run {
                    // The nested let shadows the staff "it", so userUUID and userAuthentication
                    // are only added when they are not null.
                    it.userUUID?.let { userUUID ->
                        requestMap.putAll(
                            mapOf("userUUID" to userUUID)
                        )
                    }
                    it.userAuthentication?.let { userAuthentication ->
                        requestMap.putAll(
                            mapOf("userAuthentication" to userAuthentication)
                        )
                    }
                    // Here "this" is the staffName and staffNumber map created by run.
                    requestMap.putAll(this)
                }
            }
            receiptNumber?.let {
                requestMap.putAll(
                    mapOf("receiptNumber" to it)
                )
            }
            billId?.let {
                requestMap.putAll(
                    mapOf("billUUID" to it)
                )
            }
            note?.let {
                requestMap.putAll(mapOf("note" to it))
            }
            location?.let {
                requestMap.putAll(mapOf(
                    "latitude" to it.latitude.toString(),
                    "longitude" to it.longitude.toString(),
                    "accuracy" to it.accuracy.toString()
                ))
            }

            // Blank values are dropped; for example, receiptNumber "R1" with note " " yields only
            // {receiptNumber=R1}.
            return requestMap.filter { map -> map.value.isNotBlank() }
        }
}
