/*
 * Identifies who started a transaction by integrator name and an optional UUID. It offers value
 * equality and a map form.
 */
package com.melvavik.ono.common.models

class TransactionInitiator(val integrator: String, val integratorUUID: String?) {

    /**
     * The map always contains both keys; a missing UUID stays as a null value rather than being
     * left out.
     */
    fun toMap(): Map<String, String?> = mapOf(
        "integrator" to integrator,
        "integratorUUID" to integratorUUID
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TransactionInitiator) return false

        if (integrator != other.integrator) return false
        if (integratorUUID != other.integratorUUID) return false

        return true
    }

    override fun hashCode(): Int {
        var result = integrator.hashCode()
        // A null UUID contributes 0, consistent with equals treating two null UUIDs as equal.
        result = 31 * result + (integratorUUID?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TransactionInitiator(integrator=$integrator, integratorUUID=$integratorUUID)"
    }
}
