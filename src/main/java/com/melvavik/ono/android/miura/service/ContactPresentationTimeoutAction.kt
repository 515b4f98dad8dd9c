/*
 * Wraps a no-argument callback that, when run, tells the service a contact card presentation timed
 * out, passing the stored prompt mode.
 */
package com.melvavik.ono.android.miura.service

import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode

internal class ContactPresentationTimeoutAction(
    private val service: MiuraSDKService,
    private val cardPresentationMode: CardPromptMode
) : () -> Unit {
    override fun invoke() {
        service.contactCardPresentationTimeout(cardPresentationMode)
    }
}
