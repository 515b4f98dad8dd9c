/*
 * Holds a merchant's name, address and phone number with value equality, so two instances with the
 * same three strings are equal and hash alike.
 */
package com.melvavik.ono.common.models

class OnoMerchantInfo(
    private val name: String,
    private val address: String,
    private val phoneNumber: String
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnoMerchantInfo) return false

        if (name != other.name) return false
        if (address != other.address) return false
        if (phoneNumber != other.phoneNumber) return false

        return true
    }

    /**
     * Combines the three string hashes with the multiplier 31 in field order, using the same
     * fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + address.hashCode()
        result = 31 * result + phoneNumber.hashCode()
        return result
    }

    override fun toString(): String {
        return "OnoMerchantInfo(name=$name, address=$address, phoneNumber=$phoneNumber)"
    }


}
