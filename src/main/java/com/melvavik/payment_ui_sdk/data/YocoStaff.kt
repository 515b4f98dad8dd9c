/*
 * A serializable staff member record whose user UUID and authentication may be null.
 */
package com.melvavik.payment_ui_sdk.data

import java.io.Serializable

data class YocoStaff(
        val name: String,
        val staffNumber: String,
        val userUUID: String?,
        val userAuthentication: String?
        ) : Serializable
