/*
 * Maps named TLV tags to their hex tag strings; only TVR is defined.
 */
package com.melvavik.ono.common.modules.tlv

internal enum class TLV_TAGS(val hexValue: String) {
    TVR("95")
}
