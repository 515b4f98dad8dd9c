/*
 * Wraps a string map so that printing hides its entries while equality and hashing use the map
 * itself. Two wrappers can also be merged.
 */
package com.melvavik.ono.common.models

class SensitiveMap(@Transient val valueMap: Map<String, String>) {
    /**
     * The asterisk count is random in 2..(size % 8 + 3), joined with ", ". For example, 6 entries
     * give 6 % 8 + 3 = 9, so 2 to 9 stars print.
     */
    override fun toString() = "{" + (1..(2..(valueMap.size % 8 + 3)).random()).joinToString{"*"} + "}"

    companion object {
        /**
         * If mapA is null, mapB is returned as it is, possibly null. Otherwise both maps are
         * merged into a new SensitiveMap, and mapB's value wins on a duplicate key.
         */
        fun combine(mapA: SensitiveMap?, mapB: SensitiveMap?): SensitiveMap? =
            mapA?.let{
                ((mapA.valueMap ?: emptyMap()) + (mapB?.valueMap ?: emptyMap()))?.let{
                    SensitiveMap(valueMap = it)
                }
            } ?: mapB
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SensitiveMap) return false

        if (valueMap != other.valueMap) return false

        return true
    }

    override fun hashCode(): Int {
        return valueMap.hashCode()
    }

}
