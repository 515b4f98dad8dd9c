/*
 * Holds integrator and staff details as a serializable value, comparing instances by content
 * instead of by reference. Two instances are equal when all four fields match, and hashCode mixes
 * those same fields so that equal instances hash alike.
 */
package com.melvavik.ono.common.modules.transaction.models

import kotlinx.serialization.Serializable

@Serializable
class MetaSDK
constructor(
    private val integrator: String,
    private val integratorUUID: String?,
    private val staffNumber: String?,
    private val staffName: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MetaSDK) return false

        if (integrator != other.integrator) return false
        if (integratorUUID != other.integratorUUID) return false
        if (staffNumber != other.staffNumber) return false
        if (staffName != other.staffName) return false

        return true
    }

    // Each step multiplies by 31 and adds the next field's hash, with null fields counting as 0.
    // With every nullable field null, the result is just integrator.hashCode().
    override fun hashCode(): Int {
        var result = integrator.hashCode()
        result = 31 * result + (integratorUUID?.hashCode() ?: 0)
        result = 31 * result + (staffNumber?.hashCode() ?: 0)
        result = 31 * result + (staffName?.hashCode() ?: 0)
        return result
    }

    // Null fields print as the text "null".
    override fun toString(): String =
        "MetaSDK(integrator=$integrator, integratorUUID=$integratorUUID, staffNumber=$staffNumber, staffName=$staffName)"
}
