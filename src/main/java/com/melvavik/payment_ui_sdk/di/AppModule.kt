/*
 * Declares the Koin bindings that give each screen its router, built around the activity that asks
 * for it. Each entry is a factory, so every lookup makes a new router and none is shared between
 * activities.
 */
package com.melvavik.payment_ui_sdk.di

import com.melvavik.payment_ui_sdk.common.router.LastTransactionResultRouterImpl
import com.melvavik.payment_ui_sdk.common.router.PaymentRouterImpl
import com.melvavik.payment_ui_sdk.common.router.PrintRouterImpl
import com.melvavik.payment_ui_sdk.common.router.RefundRouterImpl
import com.melvavik.payment_ui_sdk.common.router.TerminalRouterImpl
import com.melvavik.payment_ui_sdk.presentation.router.LastTransactionResultRouter
import com.melvavik.payment_ui_sdk.presentation.router.PaymentRouter
import com.melvavik.payment_ui_sdk.presentation.router.PrintRouter
import com.melvavik.payment_ui_sdk.presentation.router.RefundRouter
import com.melvavik.payment_ui_sdk.presentation.router.TerminalRouter
import com.melvavik.payment_ui_sdk.screens.core.LastTransactionResultActivity
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.core.PairingActivity
import com.melvavik.payment_ui_sdk.screens.core.PrintActivity
import com.melvavik.payment_ui_sdk.screens.core.RefundActivity
import org.koin.dsl.module

/**
 * The activity is not in the graph; callers must pass it with parametersOf when they inject, or
 * the lambda's destructuring fails.
 */
val appModule = module {
    // The parameter is cast to PaymentActivity, so the router interface and the activity type must
    // match at the call site.
    factory<PaymentRouter> { (activity: PaymentActivity) ->
        PaymentRouterImpl(activity)
    }
    factory<RefundRouter> { (activity: RefundActivity) ->
        RefundRouterImpl(activity)
    }
    // TerminalRouter is tied to PairingActivity, not to a terminal-named screen.
    factory<TerminalRouter> { (activity: PairingActivity) ->
        TerminalRouterImpl(activity)
    }
    factory<LastTransactionResultRouter> { (activity: LastTransactionResultActivity) ->
        LastTransactionResultRouterImpl(activity)
    }
    factory<PrintRouter> { (activity: PrintActivity) ->
        PrintRouterImpl(activity)
    }
}
