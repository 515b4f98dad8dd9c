/*
 * Drives a progress loader while a card terminal updates, and closes the flow once the terminal
 * reports it is done. On startup the loader animates to 0.85 over a minute. Each natural end of an
 * animation inside a set band chains the next, slower step, first to 0.9 and then to 0.95. When
 * the shared terminal state shows a connected terminal that is not updating, the running animation
 * is cancelled and replaced by a one-second run to 1. Reaching the top band records a
 * TERMINAL_UPDATED event and, if the shared transaction is completed, finishes through the router
 * with the payment result.
 */
package com.melvavik.payment_ui_sdk.screens.terminal

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.Observer

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalUpdateBinding
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.isTerminalConnected
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.isTerminalUpdating
import com.melvavik.payment_ui_sdk.presentation.router.TerminalRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class TerminalUpdateFragment : BaseFragment<TerminalRouter>() {
    private val terminalViewModel: TerminalViewModel by sharedViewModel()
    private val trackingViewModel: EventTrackingViewModel by viewModel()
    private val transactionViewModel: TransactionViewModel by sharedViewModel()

    /**
     * Set by a cancel and cleared when an animation starts; onAnimationEnd checks it so that a
     * cancelled run, which still reports its end, does not chain the next step.
     */
    var cancelled = false
    /**
     * Holds only the running animation and is nulled on end or cancel, which is how
     * startCheckAnimation tells a fresh start from a redirect.
     */
    var animator: ValueAnimator? = null
    private lateinit var dataBinding: FragmentTerminalUpdateBinding
    lateinit var flowType: TrackingHelper.FlowType

    override fun getScreenName(): TrackingHelper.ScreenName = TrackingHelper.ScreenName.TERMINAL_UPDATE

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Charge flow only when hosted by PaymentActivity; any other host counts as pairing, and
        // this value labels both tracking events sent here.
        flowType = if (context is PaymentActivity) {
            TrackingHelper.FlowType.CHARGE
        } else {
            TrackingHelper.FlowType.PAIRING
        }

        trackingViewModel.trackEvent(
            TrackingHelper.EventType.SCREEN_VIEW,
            flowType,
            getScreenName()
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        DataBindingUtil.inflate<FragmentTerminalUpdateBinding>(
            inflater,
            R.layout.fragment_terminal_update,
            container,
            false
        ).apply {
            dataBinding = this
            lifecycleOwner = viewLifecycleOwner
            viewModel = terminalViewModel
        }.root

    override fun init() {
        // First stage: creep toward 0.85 over the default 60 seconds, leaving the rest of the bar
        // for the terminal's real completion.
        startCheckAnimation(0f, 0.85f)

        terminalViewModel.terminal.observe(viewLifecycleOwner, Observer {
            if (it != null &&
                it.status == ViewState.Status.SUCCESS &&
                it.data?.isTerminalConnected() == true &&
                it.data?.isTerminalUpdating() == false
            ) {
                // An animator is normally already running here, so this goes through the redirect
                // branch and finishes in one second from wherever the loader is.
                startCheckAnimation(0.85f, 1f)
            }
        })

        transactionViewModel.transaction.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                when (it.status) {
                    ViewState.Status.SUCCESS -> {
                    }

                    else -> {
                    }
                }
            }
        })
    }

    override fun onDestroyView() {
        // Cancelling marks the run cancelled, so no chained step or router call fires after the
        // view is gone.
        animator?.cancel()
        super.onDestroyView()
    }

    /**
     * Starts a new run when none exists; otherwise cancels the current one and starts again from
     * its value toward the new end.
     */
    private fun startCheckAnimation(start: Float, end: Float, duration: Long = 60 * 1000) {
        val currentAnimator = animator
        if (currentAnimator == null) {
            val loader = dataBinding.loader
            val progress = loader.progress
            // Any run ending at 1 lasts one second whatever duration is passed, so the final jump
            // stays quick.
            val animationDuration = if (end == 1f) 1000L else duration
            // Never moves the loader backwards: with progress 0.6 and start 0.85 it runs from
            // 0.85, and with progress 0.9 and start 0.85 it runs from 0.9.
            animator = ValueAnimator.ofFloat(
                if (progress > start) progress else start,
                end
            ).setDuration(animationDuration).apply {
                interpolator = FastOutSlowInInterpolator()
                addUpdateListener {
                    val loader = dataBinding.loader
                    loader.progress = it.animatedValue as Float
                }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {
                        animator = null
                        if (!cancelled) {
                            val progress = dataBinding.loader.progress
                            // Bands rather than exact equality absorb float drift at the end
                            // value. A run ending at 0.95 matches no band, so the loader waits
                            // there until the terminal observer pushes it to 1.
                            if (progress >= 0.85f && progress <= 0.86f) {
                                startCheckAnimation(progress, 0.9f, 10 * 1000)
                            } else if (progress >= 0.9f && progress <= 0.91f) {
                                startCheckAnimation(progress, 0.95f, 20 * 1000)
                            } else if (progress >= 0.98f && progress <= 1f) {
                                // The card machine type falls back to GO when the terminal reports
                                // none.
                                terminalViewModel.terminal.value?.data?.let {
                                    trackingViewModel.trackEvent(
                                        TrackingHelper.EventType.TERMINAL_UPDATED,
                                        flowType,
                                        getScreenName(),
                                        mapOf(
                                            TrackingHelper.appendCardMachineType(it.type ?: TerminalType.GO),
                                            TrackingHelper.appendSerialNumber(it.serialNumber)
                                        )
                                    )
                                }
                                transactionViewModel.transaction.value?.data?.also {
                                    // Only a completed transaction finishes the screen, with
                                    // result code 1 and the SDK's payment result under TX_RESULT.
                                    if (it.isCompleted) {
                                        router.finish(1, Intent()
                                            .putExtra("TX_RESULT", YocoSDK.paymentResult))
                                    }
                                }
                            }
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        animator = null
                        // Without this flag, the end callback that follows a cancel would chain a
                        // new stage.
                        cancelled = true
                    }

                    override fun onAnimationStart(animation: Animator) {
                        // Clears a flag left by an earlier cancel, so this run can chain normally
                        // when it ends.
                        cancelled = false
                    }
                })
                start()
            }
        } else {
            // Restart from the current value towards the new target
            val value = currentAnimator.animatedValue as Float
            // Cancelling nulls the field through onAnimationCancel, so the recursive call takes
            // the fresh-start branch. That call uses the default duration, so for example a run at
            // 0.4 redirected toward 1 becomes a one-second run from 0.4.
            currentAnimator.cancel()
            startCheckAnimation(value, end)
        }
    }
}
