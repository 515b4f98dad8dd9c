/*
 * Pairs a screen status of loading, success or error with an optional payload of type D and an
 * optional error binding.
 */
package com.melvavik.payment_ui_sdk.presentation

import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding

class ViewState<out D>(
    val status: Status,
    val data: D? = null,
    val error: ErrorBinding? = null,
) {

    enum class Status {
        LOADING, SUCCESS, ERROR
    }

    override fun toString(): String {
        return "ViewState(status=$status, data=$data, errorMessage=$error)"
    }
}
