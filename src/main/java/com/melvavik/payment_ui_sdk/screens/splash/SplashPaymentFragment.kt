/*
 * A thin subclass of SplashPaymentFragmentBase whose onDestroyView simply defers to the base.
 */
package com.melvavik.payment_ui_sdk.screens.splash

class SplashPaymentFragment: SplashPaymentFragmentBase() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
