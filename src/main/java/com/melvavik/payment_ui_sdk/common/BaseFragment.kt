/*
 * Base class for the SDK's screens. It takes its router from whichever of five core host
 * activities it is attached to, and it runs the subclass's init once the view exists. On detach,
 * it drops itself as the host's cancel listener.
 */
package com.melvavik.payment_ui_sdk.common

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.presentation.router.Router
import com.melvavik.payment_ui_sdk.screens.core.LastTransactionResultActivity
import com.melvavik.payment_ui_sdk.screens.core.PairingActivity
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.core.PrintActivity
import com.melvavik.payment_ui_sdk.screens.core.RefundActivity

abstract class BaseFragment<R : Router> : Fragment() {

    abstract fun getScreenName(): TrackingHelper.ScreenName?

    abstract fun init()

    /**
     * The router is resolved on every read and is not cached. Reading it while the fragment is
     * detached, or while it is hosted by any other activity, throws. The unchecked cast relies on
     * the subclass's R matching the host's router type.
     */
    val router: R get() = when (val activity = activity) {
        is PaymentActivity -> activity.router
        is RefundActivity -> activity.router
        is PairingActivity -> activity.router
        is PrintActivity -> activity.router
        is LastTransactionResultActivity -> activity.router
        else -> throw IllegalArgumentException()
    } as R

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init runs after the view exists and while an activity is attached, so subclasses can
        // touch views and the router there.
        init()
    }

    /**
     * A screen that made itself its host's cancel listener leaves it on detach, so the host does
     * not keep the detached fragment.
     */
    override fun onDetach() {
        when (val activity = activity) {
            is PaymentActivity -> if (activity.cancelListener === this) activity.cancelListener = null
            is PairingActivity -> if (activity.cancelListener === this) activity.cancelListener = null
        }
        super.onDetach()
    }
}
