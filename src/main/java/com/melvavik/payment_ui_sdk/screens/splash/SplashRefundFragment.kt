/*
 * Shows the splash layout and, once init runs, posts a delayed call that asks the RefundRouter to
 * open the refund screen. onCreateView builds the view through data binding, and the screen is
 * tracked under the REFUND screen name.
 */
package com.melvavik.payment_ui_sdk.screens.splash

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.databinding.FragmentSplashBinding
import com.melvavik.payment_ui_sdk.presentation.router.RefundRouter

internal class SplashRefundFragment : BaseFragment<RefundRouter>() {

    private lateinit var dataBinding: FragmentSplashBinding

    override fun getScreenName(): TrackingHelper.ScreenName = TrackingHelper.ScreenName.REFUND

    override fun init() {
        // open the refund screen after a short delay
        Handler().postDelayed({
            // The no-argument Handler posts to the looper of the thread that calls init, and the
            // router call runs there after 100 ms.
            router.showRefund()
        }, 100)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        dataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_splash, container, false)
        // Binding to the fragment lets LiveData used in the layout refresh the view.
        dataBinding.lifecycleOwner = this
        return dataBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
